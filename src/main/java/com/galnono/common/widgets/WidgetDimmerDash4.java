/*
 * Drives a dimmer tile on the dashboard that has a seek bar. setupWidget scales the bar to the
 * device's step size and sets its position from the current dim level. When the user lets go of
 * the bar, the widget asks for confirmation if needed and then sends the chosen level to the
 * device. updateWidget keeps the bar in line with later readings, and edit mode disables the bar
 * so that dragging it cannot send values.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class WidgetDimmerDash4 extends WidgetSwitchDash {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_dimmer_dash_4;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_dimmer_dash4_desc;

    public WidgetDimmerDash4(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The bar is disabled before the parent enters edit mode, so the touch listener handed in gets
     * gestures that would otherwise move the bar.
     */
    public void enterEditMode(View.OnTouchListener onTouchListener) {
        SeekBar seekBar = (SeekBar) findViewById(ResourceIds.ViewIds.dimbar);
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
        super.enterEditMode(onTouchListener);
    }

    public boolean isActionWidget() {
        return true;
    }

    public void setupWidget() {
        super.setupWidget();
        // The cast to IDimmableDevice is not guarded by validateDevice here, so a device bound to
        // this tile must implement that interface.
        if (!isDemoMode && this.mDevice != null) {
            final IDimmableDevice iDimmableDevice = (IDimmableDevice) this.mDevice;
            final SeekBar seekBar = (SeekBar) findViewById(ResourceIds.ViewIds.dimbar);
            // The bar counts steps, not percent: a step value of 5 gives a max of 20, so each
            // notch is one step of 5%.
            seekBar.setMax((int) (100.0d / iDimmableDevice.getStepValue()));
            // The current level is turned into a step count. For example, a dim value of 45 with
            // step 5 gives progress 9, and a null dim value puts the bar at 0.
            seekBar.setProgress(iDimmableDevice.getDimValue() != null ? (int) (((double) iDimmableDevice.getDimValue().intValue()) / iDimmableDevice.getStepValue()) : 0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int i, boolean z) {
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                // A value is sent only when the finger is lifted, so positions passed through
                // while dragging never reach the device.
                public void onStopTrackingTouch(SeekBar bar) {
                    WidgetDimmerDash4.this.askConfirmationIfNeeded(WidgetDimmerDash4.this.getDeviceConfirmText(WidgetDimmerDash4.this.mDevice.getName()), new IDashAction() {
                        public void cancelAction() {
                        }

                        public void performAction() {
                            WidgetDimmerDash4.this.trackWidgetAction();
                            // This undoes the scaling in setupWidget: progress 9 times step 5
                            // sends 45.
                            iDimmableDevice.setDimValueFromUI((int) (((double) seekBar.getProgress()) * iDimmableDevice.getStepValue()));
                            Toast.makeText(WidgetDimmerDash4.this.getContext(), WidgetDimmerDash4.this.getContext().getString(ResourceIds.StringIds.toast_dimmer, new Object[]{WidgetDimmerDash4.this.mDevice.getName(), iDimmableDevice.getDimValue()}), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    public void updateWidget() {
        super.updateWidget();
        SeekBar seekBar = (SeekBar) findViewById(ResourceIds.ViewIds.dimbar);
        if (seekBar != null) {
            // In demo mode, or with no device, the bar is only made non-clickable. A device that
            // fails validateDevice leaves the bar as it is.
            if (this.isDemoMode || this.mDevice == null) {
                seekBar.setClickable(false);
            } else if (validateDevice(this.mDevice)) {
                IDimmableDevice iDimmableDevice = (IDimmableDevice) this.mDevice;
                // This uses the same level-to-step mapping as setupWidget, so the bar matches the
                // device after each refresh.
                seekBar.setProgress(iDimmableDevice.getDimValue() != null ? (int) (((double) iDimmableDevice.getDimValue().intValue()) / iDimmableDevice.getStepValue()) : 0);
            }
        }
    }

    public boolean validateDevice(IHDevice iHDevice) {
        return iHDevice instanceof IDimmableDevice;
    }
}
