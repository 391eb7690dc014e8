package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row for parking devices. Only the default icon differs from WidgetGenericDataList.
 */
public class WidgetParkingList extends WidgetGenericDataList {

    /**
     * Constructor for Android
     * @param context Context of the application.
     * @param attrs Layout attributes
     */
    public WidgetParkingList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetParkingList(Context context) {
        super(context);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_PARKING.list;
    }

}
