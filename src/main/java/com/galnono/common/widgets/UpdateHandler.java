package com.galnono.common.widgets;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Class in charge of managing UI updates of the widget.
 */
public class UpdateHandler extends Handler {
    /**
     * Held weakly so pending messages don't keep a widget alive. Messages for a collected widget
     * are dropped.
     */
    private final WeakReference<Object> mWidget;

    /**
     * Constructor: register link between thread and object
     * @param widget    Link to widget
     */
    UpdateHandler(IHDashWidget widget) {
        mWidget = new WeakReference<Object>(widget);
    }
    /**
     * Constructor: register link between thread and object
     * @param widget    Link to widget
     */
    UpdateHandler(IHWidget widget) {
        mWidget = new WeakReference<Object>(widget);
    }

    @Override
    public void handleMessage(Message msg) {
        Object widget = mWidget.get();

        if (widget != null) {
            // Dispatches by runtime type, and IHWidget is checked first.
            if (widget instanceof IHWidget) {
                ((IHWidget) widget).handleMessage(msg);
            } else if (widget instanceof IHDashWidget) {
                ((IHDashWidget) widget).handleMessage(msg);
            }
        }
    }
}
