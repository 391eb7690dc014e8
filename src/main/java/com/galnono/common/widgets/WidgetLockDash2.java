/*
 * Lock tile with two fixed buttons, where sw_off unlocks and sw_on locks. The shown state comes
 * only from the icon switcher. setupWidget syncs once through updateWidget, then binds each button
 * outside demo mode and only when both exist. Each button sends its fixed state to the DevLock
 * after any confirmation. updateWidget reads the device status, picks the icon switcher child and
 * logs any failure.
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

// Alternate version of the lock widget, with separate lock and unlock buttons and icon replacement.
public class WidgetLockDash2 extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_lock_dash_2;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_lock_dash_desc;

    private static final String TAG = "IH_WidgetLockDash2";

    /**
     * Holds true when the device last reported locked. A null status counts as false.
     */
    protected boolean valueToUse = false;

    public WidgetLockDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void changeIconDefault() {
        // Uses the image name first, then the URL, then the theme's lock icon. Custom sources are
        // loaded for both state 0 and state 2.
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
        // Only statuses 2 and 0 pick an image; other values change nothing.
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
        // Both buttons lose click and long-click handling before the base class enters edit mode.
        // A missing button is skipped.
        View on = findViewById(R.ViewIds.sw_off);
        View off = findViewById(R.ViewIds.sw_on);
        if (on != null) {
            on.setClickable(false);
            on.setLongClickable(false);
        }
        if (off != null) {
            off.setClickable(false);
            off.setLongClickable(false);
        }
        super.enterEditMode(oTouchLst);
    }


    @Override
    public void setupWidget() {
        super.setupWidget();

        // Runs before the demo check, so the tile shows the device state even in demo mode.
        updateWidget();

        View off = findViewById(R.ViewIds.sw_off);
        View on = findViewById(R.ViewIds.sw_on);

        if (! isDemoMode) {
            // If either button is missing, neither gets a listener.
            if (off != null && on != null) {
                off.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This overload gets no confirmation text. Whether a prompt appears is
                        // left to askConfirmationIfNeeded.
                        askConfirmationIfNeeded(new IDashAction() {

                            @Override
                            public void performAction() {
                                // The device is read when the action runs. The view is not changed
                                // here; it follows the device on a later updateWidget.
                                final DevLock dev = (DevLock) mDevice;
                                dev.setStatusFromUI(false);
                                Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_unlocked, dev.getName()),Toast.LENGTH_SHORT).show();
                                trackWidgetAction();
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
                    }
                });
                on.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askConfirmationIfNeeded(new IDashAction() {

                            @Override
                            public void performAction() {
                                final DevLock dev = (DevLock) mDevice;
                                // Same flow as the unlock button, sending true and showing the
                                // locked message.
                                dev.setStatusFromUI(true);
                                Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_locked, dev.getName()),Toast.LENGTH_SHORT).show();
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
        final ViewSwitcher iconswitcher = (ViewSwitcher)findViewById(R.ViewIds.iconswitcher);
        try {

            DevLock dimDevice = (DevLock)mDevice;

            Boolean status = dimDevice.getStatus();
            if (status != null && dimDevice.getStatus()) {
                valueToUse = true;
            } else {
                valueToUse = false;
            }

            if (iconswitcher != null) {
                // Locked gives child 1 and unlocked gives child 0. invertIcons swaps the two, so
                // locked with invertIcons shows child 0.
                int iconIdx = (valueToUse?(invertIcons?0:1):(invertIcons?1:0));
                if (iconswitcher.getDisplayedChild() != iconIdx) {
                    iconswitcher.setDisplayedChild(iconIdx);
                }
            }

            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        } catch(Exception e) {
            // Failures, such as a device that is not a DevLock, are logged, and the rest of the
            // update is skipped.
            AppLog.logError(TAG, "Error trying to update widget", e);
        }
    }


    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevLock);
    }

}
