/*
 * Dashboard widget for an alarm-state device. It reuses the multi-switch dashboard widget but
 * changes how the default icon is chosen and what the button opens. The icon is chosen in this
 * order: a custom image name, then a custom URL, then the device's own pre-generated icon, and
 * otherwise the siren icon. Pressing the button opens the alarm state dialog after any
 * confirmation that askConfirmationIfNeeded requires.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevMultiSwitch;

public class WidgetAlarmStateDash extends WidgetMultiSwitchDash {	
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_alarmstate_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_alarmstate_dash_desc;

	public WidgetAlarmStateDash(Context context) {
		super(context);
	}

	public WidgetAlarmStateDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void changeIconDefault() {
	    if (customDefaultIconImage() != null) {
            // A custom image or URL is applied only to icon index 0.
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
	        // A null mDevice passes the cast and leads to the siren icon.
	        DevMultiSwitch switches = (DevMultiSwitch)mDevice;
            // Outside demo mode, when the status carries its own icon, nothing is changed, so the
            // icon already shown stays; in every other case the siren icon is used.
            if (!isDemoMode && switches != null && switches.getStatus() != null
                    && switches.getStatus().hasIcon()) {
                // Use pre-generated icon;
            } else {
                changeIcons(mIHm.mCurIcons.DEV_SIREN.dash);
            }
        }
	}

    @Override
    public void showButtonPopup() {
        // Nothing happens when validateDevice rejects the current device.
        if (validateDevice(mDevice)) {
            askConfirmationIfNeeded(new IDashAction() {
                @Override
                public void cancelAction() { }
                @Override
                public void performAction() {
                    // Runs only after confirmation; the device is cast to DevAlarmState for the
                    // dialog.
                    IHUtils.showAlarmStateDialog(activity, (DevAlarmState)mDevice);
                }
            });
        }
    }
}
