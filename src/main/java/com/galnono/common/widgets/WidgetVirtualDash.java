/*
 * Dashboard widget for a Virtual device; a tap, after confirmation if needed, opens a
 * VirtualDeviceDialog for that device. setupWidget installs the tap handler on the whole widget,
 * but only outside demo mode and only when the layout contains the Virtualbutton view. In demo
 * mode, onAttachedToWindow disables that button instead. Icons follow the same order as the other
 * dash widgets: custom image, then custom URL, then the theme default. updateWidget just refreshes
 * the shared UI elements.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;

public class WidgetVirtualDash extends IHDashDeviceWidget implements ICustomizableIcon {

    /**
     * Log tag for the warning written when the popup fails to show.
     */
    private static final String TAG = "IH_WidgetVirtualDash";

    /**
     * Layout resource.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_virtual_dash;

    /**
     * Description text resource.
     */
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_virtual_dash;

    /**
     * Attached flag.
     */
    private boolean mAttached = false;

    public WidgetVirtualDash(Context ctx) {
        this(ctx, null);
    }

    public WidgetVirtualDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void changeIconDefault() {
        // Custom image first, then custom URL, then the theme's Virtual dash icon, with custom
        // icons always at index 0.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VIRTUAL.dash);
        }
    }

    @Override
    public void changeIcons(int iconId) {
        // Skips reloading when iconUnChanged reports that the requested icon is already shown.
        if (iconUnChanged(iconId)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconIndex) {
        if (iconUnChanged(iconUri, iconIndex)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // Only index 0 updates the image; other indexes leave it as it is.
        if ((icon != null) && (iconIndex == 0)) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(icon);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // mAttached limits this block to once per attachment if the callback repeats.
        // onDetachedFromWindow clears it, so the next attach runs the block again.
        if (!mAttached) {
            mAttached = true;
            // In demo mode, disable the button.
            if (isDemoMode()) {
                // The cast assumes the layout has Virtualbutton. Turning off both clickable and
                // enabled keeps demo taps from reaching it.
                TextView virtbutton =(TextView) findViewById(ResourceIds.ViewIds.Virtualbutton);
                virtbutton.setClickable(false);
                virtbutton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAttached) {
            mAttached = false;
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        updateWidget();

        // Handle click on the widget when the Virtual button exists
        TextView virtbutton = (TextView) findViewById(ResourceIds.ViewIds.Virtualbutton);
        // The listener is set on the widget itself, not on the button, so a tap anywhere on the
        // widget starts the flow.
        if (!isDemoMode() && (virtbutton != null)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mDevice != null) {
                        // The confirmation text is the device name plus " - Popup"; cancelling
                        // does nothing.
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName() + " - Popup"), new IDashAction() {
                            @Override
                            public void cancelAction() {
                            }

                            @Override
                            public void performAction() {
                                // mDevice is checked again because the action runs after any
                                // confirmation, not at click time.
                                if (mDevice != null) {
                                    // The action is recorded before the dialog is shown, so it is
                                    // counted even if showing fails.
                                    trackWidgetAction();

                                    VirtualDeviceDialog theDial =
                                            new VirtualDeviceDialog(mDevice.getConnector().getIHMain().getCurrentIHDevActivity(),
                                                    (DevVirtual) mDevice);
                                    try {
                                        theDial.show();
                                    } catch (Exception ex) {
                                        // A failed show is logged as a warning under TAG rather
                                        // than rethrown.
                                        IHUtils.logWarnWithError(TAG, "Error showing popup", ex);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Accepts only DevVirtual devices; null is rejected.
        return (dev instanceof DevVirtual);
    }

}
