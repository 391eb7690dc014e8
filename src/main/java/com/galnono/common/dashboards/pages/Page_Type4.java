package com.galnono.common.dashboards.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.R;
import com.galnono.common.dashboards.DashboardPageFragment;

/**
 * Template page: 4 small places on the left, a tall place on the right.
 * Premium only.
 */
public class Page_Type4 extends DashboardPageFragment {

    /** Layout of the page, also shown as its preview by the page chooser dialogs. */
    public static final Integer PAGE_LAYOUTRESOURCE = R.layout.dashpage_type4;

    /** Whether the free edition may use this page type. */
    public static final Boolean PAGE_IFE = Boolean.FALSE;

    /** Description shown by the page chooser dialogs (HTML). */
    public static final Integer PAGE_DESCRESOURCE = R.string.dashpage_desc_type4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGE_LAYOUTRESOURCE, container, false);
    }
}
