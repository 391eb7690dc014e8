/*
 * Dashboard tile for a lock device that shows its state through a two-child ViewSwitcher and an
 * optional icon switcher. setupWidget caches the switcher and syncs it once through updateWidget.
 * Outside demo mode it also binds a tap that asks for confirmation, then flips the switcher and
 * sends the new state to the DevLock. updateWidget realigns both switchers with the device's
 * reported status, so a later call corrects a flip the device did not follow. Custom icons go into
 * the sw_value_on and sw_value_off images.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.IHDevice;

public class WidgetLockDash extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_lock_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_lock_dash_desc;

    /**
     * Holds true when the device last reported locked. A null status counts as false.
     */
    protected boolean valueToUse = false;
    /**
     * Assigned in setupWidget before updateWidget, which reads it.
     */
    private ViewSwitcher vsSwitch;

    public WidgetLockDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void changeIconDefault() {
        // A custom image name wins over a custom URL, and both win over the theme's lock icon.
        // Custom sources are loaded for both state 0 and state 2.
        if (customDefaultIconImage() != null) {
            Uri customUri = AppLog.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(customUri, 0);
            changeIcons(customUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_LOCK.dash);
        }
    }

    @Override
    public void changeIcons(int iconIdx) {
        if (iconUnChanged(iconIdx)) return;

        ImageView imv_on = (ImageView) findViewById(R.ViewIds.sw_value_on);
        ImageView imv_off = (ImageView) findViewById(R.ViewIds.sw_value_off);
        if (imv_on != null && imv_off != null) {
            // State 1 of the icon set goes to the on image and state 0 to the off image.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 1)).noFade().into(imv_on);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 0)).noFade().into(imv_off);
        }
    }

    @Override
    public void changeIcons(Uri imageUri, int status) {
        if (iconUnChanged(imageUri, status)) return;

        ImageView imv_icon = null;
        // Status 2 maps to the on image and status 0 to the off image. Any other value loads
        // nothing.
        if (status == 2) {
            imv_icon = (ImageView) findViewById(R.ViewIds.sw_value_on);
        } else if (status == 0){
            imv_icon = (ImageView) findViewById(R.ViewIds.sw_value_off);
        }
        if (imv_icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(imv_icon);
        }
    }

    @Override
    public void enterEditMode(OnTouchListener oTouchLst) {
        // Looked up fresh here instead of using the field, then made non-clickable before the base
        // class enters edit mode.
        ViewSwitcher vsSwitch = (ViewSwitcher)findViewById(R.ViewIds.toggleSwitch);
        if (vsSwitch != null) {
            vsSwitch.setClickable(false);
            vsSwitch.setLongClickable(false);
        }
        super.enterEditMode(oTouchLst);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Bind to the onClick event
        vsSwitch = (ViewSwitcher) findViewById(R.ViewIds.toggleSwitch);
        // Must follow the vsSwitch assignment because updateWidget reads the field. In the other
        // order the sync fails, and its catch only prints the error.
        updateWidget();

        if (!isDemoMode) {
            if (vsSwitch != null) {

                // Both switch animations are shortened to 100 ms.
                vsSwitch.getInAnimation().setDuration(100);
                vsSwitch.getOutAnimation().setDuration(100);

                vsSwitch.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {

                        final ImageView imv_off = (ImageView) findViewById(R.ViewIds.sw_off);
                        final DevLock dev = (DevLock) mDevice;

                        // Ask for confirmation, then toggle the lock state
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {

                            @Override
                            public void performAction() {
                                boolean lockOn;
                                int idx_msg;
                                // The child found under sw_off stands for unlocked. If it is
                                // showing, the tap locks; otherwise it unlocks. The switcher flips
                                // before the device is told, and a later updateWidget moves it
                                // back if the device reports otherwise.
                                if (vsSwitch.getCurrentView() == imv_off) {
                                    vsSwitch.showNext();
                                    lockOn = true;
                                } else {
                                    vsSwitch.showPrevious();
                                    lockOn = false;
                                }

                                dev.setStatusFromUI(lockOn);
                                if (lockOn) {
                                    idx_msg = R.StringIds.toast_locked;
                                } else {
                                    idx_msg = R.StringIds.toast_unlocked;
                                }
                                Toast.makeText(getContext(), getContext().getString(idx_msg, dev.getName()),Toast.LENGTH_SHORT).show();
                                // Runs only after confirmation. cancelAction does nothing, so a
                                // cancelled tap leaves both the switcher and the device untouched.
                                trackWidgetAction();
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

        // The view looked up here is sw_off, the switcher child shown while unlocked.
        ImageView imv_on = (ImageView) findViewById(R.ViewIds.sw_off);
        final ViewSwitcher iconswitcher = (ViewSwitcher)findViewById(R.ViewIds.iconswitcher);

        try {

            DevLock dimDevice = (DevLock)mDevice;

            Boolean status = dimDevice.getStatus();
            // getStatus returns a Boolean, and both null and false give unlocked.
            if (status != null && dimDevice.getStatus()) {
                valueToUse = true;
            } else {
                valueToUse = false;
            }

            // Corresponding ViewSwitcher "next"
            if (vsSwitch.getCurrentView() == imv_on && valueToUse) {
                vsSwitch.showNext();
            } else if (vsSwitch.getCurrentView() != imv_on && !valueToUse) {
                vsSwitch.showPrevious();
            }

            if (iconswitcher != null) {
                // Example: locked with invertIcons false gives child 1. With invertIcons true the
                // same state gives child 0, and unlocked gives the opposite.
                int iconIdx = (valueToUse?(invertIcons?0:1):(invertIcons?1:0));
                if (iconswitcher.getDisplayedChild() != iconIdx) {
                    iconswitcher.setDisplayedChild(iconIdx);
                }
            }

            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        } catch (Exception E){
            E.printStackTrace();
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevLock);
    }

}
