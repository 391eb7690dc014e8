package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a motion sensor; the behaviour is the security sensor row's.
 */
public class WidgetMotionList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_MOTION.list;
    }

    public WidgetMotionList(Context ctx) {
        super(ctx);
    }

    public WidgetMotionList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
