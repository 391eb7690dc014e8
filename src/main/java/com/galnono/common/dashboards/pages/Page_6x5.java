package com.galnono.common.dashboards.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.R;
import com.galnono.common.dashboards.DashboardPageFragment;

/**
 * Grid page of 6 columns and 5 rows (30 places).
 * Premium only; without a licence places beyond widget_6 are blocked.
 */
public class Page_6x5 extends DashboardPageFragment {

    /** Layout of the page, also shown as its preview by the page chooser dialogs. */
    public static final Integer PAGE_LAYOUTRESOURCE = R.layout.dashpage_6x5;

    /** Whether the free edition may use this page type. */
    public static final Boolean PAGE_IFE = Boolean.FALSE;

    /** Description shown by the page chooser dialogs (HTML). */
    public static final Integer PAGE_DESCRESOURCE = R.string.dashpage_desc_6x5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGE_LAYOUTRESOURCE, container, false);
    }

    @Override
    public boolean isPlaceBlocked(String id) {
        return FreePlaces.isBlocked(id);
    }
}
