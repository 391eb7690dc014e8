/*
 * Shows a switch device as a dashboard tile whose ViewSwitcher shows the on/off icon and acts as a
 * pulse trigger, along with a power reading. setupWidget stores the switcher in vsSwitch,
 * refreshes through updateWidget, and outside demo mode attaches a click listener and a long-click
 * listener. A tap passes through askConfirmationIfNeeded and sends a pulse to the device without
 * changing the shown child. The icon only follows the device status, combined with invertIcons,
 * when updateWidget runs. A long press marks this tile as the activity's draggedWidget and opens
 * the popup menu.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetSwitchDash6 extends IHDashDeviceWidget implements ICustomizableIcon {

    private static final String TAG = "IH_WidgetSwitchDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_switch_dash_6;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_switch_dash6_desc;

    /**
     * Last status read by updateWidget. A null device or null status counts as off.
     */
    protected boolean valueToUse = false;

    /**
     * Assigned in setupWidget and null before it. enterEditMode checks for null before disabling
     * it.
     */
    private ViewSwitcher vsSwitch;

    public WidgetSwitchDash6(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The icon source is chosen in order: custom image name, then custom URL, then the built-in
     * switch icon. Custom icons are applied for status 0 and status 2.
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

        // The on view takes variant 1 and the off view takes variant 0. Both views must exist or
        // nothing is loaded.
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

        // Only statusId 2 (on) or 0 (off) selects a view. Any other value does nothing.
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
        // Returns 1 when the status is on XOR invertIcons is set. For example, a null status with
        // invertIcons false gives 0.
        DevSwitch sw = (DevSwitch)mDevice;

        if (sw != null) {
            return (((sw.getStatus() != null && sw.getStatus() == true) != invertIcons) ? 1 : 0);
        }

        return 0;
    }

    @Override
    public void enterEditMode(OnTouchListener wrapperListener) {
        // Disabling clicks and long clicks here stops edit-mode touches from sending a pulse or
        // opening the tile's popup.
        if (vsSwitch != null) {
            vsSwitch.setClickable(false);
            vsSwitch.setLongClickable(false);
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

        // Configure switch behavior
        vsSwitch = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);

        updateWidget();

        // Demo mode attaches no listeners, so the demo tile cannot send pulses.
        if (!isDemoMode)
        {
            if (vsSwitch != null)
            {
                vsSwitch.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ImageView switchOn = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_off);

                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                        {
                            @Override
                            public void cancelAction()
                            {
                            }

                            @Override
                            public void performAction()
                            {
                                // Only a bound DevSwitch is pulsed. The shown child is not changed
                                // here, so the icon changes only when a later updateWidget sees a
                                // new status.
                                if (mDevice != null && (mDevice instanceof DevSwitch))
                                {
                                    ((DevSwitch) mDevice).sendPulseToBox();

                                    // After sending the pulse, the action waits 100 ms before
                                    // returning.
                                    IHUtils.sleepMillis(100);
                                }
                            }
                        });
                    }
                });
                vsSwitch.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v)
                    {
                        ((DashboardActivity)activity).draggedWidget = WidgetSwitchDash6.this;
                        showPopupMenu();
                        return true;
                    }
                });
            }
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

                if(ds != null && ds.getStatus()!=null && ds.getStatus()==true){
                    valueToUse=true;
                } else {
                    valueToUse=false;
                }

                if (iconSwitcher != null) {
                    // For example, status on with invertIcons false shows child 1, and status off
                    // shows child 0. The switch only changes when the computed child differs from
                    // the current one.
                    int idxToDisplay = (valueToUse ? (invertIcons ? 0 : 1) : (invertIcons ? 1 : 0));

                    if (iconSwitcher.getDisplayedChild() != idxToDisplay) {
                        iconSwitcher.setDisplayedChild(idxToDisplay);
                    }
                }

                if (ds != null) {
                    Double power = ds.getCurPower();

                    @SuppressWarnings("UnusedAssignment") String energy = null;
                    // A null power reading hides the energy text. Otherwise it shows the formatted
                    // value with the device's energy unit.
                    if (power != null) {
                        tvEnergyVal.setVisibility(VISIBLE);
                        energy = IHUtils.formatValueWithUnit(power, ds.getEnergyUnit());

                        if (tvEnergyVal != null) tvEnergyVal.setText(energy);
                    }
                    else {
                        tvEnergyVal.setVisibility(GONE);
                    }

                    // These calls run only with a bound device, and the unknown-status flag is
                    // passed on to the base class.
                    updateUIElements();
                    handleUnknownStatus(mDevice.isStatusUnknown());

                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so a failing refresh never propagates to
                // the caller.
                IHUtils.logError(TAG, "Error while updateWidget", e);
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice iHDevice) {
        // Accepts switch or dimmer devices, and only when isActionnable reports true.
        return (((iHDevice instanceof DevSwitch) || (iHDevice instanceof DevDimmer)) && ((DevSwitch) iHDevice).isActionnable());
    }

}
