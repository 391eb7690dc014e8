package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.galnono.common.IHUtils;

/**
 * ViewFlipper holding the state icons of a widget. Some systems throw when a flipper is detached
 * after its receiver was already unregistered: that is caught here.
 */
public class IHViewFlipper extends ViewFlipper {

    private static final String TAG = "IH_ViewFlipper";

    public IHViewFlipper(Context context) {
        super(context);
    }

    public IHViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            IHUtils.logWarnWithError(TAG, "Flipper detached twice", e);
            stopFlipping();
        }
    }
}
