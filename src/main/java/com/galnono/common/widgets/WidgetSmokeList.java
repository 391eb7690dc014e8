package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a smoke sensor; the behaviour is the security sensor row's.
 */
public class WidgetSmokeList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_SMOKE.list;
    }

    public WidgetSmokeList(Context ctx) {
        super(ctx);
    }

    public WidgetSmokeList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
