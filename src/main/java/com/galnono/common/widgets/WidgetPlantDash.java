/*
 * Dashboard tile for a plant sensor that shows pending-advice warning icons, a no-alert message
 * when none are pending, and the temperature, humidity and luminosity readings. setupWidget runs
 * the parent setup and then updateWidget, which redraws these from mDevice on each call and
 * finishes with updateUIElements. Tapping the tile opens a PlantDialog for the device, and
 * changeIconDefault picks the tile icon from a custom image, a custom URL or the built-in plant
 * icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetPlantDash extends IHDashSensorWidget {

    /**
     * Resources
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_plant_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_plant_dash_desc;

    /**
     * Constructor for Android.
     * @param context Context of the application.
     * @param attrs Layout attributes
     */
    public WidgetPlantDash(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The listener is set in the constructor but reads mDevice at tap time, so taps before a
        // device is assigned do nothing; otherwise the action is tracked and a PlantDialog built
        // with activity is shown.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDevice != null) {
                    trackWidgetAction();
                    DevPlant dev = (DevPlant) mDevice;
                    PlantDialog d = new PlantDialog(activity, dev);
                    d.show();
                }
            }
        });
    }

    /**
     * Preference order is custom image name, then custom URL, then the built-in plant dashboard
     * index; the first two go through the Uri overload with valueUse 0.
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        }
        else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        }
        else {
            changeIcons(mIHm.mCurIcons.DEV_PLANT.dash);
        }
    }

    @Override
    public void setupWidget() {

        // Calling updateWidget here means the labels and icons are drawn from mDevice as soon as
        // setup ends.
        super.setupWidget();

        updateWidget();
    }

    /**
     * Hides one warning icon by view id and does nothing for layouts that lack it.
     */
    private void hideWarningIcon(int viewId) {
        ImageView im = (ImageView) findViewById(viewId);
        if (im != null) {
            im.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateWidget() {

        // A null mDevice skips every label and icon change, though updateUIElements at the end
        // still runs; otherwise mDevice is cast to DevPlant without a check.
        ImageView icon;
        boolean warning = false;

        if (mDevice != null) {
            DevPlant device = (DevPlant) mDevice;
            // Every warning icon is hidden first, then made visible again if its advice is pending.
            hideWarningIcon(ViewIds.icon_calibrate_warning);
            hideWarningIcon(ViewIds.icon_water_warning);
            hideWarningIcon(ViewIds.icon_mist_warning);
            hideWarningIcon(ViewIds.icon_fertilizer_warning);
            hideWarningIcon(ViewIds.icon_temp_warning);
            hideWarningIcon(ViewIds.icon_luminosity_warning);

            // Calibrate
            if (device.getCalibrateAdvice() != null &&
                    device.getCalibrateAdvice().isPending()) {
                // Reached only when the calibrate advice exists and is pending; the same pattern
                // repeats for water, mist, fertilizer, temperature and luminosity, and any icon
                // shown sets warning. For example, pending water and temperature advice show two
                // icons and hide the no-alert text.
                icon = (ImageView) findViewById(ViewIds.icon_calibrate_warning);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
                warning = true;
            }
            // Watering
            if (device.getWaterAdvice() != null &&
                    device.getWaterAdvice().isPending()) {
                icon = (ImageView) findViewById(ViewIds.icon_water_warning);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
                warning = true;
            }
            // Misting
            if (device.getMistAdvice() != null &&
                    device.getMistAdvice().isPending()) {
                icon = (ImageView) findViewById(ViewIds.icon_mist_warning);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
                warning = true;
            }
            // Fertilizer
            if (device.getFertilizerAdvice() != null &&
                    device.getFertilizerAdvice().isPending()) {
                icon = (ImageView) findViewById(ViewIds.icon_fertilizer_warning);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
                warning = true;
            }
            // Temp
            if (device.getTempAdvice() != null &&
                    device.getTempAdvice().isPending()) {
                icon = (ImageView) findViewById(ViewIds.icon_temp_warning);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
                warning = true;
            }
            // Luminosity
            if (device.getLuminosityAdvice() != null &&
                    device.getLuminosityAdvice().isPending()) {
                icon = (ImageView) findViewById(ViewIds.icon_luminosity_warning);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
                warning = true;
            }

            // Show the no-alert text only when no advice is pending
            TextView noAlertView = (TextView) findViewById(ViewIds.noalert);
            if (warning) {
                noAlertView.setVisibility(View.GONE);
            }
            else {
                noAlertView.setVisibility(View.VISIBLE);
            }

            // Set temp value
            TextView tempText = (TextView) findViewById(ViewIds.temp_text);
            if (device.getTempValue() != null) {
                // One decimal in the default locale, followed directly by the unit with no space.
                // For example, 21.46 becomes "21.5" plus the unit.
                tempText.setText(String.format("%.1f", device.getTempValue()) + device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
            }
            else {
                // A null temperature shows "N/A" with no unit, as do the humidity and luminosity
                // labels below.
                tempText.setText("N/A");
            }
            // Set humidity value
            TextView humText = (TextView) findViewById(ViewIds.hum_text);
            if (device.getHygroValue() != null) {
                // intValue truncates: 54.9 becomes "54", then a space and the unit.
                humText.setText(String.valueOf(device.getHygroValue().intValue()) + " " + device.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
            }
            else {
                humText.setText("N/A");
            }
            // Set luminosity value
            TextView lumText = (TextView) findViewById(ViewIds.lum_text);
            if (device.getLminosityValue() != null) {
                // One decimal, a space, then the unit. For example, 1234.56 becomes "1234.6 " plus
                // the unit.
                lumText.setText(String.format("%.1f", device.getLminosityValue()) + " " + device.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
            }
            else {
                lumText.setText("N/A");
            }
        }

        // Update status icons
        updateUIElements();
    }

    /**
     * Only DevPlant devices are accepted, matching the casts in updateWidget and the click
     * listener.
     */
    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof DevPlant;
    }
}
