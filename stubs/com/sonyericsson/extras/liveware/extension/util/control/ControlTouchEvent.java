// Stand-in for the Sony SmartWatch extension utils (ControlTouchEvent): a touch on the watch screen.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {

    private final int mAction;

    public ControlTouchEvent(int action) {
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }
}
