/*
 * Abstract dashboard widget base for thermostat devices: it loads the widget icon through the
 * shared Picasso downloader, reads the device's current setpoint index, and moves a chosen
 * setpoint up or down by one step. Subclasses supply updateWidget and can pass the index from
 * getCurrentSetPointIndex to updateSetPoint. validateDevice accepts only DevThermostat devices,
 * which matches the casts to DevThermostat made in this class.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;

public abstract class AWidgetThermostat extends IHDashSensorWidget implements ICustomizableIcon {

    @SuppressWarnings("unused")
    private static final String TAG = "IH_WidgetThermostatDash";

    public AWidgetThermostat(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    public void changeIconDefault() {
        changeIcons(mIHm.mCurIcons.DEV_THERMOSTAT.dash);
    }

    @Override
    public void changeIcons(int colored) {
        // When iconUnChanged returns true the method returns early, so a repeated call does not
        // start another Picasso load.
        if (iconUnChanged(colored)) { return; }
        ImageView img = (ImageView) findViewById(R.ViewIds.icon);
        if (img != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(colored, 0)).noFade().into(img);
        }
    }

    @Override
    public void changeIcons(Uri icon, int json) {
        if (iconUnChanged(icon, json)) { return; }
        ImageView img = (ImageView) findViewById(R.ViewIds.icon);
        // A nonzero json value skips the load, and the image keeps whatever it showed before.
        if (img != null && json == 0) {
            mIHm.getDashIconsPicassoDownloader().load(icon).noFade().into(img);
        }
    }

    /**
     * Returns -1 when the device has no current index or reading it throws, for example when
     * mDevice is null or not a DevThermostat; callers must check for -1 before using the result as
     * an index.
     */
    protected int getCurrentSetPointIndex() {
        try {
            DevThermostat d = (DevThermostat) this.mDevice;
            if (d.getCurSetPointIndex() != null) {
                return d.getCurSetPointIndex();
            }
        } catch (Exception ex) {
            IHUtils.logWarnWithError(TAG, "Error reading setpoint", ex);
        }
        return -1;
    }

    @Override
    public boolean isActionWidget() { return true; }

    protected void updateSetPoint(int index, boolean up) {
        if (mDevice != null) {
            DevThermostat dev = (DevThermostat) mDevice;
            Double setPoint = dev.getSetPoint(index);
            Double step = dev.getStep();

            if (setPoint != null && step != null) {
                Double newValue;

                // Snap to a multiple of the step while moving at least one full step.
                if (up) {
                    // Example with step 0.5: setPoint 20.3 up gives ceil(41.6) = 42, so 21.0, and
                    // down gives floor(39.6) = 39, so 19.5; an exact 20.0 up gives ceil(41) = 41,
                    // so 20.5.
                    newValue = Math.ceil((setPoint + step) / step) * step;
                } else {
                    newValue = Math.floor((setPoint - step) / step) * step;
                }

                // A result outside the min/max range is dropped rather than clamped, so a press at
                // a limit changes nothing.
                if (newValue >= dev.getMinVal() && newValue <= dev.getMaxVal()) {
                    dev.setSetPointFromUI(index, newValue);
                }
            }
        }
    }

    @Override
    public abstract void updateWidget();

    @Override
    public boolean validateDevice(IHDevice d) { return (d instanceof DevThermostat); }
}
