package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a door sensor; the behaviour is the security sensor row's.
 */
public class WidgetDoorList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_DOOR.list;
    }

    public WidgetDoorList(Context ctx) {
        super(ctx);
    }

    public WidgetDoorList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
