/*
 * Drives a dashboard widget for an RGB light with a color wheel, a saturation bar, brightness and
 * white-level bars, and on/off buttons. setupWidget stores the four controls in fields, calls
 * updateWidget, and then, outside demo mode, wires them up. Releasing a bar or choosing a wheel
 * color builds a color int or a brightness value and sends it to the device after the confirmation
 * step. updateWidget restyles the buttons from the status and pushes the device's color, white
 * level and dim value back into the controls. It leaves the controls alone while any of them is
 * touched, so a refresh does not overwrite a gesture in progress.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galnono.common.common.VerticalSeekBar;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

public class WidgetRGBLightDash2 extends IHDashDeviceWidget {
    public static final String TAG = "IH_WidgetRGBLightDash2";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_rgblight_dash_2;
    public static int WIDGET_DESCRIPTION =  ResourceIds.StringIds.widget_rgblight_dash2_desc;

    /**
     * Status seen by the last updateWidget: true only for a non-null true status.
     */
    protected boolean valueToUse = false;

    /**
     * Set in setupWidget and read by changeColor and updateWidget. They stay null until
     * setupWidget runs, which is why updateWidget checks each one.
     */
    private ColorPicker picker;
    private SaturationBar satBar;
    private VerticalSeekBar whiteBar, brightBar;

    public WidgetRGBLightDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void changeColor() {
        // Keeps the picker's RGB and puts the white level into the top byte. Bar progress 0..100
        // is scaled to 0..255, so progress 50 gives 50*255/100 = 127 (integer division), shifted
        // to 0x7F000000. Without a white channel the top byte is 0xFF.
        int c = picker.getColor() & 0x00_FFFFFF;
        if (((DevRGBLight)mDevice).hasWhiteChannel()) {
            c = c | (whiteBar.getProgress() * 255 / 100) << 24;
        } else {
            c = c | 0xFF000000;
        }
        changeColor(c);
    }

    /**
     * c is final so the confirmation callback can capture it; the debug log prints it as eight hex
     * digits.
     */
    private void changeColor(final int c){
        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
            @Override
            public void cancelAction() {}
            @Override
            public void performAction() {
                IHUtils.logDebug(TAG, "Changing color to "+String.format("#%08X", c & 0xFFFFFFFF));
                ((DevRGBLight)mDevice).setColorValueFromUI(c);
                Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_rgblight, mDevice.getName()), Toast.LENGTH_SHORT).show();
                trackWidgetAction();
            }
        });
    }

    /**
     * Sends the bar's progress as the dim value as is, with no scaling.
     */
    public void changeBrightness() {
        changeBrightness(brightBar.getProgress());
    }

    public void changeBrightness(final int br) {
        // Does nothing for devices that are not IDimmableDevice.
        if(mDevice instanceof IDimmableDevice){
            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                @Override
                public void cancelAction() {}
                @Override
                public void performAction() {
                    IHUtils.logDebug(TAG, "Changing brightness to "+br);
                    ((IDimmableDevice)mDevice).setDimValueFromUI(br);
                    // toast_dimmer is filled with the device name and the brightness value.
                    Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_dimmer, mDevice.getName(), br), Toast.LENGTH_SHORT).show();
                    trackWidgetAction();
                }
            });
        }
    }

    @Override
    public void enterEditMode(OnTouchListener motionListener) {
        // These locals shadow the fields and are looked up again by id, so edit mode works even if
        // setupWidget has not filled the fields yet. Buttons lose click handling and the four
        // controls are disabled before the base call.
        Button on_btn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
        Button off_btn = (Button) findViewById(ResourceIds.ViewIds.sw_off);
        SaturationBar satBar = (SaturationBar) findViewById(ResourceIds.ViewIds.satBar);
        VerticalSeekBar brightBar = (VerticalSeekBar) findViewById(ResourceIds.ViewIds.brightnessbar);
        VerticalSeekBar whiteBar = (VerticalSeekBar) findViewById(ResourceIds.ViewIds.whitebar);
        ColorPicker picker = (ColorPicker) findViewById(ResourceIds.ViewIds.picker);

        if (on_btn != null)
        {
            on_btn.setClickable(false);
            on_btn.setLongClickable(false);
        }
        if (off_btn != null)
        {
            off_btn.setClickable(false);
            off_btn.setLongClickable(false);
        }
        if(satBar != null) {
            satBar.setEnabled(false);
        }
        if(brightBar != null) {
            brightBar.setEnabled(false);
        }
        if(whiteBar != null) {
            whiteBar.setEnabled(false);
        }
        if(picker != null) {
            picker.setEnabled(false);
        }
        super.enterEditMode(motionListener);
    }

    @Override
    public boolean isActionWidget(){
        // Marks the widget as one that sends commands to its device.
        return true;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Add motion listeners
        final Button on_btn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
        final Button off_btn = (Button) findViewById(ResourceIds.ViewIds.sw_off);
        // The fields are assigned before updateWidget runs, so that call can check drag state and
        // push device values into these controls.
        satBar = (SaturationBar) findViewById(ResourceIds.ViewIds.satBar);
        brightBar = (VerticalSeekBar) findViewById(ResourceIds.ViewIds.brightnessbar);
        whiteBar = (VerticalSeekBar) findViewById(ResourceIds.ViewIds.whitebar);
        picker = (ColorPicker) findViewById(ResourceIds.ViewIds.picker);

        // Load data when values have been set
        updateWidget();

        // Define on click action
        if(!isDemoMode && (on_btn != null) && (off_btn != null) && (picker != null)) {
            final DevRGBLight dr = (DevRGBLight) mDevice;
            picker.setShowOldCenterColor(false);
            // Links the saturation bar to the wheel so the bar's setting is reflected in the
            // picker's color.
            picker.addSaturationBar(satBar);
            picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // The selected color passed in is ignored; changeColor() rebuilds it from the
                    // picker and the white bar, so the white level is kept.
                    changeColor();
                }
            });
            if(mDevice instanceof IDimmableDevice) {
                brightBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Sends only on ACTION_UP, so a drag produces one command and not one per
                        // step. Returning false leaves the touch to the bar's own handling, so it
                        // still moves.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                            changeBrightness();
                        return false;
                    }
                });
            } else {
                // Non-dimmable devices have no brightness bar, and GONE removes its space.
                brightBar.setVisibility(View.GONE);
            }
            if(dr.hasWhiteChannel()) {
                whiteBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The white level lives in the color's top byte, so releasing this bar
                        // resends the whole color.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                            changeColor();
                        return false;
                    }
                });
            } else {
                whiteBar.setVisibility(View.GONE);
            }
            satBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Saturation changes also go through changeColor(), which sends one color on
                    // release.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                        changeColor();
                    return false;
                }
            });

            on_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override public void cancelAction() {}
                        @Override public void performAction() {
                            // Same flow as the on button in the one-color widget: switch after
                            // confirmation, then a toast with "ON".
                            dr.setStatusFromUI(true);
                            Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch, dr.getName(), "ON"), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }
                    });
                }
            });
            // Define off click action
            off_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override public void cancelAction() {}
                        @Override public void performAction() {
                            dr.setStatusFromUI(false);
                            Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch, dr.getName(), "OFF"), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }
                    });
                }
            });
        }
    }


    @Override
    public void updateWidget() {
        super.updateWidget();
        
        try {
            DevRGBLight dr = (DevRGBLight) mDevice;

            if(dr.getStatus() != null && dr.getStatus()) valueToUse = true;
            else valueToUse = false;
            final Button on_btn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
            final Button off_btn = (Button) findViewById(ResourceIds.ViewIds.sw_off);

            Boolean status = dr.getStatus();
            int themeTopColor = mIHm.mCurTheme.getTextColor();
            int goodColor, badColor;
            if (status != null){
                // The typeface uses status directly while the colors use valueToUse; inside this
                // branch status is non-null, so both agree.
                on_btn.setTypeface(null, (status ? Typeface.BOLD : Typeface.NORMAL));
                off_btn.setTypeface(null, (status ? Typeface.NORMAL : Typeface.BOLD));
                badColor = ContextCompat.getColor(mIHm.getContext(), ResourceIds.ColorIds.btn_red);
                goodColor = ContextCompat.getColor(mIHm.getContext(), ResourceIds.ColorIds.btn_green);
                on_btn.setTextColor((valueToUse ? goodColor : themeTopColor));
                off_btn.setTextColor((valueToUse ? themeTopColor : badColor));
            } else {
                on_btn.setTypeface(null, Typeface.ITALIC);
                off_btn.setTypeface(null, Typeface.ITALIC);
                on_btn.setTextColor(themeTopColor);
                off_btn.setTextColor(themeTopColor);
            }

            // True while any of the four controls is being dragged or touched. For example, with a
            // finger on the white bar a refresh still restyles the buttons but leaves all four
            // controls as they are.
            boolean isPicking = (picker != null) && picker.isUserDragging();
            isPicking = isPicking || ((satBar != null) && satBar.isUserDragging());
            isPicking = isPicking || ((whiteBar != null) && whiteBar.getTouching());
            isPicking = isPicking || ((brightBar != null) && brightBar.getTouching());
            // Only update UI if we don't currently modify color from widget
            if(!isPicking) {
                if((picker != null) && (dr.getColor() != null)) {
                    // Ignore alpha
                    int c = 0xFF000000 | dr.getColor();
                    picker.setColor(c);
                }
                if((whiteBar != null) && dr.hasWhiteChannel() && (dr.getColor() != null)) {
                    // Converts the top byte back to a percent. 0x7F gives 127*100/255 = 49 by
                    // integer division, so a value set at 50 comes back as 49. The >>> keeps the
                    // byte in 0..255.
                    int c = ((dr.getColor() & 0xFF000000) >>> 24) * 100 / 255;
                    whiteBar.setProgress(c);
                }
                if((mDevice instanceof IDimmableDevice) && (brightBar != null)) {
                    // A null dim value leaves the brightness bar where it is.
                    if(((IDimmableDevice)mDevice).getDimValue() != null)
                        brightBar.setProgress(((IDimmableDevice) mDevice).getDimValue());
                }
            }

            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        } catch (Exception e)
        {
            // Any exception is printed and logged, and the rest of the update is skipped.
            e.printStackTrace();
            IHUtils.logWarnWithError(TAG, "Warning : exception in updateWidget", e);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts only DevRGBLight instances that report isActionnable.
        return (device instanceof DevRGBLight && ((DevRGBLight)device).isActionnable());
    }
}
