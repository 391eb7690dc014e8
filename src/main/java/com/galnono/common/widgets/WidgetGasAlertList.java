package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a gas alert sensor; the behaviour is the security sensor row's.
 */
public class WidgetGasAlertList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GASALERT.list;
    }

    public WidgetGasAlertList(Context ctx) {
        super(ctx);
    }

    public WidgetGasAlertList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
