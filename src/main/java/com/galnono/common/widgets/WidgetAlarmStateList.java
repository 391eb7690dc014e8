/*
 * List-row widget for an alarm-state device that inherits the multi-switch list behaviour but
 * opens the alarm state dialog on the activity that the application's main object reports as
 * current.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevAlarmState;

public class WidgetAlarmStateList extends WidgetMultiSwitchList {
    public WidgetAlarmStateList(Context context) {
        super(context);
    }

    public WidgetAlarmStateList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showButtonPopup() {
        // Unlike the dashboard version, there is no device validation or confirmation step before
        // the dialog opens.
        IHUtils.showAlarmStateDialog(((GalnoNoApplication)getContext().getApplicationContext()).getIhMain().getCurrentIHDevActivity(), (DevAlarmState)mDevice);
    }
}
