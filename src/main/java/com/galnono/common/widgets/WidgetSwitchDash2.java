/*
 * Shows a switch device on the dashboard with separate On, Off and Pulse buttons, a state icon and
 * an optional power reading. setupWidget finds the three buttons and calls updateWidget to sync
 * the icon switcher and power text with the device. Outside demo mode, and only when all three
 * buttons exist, it wires each button to send its command after confirmation, and it hides the
 * Pulse row for a device that cannot pulse. Later calls to updateWidget keep the icon and power
 * text in line with the status, storing it in valueToUse, while the icon methods load on/off
 * images into two fixed image views.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;

@SuppressWarnings("deprecation")
public class WidgetSwitchDash2 extends IHDashDeviceWidget implements ICustomizableIcon {
    private final String TAG = "IH_WidgetSwitchDash2";

    /**
     * Status last read by updateWidget; when there is no device or the status is null, it counts
     * as off.
     */
    protected boolean valueToUse = false;

    //Inflate
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_switch_dash_2;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_switch_dash2_desc;

    /**
     * Constructors
     */
    public WidgetSwitchDash2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /**
     * Default icon change
     */
    @Override
    public void changeIconDefault() {
        // A custom image name wins over a custom URL, which wins over the theme's default switch
        // icon; one Uri fills both index 0 (off) and index 2 (on).
        if (customDefaultIconImage() != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(iconUri, 0);
            changeIcons(iconUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
        }
    }

    @Override
    public void changeIcons(int iconId) {
        // Returns early when the base class says this icon is already shown, so nothing is
        // reloaded.
        if (iconUnChanged(iconId)) {
            return;
        }
        ImageView iconOn, iconOff;

        iconOn = ((ImageView) findViewById(ViewIds.sw_value_on));
        iconOff = ((ImageView) findViewById(ViewIds.sw_value_off));
        if (iconOn != null && iconOff != null) {
            // dashIcon variant 1 fills the on view and variant 0 fills the off view.
            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(iconId, 1))
                    .noFade()
                    .into(iconOn);
            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(iconId, 0))
                    .noFade()
                    .into(iconOff);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconIdx) {
        if (iconUnChanged(iconUri, iconIdx)) {
            return;
        }
        ImageView mIcon = null;
        // Index 2 targets the on view and index 0 the off view; any other index loads nothing.
        if (iconIdx == 2) {
            mIcon = ((ImageView) findViewById(ViewIds.sw_value_on));
        } else if (iconIdx == 0) {
            mIcon = ((ImageView) findViewById(ViewIds.sw_value_off));
        }
        if (mIcon != null) {
            mIHm.getDashIconsPicassoDownloader()
                    .load(iconUri)
                    .noFade()
                    .into(mIcon);
        }
    }

    @Override
    protected int curIconIdx() {
        DevSwitch dev = (DevSwitch)mDevice;
        if (dev != null) {
            // Returns 1 when the on-state and invertIcons differ, e.g. status true with
            // invertIcons false gives 1, and status true with invertIcons true gives 0.
            return ((dev.getStatus() != null && dev.getStatus()) != invertIcons ? 1 : 0);
        }
        return 0;
    }

    /**
     * Set the widget in edit mode (disable straight interactions)
     */
    public void enterEditMode(OnTouchListener onTouchListener) {
        // Disable buttons
        Button swOn = (Button) findViewById(ViewIds.sw_on),
                swOff = (Button) findViewById(ViewIds.sw_off),
                swPulse = (Button) findViewById(ViewIds.sw_pulse);

        // Each button is disabled only if the layout has it, so the edit-mode touch listener
        // receives the taps instead of the buttons.
        if (swOn != null) {
            swOn.setClickable(false);
            swOn.setLongClickable(false);
        }

        if (swOff != null) {
            swOff.setClickable(false);
            swOff.setLongClickable(false);
        }

        if (swPulse != null) {
            swPulse.setClickable(false);
            swPulse.setLongClickable(false);
        }

        // Default
        super.enterEditMode(onTouchListener);
    }

    public boolean isActionWidget() {
        return true;
    }

    /**
     * Initialize param widget depending on its associated device information
     */
    public void setupWidget() {
        super.setupWidget();

        final Button swOn = (Button) findViewById(ViewIds.sw_on),
                swOff = (Button) findViewById(ViewIds.sw_off),
                swPulse = (Button) findViewById(ViewIds.sw_pulse);

        // Optional container around the Pulse button, hidden below when the device cannot pulse.
        final View pulseLayout = findViewById(ViewIds.pulse_layout);

        // Synced before listeners are attached, so the icon and power text show the status on
        // first display.
        updateWidget();

        if (!isDemoMode) {
            // Listeners are attached only when all three buttons exist; if the layout lacks any
            // one of them, none of the three is wired.
            if (swOn != null && swOff != null && swPulse != null) {
                // Captured once, so the commands keep going to this device object even if mDevice
                // is later reassigned; only the confirmation text reads mDevice.
                final DevSwitch ds = (DevSwitch) mDevice;
                swOn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // On always sends true whatever the current status; the command runs only
                        // in performAction, after any required confirmation.
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                            @Override
                            public void performAction() {
                                ds.setStatusFromUI(true);
                                Toast.makeText(getContext(), getContext().getString(StringIds.toast_switch, ds.getName(), "ON"), Toast.LENGTH_SHORT).show();
                                trackWidgetAction();
                            }

                            @Override
                            public void cancelAction() {

                            }
                        });
                    }
                });
                // Off always sends false, whatever state the icon shows.
                swOff.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                            @Override
                            public void performAction() {
                                ds.setStatusFromUI(false);
                                Toast.makeText(getContext(), getContext().getString(StringIds.toast_switch, ds.getName(), "OFF"), Toast.LENGTH_SHORT).show();
                                trackWidgetAction();
                            }

                            @Override
                            public void cancelAction() {

                            }
                        });
                    }
                });
                // Pulse sends a one-off pulse and shows its own toast; unlike On and Off, it does
                // not call trackWidgetAction.
                swPulse.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                            @Override
                            public void performAction() {
                                ds.sendPulseToBox();
                                Toast.makeText(getContext(), getContext().getString(StringIds.toast_pulse, ds.getName()), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void cancelAction() {

                            }
                        });
                    }
                });

                // The row is hidden only when a pulse layout exists; without one, the Pulse button
                // stays visible even for a device that cannot pulse.
                if (!ds.isPulseable() && (pulseLayout != null)) {
                    pulseLayout.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        TextView energyValue = (TextView) findViewById(ViewIds.energy_val);
        ViewSwitcher switcher = (ViewSwitcher) findViewById(ViewIds.iconswitcher);

        // Demo mode shows a fixed sample reading and does no syncing with the device.
        if (isDemoMode) {
            energyValue.setText("123 W");
            return;
        }
        try {
            DevSwitch dev = (DevSwitch) mDevice;
            if (dev != null && dev.getStatus() != null && dev.getStatus()) {
                valueToUse = true;
            } else {
                valueToUse = false;
            }

            if (switcher != null) {
                // The child index follows the same rule as curIconIdx, 1 when the on-state differs
                // from invertIcons; e.g. off and inverted gives 1.
                int newChild = (valueToUse ? (invertIcons ? 0 : 1) : (invertIcons ? 1 : 0));
                if (switcher.getDisplayedChild() != newChild) {
                    switcher.setDisplayedChild(newChild);
                }
            }

            // Show power value if defined
            if (dev != null) {
                Double curPower = dev.getCurPower();
                // With no current power reading, the field is hidden rather than left showing an
                // old value.
                if (curPower != null) {
                    energyValue.setVisibility(VISIBLE);
                    String formattedValue = IHUtils.formatValueWithUnit(curPower, dev.getEnergyUnit());
                    if (energyValue != null) {
                        energyValue.setText(formattedValue);
                    }
                } else { // No current power value, hide the field
                    energyValue.setVisibility(GONE);
                }

                // This call and the unknown-status handling after it run only when a device is
                // attached.
                this.updateUIElements();

                // Unknown status of the associated device
                handleUnknownStatus(mDevice.isStatusUnknown());
            }

        } catch (Exception e) {
            // Exceptions are logged and swallowed, leaving the views as far as they were updated.
            IHUtils.logError(TAG, "Error while updateWidget", e);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts switch or dimmer devices only when they are actionable, since every button sends
        // a command.
        return ((device instanceof DevSwitch) || (device instanceof DevDimmer)) && ((DevSwitch) device).isActionnable();

    }
}
