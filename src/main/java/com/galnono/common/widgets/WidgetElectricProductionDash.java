/*
 * Shows a dashboard tile with the current electric production percentage of a
 * DevElectricProduction device. setupWidget calls updateWidget at once, so the tile is filled as
 * soon as it is set up. With no device bound, a fixed sample reading is shown.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevElectricProduction;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetElectricProductionDash extends IHDashSensorWidget {
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_electric_production_dash_desc;
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_electric_production_dash;
    protected boolean valueToUse = false;

    public WidgetElectricProductionDash(Context context, AttributeSet attributeSet) {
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

        TextView textView = (TextView) findViewById(ResourceIds.ViewIds.val_prod);
        Double value = 1250.0;
        if (this.mDevice != null) {
            // When the bound device is not a DevElectricProduction, the text is left untouched.
            if (validateDevice(this.mDevice)) {
                DevElectricProduction devElectricProduction = (DevElectricProduction) this.mDevice;
                Double value2 = devElectricProduction.getValue();
                if (value2 != null) {
                    // The reading gets one decimal and the unit string is appended with no space,
                    // so 42.37 becomes "42.4" plus the unit. String.format uses the default
                    // locale, so the decimal separator can be a comma.
                    textView.setText(String.format("%.1f", value2) + devElectricProduction.getUnit(Unit.DATA_TYPE_PERCENTAGE).getValue());
                } else {
                    textView.setText("N/A");
                }
            }
        } else if (textView != null) {
                    // With no device bound, the fixed sample "20%" is shown, which the widget
                    // picker can use as a preview.
                    textView.setText("20%");
        }

        updateUIElements();

    }

    public boolean validateDevice(IHDevice iHDevice) {
        return iHDevice instanceof DevElectricProduction;
    }
}
