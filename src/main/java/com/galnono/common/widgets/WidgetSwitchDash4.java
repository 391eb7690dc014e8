/*
 * Shows a switch device as a dashboard tile with an on/off icon pair in a ViewSwitcher, a power
 * reading, and a pulse button. setupWidget runs the base setup, then updateWidget, and only after
 * that wires the button, so the tile shows current state before it can be tapped. A tap goes
 * through askConfirmationIfNeeded and then sends a pulse to the device. Icons come from a custom
 * image name, a custom URL or the current icon set's switch icon, in that order. updateWidget and
 * curIconIdx pick the shown child the same way: the device status combined with invertIcons.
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

public class WidgetSwitchDash4 extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_switch_dash_4;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_switch_dash4_desc;
    private final String TAG = "IH_WidgetSwitchDash4";

    /**
     * Last status read by updateWidget. A null device or null status counts as off.
     */
    protected boolean valueToUse = false;

    public WidgetSwitchDash4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The fallback order is a custom image name, then a custom URL, then the built-in switch icon.
     * Custom icons are loaded once for status 0 (off view) and once for status 2 (on view).
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(iconUri, 0);
            changeIcons(iconUri, 2);
        }
        else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        }
        else {
            changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
        }
    }

    @Override
    public void changeIcons(int newIconResource) {
        // Optimization - don't reload bitmaps if icon has not changed.
        if(iconUnChanged(newIconResource)) return;

        // The on view gets variant 1 of the dash icon and the off view gets variant 0. If either
        // view is missing from the layout, neither view is loaded.
        ImageView onIcon = (ImageView)this.findViewById(ResourceIds.ViewIds.sw_value_on);
        ImageView offIcon = (ImageView)this.findViewById(ResourceIds.ViewIds.sw_value_off);

        if (onIcon == null || offIcon == null) return;

        mIHm.getDashIconsPicassoDownloader()
                .load(IHMain.dashIcon(newIconResource, 1))
                .noFade()
                .into(onIcon);

        mIHm.getDashIconsPicassoDownloader()
                .load(IHMain.dashIcon(newIconResource, 0))
                .noFade()
                .into(offIcon);
    }

    @Override
    public void changeIcons(Uri newIconUri, int statusId) {
        // Optimization - don't reload bitmaps if icon has not changed.
        if(iconUnChanged(newIconUri, statusId)) return;

        // Only status 2 (on) and status 0 (off) map to a view. Any other statusId leaves useIcon
        // null, so nothing is loaded.
        ImageView useIcon = null;
        if (statusId == 2) {
            useIcon = (ImageView)this.findViewById(ResourceIds.ViewIds.sw_value_on);
        }
        else if (statusId == 0) {
            useIcon = (ImageView)this.findViewById(ResourceIds.ViewIds.sw_value_off);
        }

        if (useIcon != null) {
            mIHm.getDashIconsPicassoDownloader().load(newIconUri).noFade().into(useIcon);
        }
    }

    @Override
    protected int curIconIdx() {
        // The result is 1 when the status is on XOR invertIcons is set. For example, status true
        // with invertIcons true gives 0, and a null status with invertIcons true gives 1.
        DevSwitch sw = (DevSwitch)mDevice;

        if (sw != null) {
            return (((sw.getStatus() != null && sw.getStatus() == true) != invertIcons) ? 1 : 0);
        }

        return 0;
    }

    @Override
    public void enterEditMode(OnTouchListener wrapperListener) {
        // Making the pulse button non-clickable keeps taps in edit mode from firing the pulse
        // confirmation. The base class then installs the edit-mode touch handling.
        Button pulseButton = (Button)findViewById(ResourceIds.ViewIds.sw_pulse);
        if (pulseButton != null) {
            pulseButton.setClickable(false);
            pulseButton.setLongClickable(false);
        }
        super.enterEditMode(wrapperListener);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        Button pulseButton = (Button)findViewById(ResourceIds.ViewIds.sw_pulse);

        updateWidget();

        // Demo mode gets no listener, so its tile never sends pulses. ds is captured here, so the
        // listener pulses the device that was bound when setup ran.
        if (!isDemoMode && pulseButton != null) {
            final DevSwitch ds = (DevSwitch)mDevice;
            pulseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void cancelAction() {
                        }

                        @Override
                        public void performAction() {
                            // The pulse is sent first, then a short toast names the device.
                            ds.sendPulseToBox();
                            Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_pulse,ds.getName()), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        TextView tvEnergyVal = (TextView)findViewById(ResourceIds.ViewIds.energy_val);

        ViewSwitcher iconSwitcher = (ViewSwitcher)findViewById(ResourceIds.ViewIds.iconswitcher);

        if (isDemoMode) {
            tvEnergyVal.setText("123 W");
        }
        else {
            try {
                DevSwitch ds = (DevSwitch) this.mDevice;

                if (ds != null && ds.getStatus() != null && ds.getStatus() == true) {
                    valueToUse = true;
                } else {
                    valueToUse = false;
                }

                if (iconSwitcher != null) {
                    // This uses the same mapping as curIconIdx. For example, status on with
                    // invertIcons false shows child 1, and status on with invertIcons true shows
                    // child 0. The child is only set when it differs from the one on screen.
                    int idxToDisplay = (valueToUse ? (invertIcons ? 0 : 1) : (invertIcons ? 1 : 0));

                    if (iconSwitcher.getDisplayedChild() != idxToDisplay) {
                        iconSwitcher.setDisplayedChild(idxToDisplay);
                    }
                }

                if (ds != null) {
                    Double power = ds.getCurPower();

                    @SuppressWarnings("UnusedAssignment") String energy = null;
                    // A null power reading hides the energy text entirely rather than showing a
                    // blank value. Otherwise the value is formatted with the device's energy unit.
                    if (power != null) {
                        tvEnergyVal.setVisibility(VISIBLE);
                        energy = IHUtils.formatValueWithUnit(power, ds.getEnergyUnit());

                        if (tvEnergyVal != null) tvEnergyVal.setText(energy);
                    }
                    else {
                        tvEnergyVal.setVisibility(GONE);
                    }

                    // These calls only run when a device is bound, and the unknown-status flag is
                    // passed on for the base class to render.
                    updateUIElements();
                    handleUnknownStatus(mDevice.isStatusUnknown());
                }
            } catch (Exception e) {
                // Any exception during the refresh is logged and swallowed. The tile may then be
                // left partly updated.
                IHUtils.logError(TAG, "Error while updateWidget", e);
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice iHDevice) {
        // Accepts switch or dimmer devices, and only when isActionnable reports true on the
        // device.
        return (((iHDevice instanceof DevSwitch) || (iHDevice instanceof DevDimmer)) && ((DevSwitch) iHDevice).isActionnable());
    }

}
