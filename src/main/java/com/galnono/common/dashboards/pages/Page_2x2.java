package com.galnono.common.dashboards.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.R;
import com.galnono.common.dashboards.DashboardPageFragment;

/**
 * Grid page of 2 columns and 2 rows (4 places).
 * Allowed in the free edition.
 */
public class Page_2x2 extends DashboardPageFragment {

    /** Layout of the page, also shown as its preview by the page chooser dialogs. */
    public static final Integer PAGE_LAYOUTRESOURCE = R.layout.dashpage_2x2;

    /** Whether the free edition may use this page type. */
    public static final Boolean PAGE_IFE = Boolean.TRUE;

    /** Description shown by the page chooser dialogs (HTML). */
    public static final Integer PAGE_DESCRESOURCE = R.string.dashpage_desc_2x2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGE_LAYOUTRESOURCE, container, false);
    }
}
