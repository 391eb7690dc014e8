// Stand-in for the Sony SmartWatch extension utils (ControlObjectClickEvent): a click on a
// view of a watch layout.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlObjectClickEvent {

    private final int mClickType;
    private final int mLayoutReference;

    public ControlObjectClickEvent(int clickType, int layoutReference) {
        mClickType = clickType;
        mLayoutReference = layoutReference;
    }

    public int getClickType() {
        return mClickType;
    }

    public int getLayoutReference() {
        return mLayoutReference;
    }
}
