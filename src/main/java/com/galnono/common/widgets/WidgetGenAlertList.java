package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List row of a general alert sensor; the behaviour is the security sensor row's.
 */
public class WidgetGenAlertList extends AWidgetSecuritySensor {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GENALERT.list;
    }

    public WidgetGenAlertList(Context ctx) {
        super(ctx);
    }

    public WidgetGenAlertList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
