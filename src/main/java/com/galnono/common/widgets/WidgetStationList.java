/*
 * List-row widget for station devices that keeps the generic data list behaviour and only swaps
 * the default icon for the station list icon of the current icon set.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Station list widget implementation.
 */
public class WidgetStationList extends WidgetGenericDataList {
    public WidgetStationList(Context context) {
        super(context);
    }

    public WidgetStationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_STATION.list;
    }
}
