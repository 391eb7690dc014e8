/*
 * Shows a switch device on the dashboard as a status icon with an optional power reading, without
 * taking taps or sending commands. setupWidget only calls updateWidget. updateWidget reads the
 * device status into valueToUse, shows the on or off icon with invertIcons applied, and shows or
 * hides the power text. The icon methods load on/off images into two fixed image views.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.ViewIds;

public class WidgetSwitchDash3 extends IHDashDeviceWidget implements ICustomizableIcon {
    @SuppressWarnings("unused")
	private static final String TAG = "IH_WidgetSwitchDash3";

    /**
     * Status last read by updateWidget; when there is no device or the status is null, it counts
     * as off.
     */
    protected boolean valueToUse = false;

    //Inflate
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_switch_dash_3;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_switch_dash3_desc;

    /**
     * Constructors
     */
    public WidgetSwitchDash3(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Default icon change
     */
    @Override
    public void changeIconDefault() {
        // A named custom icon comes first, then a custom URL, then the theme default; one Uri is
        // used for both index 0 (off) and index 2 (on).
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
        // Nothing is reloaded when the base class reports that the icon is unchanged.
        if (iconUnChanged(iconId)) {
            return;
        }
        ImageView iconOn, iconOff;

        iconOn = ((ImageView) findViewById(ViewIds.sw_value_on));
        iconOff = ((ImageView) findViewById(ViewIds.sw_value_off));
        if (iconOn != null && iconOff != null) {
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
        // Only index 2 (on) and index 0 (off) pick a view; any other index does nothing.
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
            // Returns 1 when the on-state differs from invertIcons; e.g. a null status with
            // invertIcons true gives 1.
            return ((dev.getStatus() != null && dev.getStatus()) != invertIcons ? 1 : 0);
        }
        return 0;
    }

    /**
     * Reports that this widget performs no action, matching the lack of any click handling.
     */
    public boolean isActionWidget() {return false; }

    /**
     * Initialize param widget depending on its associated device information
     */
    public void setupWidget() {
        super.setupWidget();

        updateWidget();
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        TextView energyValue = (TextView) findViewById(ViewIds.energy_val);
        ViewSwitcher switcher = (ViewSwitcher) findViewById(ViewIds.iconswitcher);

        // Demo mode shows a fixed sample reading and stops there.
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
                // Uses the same mapping as curIconIdx, so the child shown matches that index: on
                // and not inverted gives 1, off and not inverted gives 0.
                int newChild = (valueToUse ? (invertIcons ? 0 : 1) : (invertIcons ? 1 : 0));
                if (switcher.getDisplayedChild() != newChild) {
                    switcher.setDisplayedChild(newChild);
                }
            }

            // Show power value if defined
            if (dev != null) {
                Double curPower = dev.getCurPower();
                // A null reading hides the field instead of leaving it empty.
                if (curPower != null) {
                    energyValue.setVisibility(VISIBLE);
                    String formattedValue = IHUtils.formatValueWithUnit(curPower, dev.getEnergyUnit());
                    if (energyValue != null) {
                        energyValue.setText(formattedValue);
                    }
                } else { // No current power value, hide the field
                    energyValue.setVisibility(GONE);
                }

                this.updateUIElements();

                // Unknown status of the associated device
                handleUnknownStatus(mDevice.isStatusUnknown());
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so no exception leaves this method.
            IHUtils.logError(TAG, "Error while updateWidget", e);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts any switch or dimmer, actionable or not, since this widget sends nothing to the
        // device.
        return (device instanceof DevSwitch) || (device instanceof DevDimmer);
    }
}
