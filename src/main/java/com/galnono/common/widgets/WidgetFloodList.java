package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a flood sensor; the behaviour is the security sensor row's.
 */
public class WidgetFloodList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_FLOOD.list;
    }

    public WidgetFloodList(Context ctx) {
        super(ctx);
    }

    public WidgetFloodList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
