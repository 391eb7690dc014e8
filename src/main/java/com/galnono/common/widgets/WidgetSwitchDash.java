/*
 * Shows a switch device on the dashboard as an on/off toggle, with a state icon and an optional
 * power reading, and lets the user flip it. setupWidget finds the toggle ViewSwitcher and calls
 * updateWidget to bring the views in line with the device status. Outside demo mode it then wires
 * a click that asks for confirmation before flipping the toggle and sending the new status. Later
 * calls to updateWidget keep the toggle, icon switcher and power text in sync, and valueToUse
 * holds the status last read. The icon methods load on/off images into two fixed image views
 * through the shared dashboard image loader.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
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

public class WidgetSwitchDash extends IHDashDeviceWidget implements ICustomizableIcon {
    @SuppressWarnings("unused")
	private static final String TAG = "IH_WidgetSwitchDash";

    /**
     * Status last read by updateWidget: true only when a device exists and its status is a
     * non-null true, so a null status counts as off.
     */
    protected boolean valueToUse = false;

    //Inflate
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_switch_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_switch_dash_desc;

    /**
     * Found in setupWidget and null until then, so an enterEditMode call made before setup leaves
     * the toggle untouched.
     */
    private ViewSwitcher vsSwitch;

    /**
     * Constructors
     */
    public WidgetSwitchDash(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /**
     * Default icon change
     */
    @Override
    public void changeIconDefault() {
        // A named custom icon comes first, then a custom URL, then the theme's default switch
        // icon; the same Uri goes to index 0 (off) and index 2 (on), so both states show one
        // image.
        String customIcon = customDefaultIconImage();
        String customUrl = customDefaultIconUrl();

        if (customIcon != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), customIcon);
            changeIcons(iconUri, 0);
            changeIcons(iconUri, 2);
        } else if (customUrl != null) {
            changeIcons(Uri.parse(customUrl), 0);
            changeIcons(Uri.parse(customUrl), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
        }
    }

    @Override
    public void changeIcons(int iconId) {
        // Skips the reload when the base class reports that this icon is already shown.
        if (iconUnChanged(iconId)) {
            return;
        }
        ImageView iconOn, iconOff;

        iconOn = ((ImageView) findViewById(ViewIds.sw_value_on));
        iconOff = ((ImageView) findViewById(ViewIds.sw_value_off));
        if (iconOn != null && iconOff != null) {
            // Variant 1 of the icon goes into the on view and variant 0 into the off view; noFade
            // makes the swap happen without a fade.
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
        // Only index 2 (on) and index 0 (off) map to a view, so any other index loads nothing.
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
            // Returns 1 when the on-state differs from invertIcons: on and not inverted gives 1,
            // on and inverted gives 0, and off or null status with inverted gives 1.
            return ((dev.getStatus() != null && dev.getStatus()) != invertIcons ? 1 : 0);
        }
        return 0;
    }

    /**
     * Set the widget in edit mode (disable straight interactions)
     */
    public void enterEditMode(OnTouchListener onTouchListener) {
        // Disable view switcher
        if (vsSwitch != null) {
            // Stops the toggle from taking taps, so the edit-mode touch listener passed to the
            // base class receives them instead.
            vsSwitch.setClickable(false);
            vsSwitch.setLongClickable(false);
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

        // Looked up before updateWidget so that the toggle matches the current status on first
        // display.
        vsSwitch = (ViewSwitcher) findViewById(ResourceIds.ViewIds.toggleSwitch);

        updateWidget();

        if (!isDemoMode) {
            if (vsSwitch != null) {
                // Shortens both the in and out transitions of the toggle to 100 ms.
                vsSwitch.getInAnimation().setDuration(100);
                vsSwitch.getOutAnimation().setDuration(100);
                vsSwitch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ImageView switchOff = (ImageView) findViewById(ViewIds.sw_off);

                        // The flip happens only in performAction, after confirmation when one is
                        // required; cancelling leaves the toggle as it was.
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                            @Override
                            public void performAction() {
                                boolean newValue;
                                // The direction comes from the child now shown: if the off image
                                // is showing, move to the next child and send on; otherwise move
                                // back and send off.
                                if (vsSwitch.getCurrentView() == switchOff) {
                                    vsSwitch.showNext();
                                    newValue = true;
                                } else {
                                    vsSwitch.showPrevious();
                                    newValue = false;
                                }
                                // If the device is not a DevSwitch, the toggle still moves but no
                                // status is sent, no toast appears and nothing is tracked.
                                if (mDevice instanceof DevSwitch) {
                                    DevSwitch dev = (DevSwitch) mDevice;
                                    dev.setStatusFromUI(newValue);
                                    Toast.makeText(getContext(), getContext().getString(StringIds.toast_switch, dev.getName(), (newValue ? "ON" : "OFF")), Toast.LENGTH_SHORT).show();
                                    trackWidgetAction();
                                }
                            }

                            @Override
                            public void cancelAction() {

                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        ImageView swOff = (ImageView) findViewById(ViewIds.sw_off);
        TextView energyValue = (TextView) findViewById(ViewIds.energy_val);
        ViewSwitcher switcher = (ViewSwitcher) findViewById(ViewIds.iconswitcher);

        // Demo mode shows a fixed sample power reading and skips all syncing with the device.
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

            // Keep the toggle switch in sync with the status
            if (vsSwitch != null) {
                // Moves the toggle only when it disagrees with the status, so repeated updates do
                // not replay the animation.
                if ((vsSwitch.getCurrentView() == swOff) && valueToUse) {
                    vsSwitch.showNext();
                } else if ((vsSwitch.getCurrentView() != swOff) && !valueToUse) {
                    vsSwitch.showPrevious();
                }
            }

            if (switcher != null) {
                // Child 1 is shown unless invertIcons flips it: on and not inverted gives 1, on
                // and inverted 0, off and not inverted 0, off and inverted 1, the same rule as
                // curIconIdx.
                int newChild = (valueToUse ? (invertIcons ? 0 : 1) : (invertIcons ? 1 : 0));
                if (switcher.getDisplayedChild() != newChild) {
                    switcher.setDisplayedChild(newChild);
                }
            }

            // Show power value if defined
            if (dev != null) {
                Double curPower = dev.getCurPower();
                // A null power reading hides the field entirely instead of showing an empty value.
                if (curPower != null) {
                    energyValue.setVisibility(VISIBLE);
                    String formattedValue = IHUtils.formatValueWithUnit(curPower, dev.getEnergyUnit());
                    if (energyValue != null) {
                        energyValue.setText(formattedValue);
                    }
                } else { // No current power value, hide the field
                    energyValue.setVisibility(GONE);
                }

                // Runs only when a device is present, as does the unknown-status handling that
                // follows and reads mDevice again.
                this.updateUIElements();

                // Unknown status of the associated device
                handleUnknownStatus(mDevice.isStatusUnknown());
            }

        } catch (Exception e) {
            // Any failure during the sync is logged and swallowed, leaving the views as far as
            // they were updated.
            IHUtils.logError(TAG, "Error while updateWidget", e);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts switch or dimmer devices only when they are actionable, since this widget sends
        // commands to them.
        return ((device instanceof DevSwitch) || (device instanceof DevDimmer)) && ((DevSwitch) device).isActionnable();
    }
}
