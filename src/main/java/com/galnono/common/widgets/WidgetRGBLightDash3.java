/*
 * Dashboard control for an RGB light: a color wheel with a saturation bar picks the hue, an
 * optional vertical bar sets brightness and another optional one sets a white channel carried in
 * the top byte of the color int. setupWidget looks up the four views, fills them once through
 * updateWidget and then, outside demo mode, attaches listeners that fire on color selection or
 * finger lift. Those listeners call changeColor or changeBrightness, which read the controls,
 * build the value and pass it to askConfirmationIfNeeded; only the performAction step writes to
 * the device, shows a toast and records the action. updateWidget runs the other way, copying
 * device state back into the controls.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.VerticalSeekBar;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

public class WidgetRGBLightDash3 extends IHDashDeviceWidget {

    public static final String TAG = "IH_WidgetRGBLightDash3";
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_rgblight_dash_3;
    public static int WIDGET_DESCRIPTION = StringIds.widget_rgblight_dash3_desc;

    /**
     * Set in updateWidget to whether the device reports a status of true; a null status counts as
     * false.
     */
    protected boolean valueToUse = false;
    private SaturationBar satBar;
    private VerticalSeekBar brightBar;
    private VerticalSeekBar whiteBar;
    private ColorPicker picker;

    public WidgetRGBLightDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called on finger lift from the brightness bar; sends the bar's current progress as the dim
     * value.
     */
    public void changeBrightness() {
        changeBrightness(brightBar.getProgress());
    }

    public void changeBrightness(final int brightness) {
        // Devices without dimming are ignored, so the call does nothing and no confirmation is
        // asked.
        if (mDevice instanceof IDimmableDevice) {
            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                @Override
                public void cancelAction() { }

                // The device is changed only here; cancelAction does nothing.
                @Override
                public void performAction() {
                    IHUtils.logDebug(TAG, "Changing brightness to " + brightness);

                    // Perform action.
                    ((IDimmableDevice) mDevice).setDimValueFromUI(brightness);

                    Toast.makeText(
                            getContext(),
                            getContext().getString(StringIds.toast_dimmer, mDevice.getName(), brightness),
                            Toast.LENGTH_SHORT
                    ).show();
                    trackWidgetAction();
                }
            });
        }
    }

    /**
     * Packs the value sent to the light: the low 24 bits are the picker's RGB and the top byte is
     * the white level, or 0xFF when the light has no white channel.
     */
    public void changeColor() {
        // Dropping the picker's alpha byte frees the top byte for the white level.
        int mColor = picker.getColor() & 0x00FFFFFF;
        if (((DevRGBLight) mDevice).hasWhiteChannel()) {
            // Progress is scaled so 100 maps to 255, multiplying before dividing so integer
            // division loses less; e.g. progress 50 gives 255*50/100 = 127, so the top byte
            // becomes 0x7F.
            mColor |= (255 * whiteBar.getProgress() / 100) << 24;
        } else {
            mColor |= 0xFF << 24;
        }
        changeColor(mColor);
    }

    public void changeColor(final int mColor) {
        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
            @Override
            public void cancelAction() { }

            @Override
            public void performAction() {
                // %08X prints all eight hex digits, so the white or alpha byte appears first, e.g.
                // #7FFF0000.
                IHUtils.logDebug(TAG, "Changing color to " + String.format("#%08X", (0xFFFFFFFF & mColor)));

                // Perform action.
                ((DevRGBLight) mDevice).setColorValueFromUI(mColor);

                Toast.makeText(
                        getContext(),
                        getContext().getString(StringIds.toast_rgblight, mDevice.getName()),
                        Toast.LENGTH_SHORT
                ).show();
                trackWidgetAction();
            }
        });
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    /**
     * Disables each color control so dragging it while editing does not change the light; views
     * are looked up by id rather than taken from the fields, and any that are missing are skipped.
     */
    @Override
    public void enterEditMode(View.OnTouchListener overlay) {
        SaturationBar sb = (SaturationBar) findViewById(ViewIds.satBar);
        VerticalSeekBar bb = (VerticalSeekBar) findViewById(ViewIds.brightnessbar);
        VerticalSeekBar wb = (VerticalSeekBar) findViewById(ViewIds.whitebar);
        ColorPicker p = (ColorPicker) findViewById(ViewIds.picker);

        if (sb != null)
            sb.setEnabled(false);
        if (bb != null)
            bb.setEnabled(false);
        if (wb != null)
            wb.setEnabled(false);
        if (p != null)
            p.setEnabled(false);

        super.enterEditMode(overlay);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Fields are filled before updateWidget so it can push the device state into these views.
        satBar = (SaturationBar) findViewById(ViewIds.satBar);
        brightBar = (VerticalSeekBar) findViewById(ViewIds.brightnessbar);
        whiteBar = (VerticalSeekBar) findViewById(ViewIds.whitebar);
        picker = (ColorPicker) findViewById(ViewIds.picker);

        updateWidget();

        // In demo mode, or without a picker in the layout, the controls only show state and no
        // listener is attached.
        if (!isDemoMode && picker != null) {
            picker.setShowOldCenterColor(false);
            // Linking the saturation bar makes its changes flow into the picker's color, which
            // changeColor later reads.
            picker.addSaturationBar(satBar);
            picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int newColor) {
                    changeColor();
                }
            });
            if (mDevice instanceof IDimmableDevice) {
                brightBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        // Acting only on ACTION_UP sends one command per drag instead of one per
                        // movement; returning false leaves the event to the bar so it still tracks
                        // the finger.
                        if (arg1.getActionMasked() == MotionEvent.ACTION_UP) {
                            changeBrightness();
                        }
                        return false;
                    }
                });
            } else {
                brightBar.setVisibility(View.GONE);
            }
            // The white bar is kept only for lights with a white channel; its lift calls
            // changeColor because white travels inside the color value.
            if (((DevRGBLight) mDevice).hasWhiteChannel()) {
                whiteBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        if (arg1.getActionMasked() == MotionEvent.ACTION_UP) {
                            changeColor();
                        }
                        return false;
                    }
                });
            } else {
                whiteBar.setVisibility(View.GONE);
            }

            satBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getActionMasked() == MotionEvent.ACTION_UP) {
                        changeColor();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Copies device state into the controls; any exception is logged rather than thrown to the
     * caller.
     */
    @Override
    public void updateWidget() {
        super.updateWidget();
        int mColor;

        try {
            DevRGBLight dev = (DevRGBLight) mDevice;
            if (dev.getStatus() != null && dev.getStatus()) {
                valueToUse = true;
            } else {
                valueToUse = false;
            }

            // While the user drags or touches any control, device values are not written back, so
            // a refresh arriving mid-gesture does not pull the control away from the finger.
            boolean dontTouch = (picker != null && picker.isUserDragging()) ||
                                (satBar != null && satBar.isUserDragging()) ||
                                ((whiteBar != null) && whiteBar.getTouching()) ||
                                ((brightBar != null) && brightBar.getTouching());

            if (!dontTouch) {
                if (picker != null && dev.getColor() != null) {
                    mColor = dev.getColor();
                    // Only the RGB part goes to the picker, with full alpha; e.g. device color
                    // 0x7FFF8000 is shown as 0xFFFF8000.
                    mColor &= 0xFFFFFF;
                    // The picker always gets a fully opaque color.
                    mColor |= 0xFF << 24;
                    picker.setColor(mColor);
                }
                if (mDevice instanceof IDimmableDevice && brightBar != null && ((IDimmableDevice) mDevice).getDimValue() != null) {
                    brightBar.setProgress(((IDimmableDevice) mDevice).getDimValue());
                }
                if (whiteBar != null && dev.hasWhiteChannel() && dev.getColor() != null) {
                    mColor = dev.getColor();
                    // The unsigned shift yields the top byte as 0 to 255 even when the int is
                    // negative; it is then scaled back to a percentage, e.g. 0x7F = 127 gives
                    // 127*100/255 = 49.
                    mColor = (mColor & 0xFF000000) >>> 24;
                    mColor = mColor * 100 / 255;
                    whiteBar.setProgress(mColor);
                }
            }

            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());

        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Warning : exception in updateWidget", e);
        }
    }

    /**
     * Accepting only actionable DevRGBLight devices is what lets the rest of the class cast
     * mDevice to DevRGBLight.
     */
    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevRGBLight && ((DevRGBLight) device).isActionnable());
    }
}
