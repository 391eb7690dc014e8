package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a CO2 alert sensor; the behaviour is the security sensor row's.
 */
public class WidgetCO2AlertList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_CO2.list;
    }

    public WidgetCO2AlertList(Context ctx) {
        super(ctx);
    }

    public WidgetCO2AlertList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
