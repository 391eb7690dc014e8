/*
 * Shows a dashboard tile with the total accumulated consumption of a DevElectricity device.
 * setupWidget calls updateWidget at once. A missing reading shows "N/A", and a tile with no device
 * bound shows a fixed sample.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetElectricityKWHDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_electricitykwh_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_electricitykwh_dash_desc;
    protected boolean valueToUse = false;

    public WidgetElectricityKWHDash(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The icon is chosen in order: a named custom image, then a custom URL, then the theme's
     * default electricity dash icon.
     */
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_ELEC.dash);
        }
    }

    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }

    public void updateWidget() {

        TextView textView = (TextView) findViewById(ResourceIds.ViewIds.val_elec);

        if (this.mDevice != null) {
            // The cast is not guarded by validateDevice, so a device bound here has to be a
            // DevElectricity.
            DevElectricity devElectricity = (DevElectricity) this.mDevice;
            Double consoTotal = devElectricity.getConsoTotal();
            if (consoTotal != null) {
                // The total is cut to an int and joined to the accumulated-energy unit with a
                // space, so 1234.7 shows as "1234" followed by the unit.
                textView.setText(consoTotal.intValue() + " " + devElectricity.getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue());
            } else {
                textView.setText("N/A");
            }
        } else if (textView != null) {
             // With no device bound, this fixed sample is shown instead of a reading.
             textView.setText("1234 KWH");
        }

        updateUIElements();
    }

    public boolean validateDevice(IHDevice iHDevice) {
        return iHDevice instanceof DevElectricity;
    }
}
