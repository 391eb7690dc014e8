/*
 * Renders one plant device as a list row: the device icon, its name, and a row of warning icons,
 * one for each kind of care advice (calibration, water, mist, fertilizer, temperature,
 * luminosity). setupWidget writes the name once and then calls updateWidget, which can run again
 * on each refresh. updateWidget hides every warning icon, shows again those whose advice is
 * pending, and sets the "no alert" text and the sensor icon. It then passes control to the
 * inherited updateUIElements and handleUnknownStatus. Tapping the row opens a PlantDialog for the
 * same device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlant;

/**
 * The bound device must be a DevPlant, since onItemClick and updateWidget cast mDevice to that
 * type and the cast throws for any other device.
 */
public class WidgetPlantList extends AWidgetSensor {

    public WidgetPlantList(Context context) {
        super(context);
    }

    public WidgetPlantList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int resIcon) {
        ImageView im = (ImageView) findViewById(ViewIds.device_icon);
        // The icon index is turned into a list-sized drawable through IHMain.listIcon, with 0 as
        // its second argument.
        im.setImageResource(IHMain.listIcon(resIcon,0));
    }

    @Override
    public void changeIcons(Bitmap bm, int intRank) {
        // Only a rank 0 bitmap is applied; bitmaps of any other rank are ignored, so the row keeps
        // a single icon.
        if (intRank == 0) {
            ImageView im = (ImageView) findViewById(ViewIds.device_icon);
            im.setImageBitmap(bm);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView im = (ImageView) findViewById(ViewIds.device_icon);
        // A target width of 0 with a height of computeHeight() lets Picasso scale the image to
        // that height and keep its aspect ratio.
        Picasso.with(getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(im);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_PLANT.list;
    }

    public void onItemClick(IHDevActivity activity){
        PlantDialog dialog;
        // The dialog is built on the activity passed in, not on the widget's own context.
        dialog = new PlantDialog(activity, (DevPlant)mDevice);
        dialog.show();
    }

    /**
     * Fills in the UI with the device data.
     */
    public void setupWidget(){
        ((TextView)findViewById(ViewIds.device_name)).setText(mDevice.getName());
        updateWidget();
    }

    /**
     * A layout that lacks the given warning view is skipped without error.
     */
    private void hideWarningIcon(int viewId) {
        ImageView im = (ImageView) findViewById(viewId);
        if (im != null) {
            im.setVisibility(View.GONE);
        }
    }

    public void updateWidget() {
        // Every warning icon is hidden first, then made visible again if its advice is pending.
        hideWarningIcon(ViewIds.icon_calibrate_warning);
        hideWarningIcon(ViewIds.icon_water_warning);
        hideWarningIcon(ViewIds.icon_mist_warning);
        hideWarningIcon(ViewIds.icon_fertilizer_warning);
        hideWarningIcon(ViewIds.icon_temp_warning);
        hideWarningIcon(ViewIds.icon_luminosity_warning);
        // hasWarning turns true as soon as any one advice is pending, and it then decides whether
        // the "no alert" text is shown.
        boolean hasWarning = false;
        DevPlant plant = (DevPlant)mDevice;

        // Calibration
        if (plant.getCalibrateAdvice() != null && plant.getCalibrateAdvice().isPending()) {
            ImageView im = (ImageView) findViewById(ViewIds.icon_calibrate_warning);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }
            hasWarning = true;
        }

        // Water
        if (plant.getWaterAdvice() != null && plant.getWaterAdvice().isPending()) {
            ImageView im = (ImageView) findViewById(ViewIds.icon_water_warning);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }
            hasWarning = true;
        }

        // Mist
        if (plant.getMistAdvice() != null && plant.getMistAdvice().isPending()) {
            ImageView im = (ImageView) findViewById(ViewIds.icon_mist_warning);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }
            hasWarning = true;
        }

        // Fertilizer
        if (plant.getFertilizerAdvice() != null && plant.getFertilizerAdvice().isPending()) {
            ImageView im = (ImageView) findViewById(ViewIds.icon_fertilizer_warning);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }
            hasWarning = true;
        }

        // Temperature
        if (plant.getTempAdvice() != null && plant.getTempAdvice().isPending()) {
            ImageView im = (ImageView) findViewById(ViewIds.icon_temp_warning);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }
            hasWarning = true;
        }

        // Luminosity
        if (plant.getLuminosityAdvice() != null && plant.getLuminosityAdvice().isPending()) {
            ImageView im = (ImageView) findViewById(ViewIds.icon_luminosity_warning);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }
            hasWarning = true;
        }

        // Hide "no alert" message if warning icons need to be displayed
        TextView noAlertV = (TextView) findViewById(ViewIds.noalert);
        // Unlike the warning icons, the noalert view is not null-checked, so every layout used by
        // this widget must contain it.
        if (hasWarning) {
            noAlertV.setVisibility(View.GONE);
        } else {
            noAlertV.setVisibility(View.VISIBLE);
        }

        // Sensor icon
        ImageView im = (ImageView) findViewById(ViewIds.sensor_icon);
        if (plant.getSensorAttached() != null) {
            im.setVisibility(VISIBLE);
        } else {
            im.setVisibility(GONE);
        }

        // The inherited refresh steps run after the plant-specific views are set, on every call.
        updateUIElements();
        handleUnknownStatus();
    }
}
