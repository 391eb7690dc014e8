/*
 * Shows a UV-index sensor on the dashboard as a whole-number value with its unit. The default icon
 * comes from a custom image name first, then a custom URL, and otherwise from the theme's UV
 * dashboard icon. setupWidget runs the base setup and then one update, so the value appears right
 * away.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/**
 * Widget class for UV-index sensors (dashboard).
 * @see IHDevice
 */
public class WidgetUVDash extends IHDashSensorWidget {
	static public int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_uv_dash;
	static public int WIDGET_DESCRIPTION = StringIds.widget_sensor_dash_desc;

	protected boolean valueToUse = false;

	public WidgetUVDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void changeIconDefault() {
        String dfaultIconImage = customDefaultIconImage();
        String dfaultIconUrl = customDefaultIconUrl();
        // A custom image name takes precedence over a custom URL.
        if (dfaultIconImage != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), dfaultIconImage), 0);
        } else if (dfaultIconUrl != null) {
            changeIcons(Uri.parse(dfaultIconUrl), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_UV.dash);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }

    @Override
    public void updateWidget() {
        TextView valUV = (TextView) findViewById(ViewIds.val_uv);
        if (mDevice != null) {
            DevUV device = (DevUV) mDevice;
            Double value = device.getValue();

            if (value != null) {
                // intValue drops the fraction, so 6.8 is shown as 6; the unit is appended with no
                // space between, unlike the list widget.
                int uvInt = value.intValue();
                valUV.setText(uvInt + device.getUnit(Unit.DATA_TYPE_UV).getValue());
            } else {
                valUV.setText("N/A");
            }
        } else if (valUV != null) {
            // Without a device, a fixed text is shown instead of a reading.
            valUV.setText("6/16");
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only UV devices can be bound to this widget.
        if (device instanceof DevUV) {
            return true;
        } else {
            return false;
        }
    }
}
