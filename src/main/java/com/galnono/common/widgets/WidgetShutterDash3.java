/*
 * Read-only dashboard widget for a shutter device. It shows the current position as a percentage
 * and selects a closed, intermediate or opened icon in a view flipper. It sends no commands:
 * setupWidget adds nothing beyond the base class, and updateWidget only reflects device state.
 * Icons come from a custom image, a custom URL or the theme key, as in the interactive shutter
 * widgets.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;

public class WidgetShutterDash3 extends IHDashDeviceWidget implements ICustomizableIcon {

    /**
     * Public static and not final, so these resource ids can be reassigned from outside the class.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_shutter_dash_3;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_shutter_dash_3_desc;

    public WidgetShutterDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Priority: custom image name, then custom URL, then the theme key. Each custom source is
     * applied to slots 0 closed, 2 dimmed and 1 opened.
     */
    @Override
    public void changeIconDefault() {
        if (this.customDefaultIconImage() != null) {
            Uri imageUri = IHUtils.iconUriForName(this.getContext(), this.customDefaultIconImage());
            this.changeIcons(imageUri, 0);
            this.changeIcons(imageUri, 2);
            this.changeIcons(imageUri, 1);
        }
        else if (this.customDefaultIconUrl() != null) {
            this.changeIcons(Uri.parse(this.customDefaultIconUrl()), 0);
            this.changeIcons(Uri.parse(this.customDefaultIconUrl()), 1);
            this.changeIcons(Uri.parse(this.customDefaultIconUrl()), 2);
        }
        else {
            changeIcons(mIHm.mCurIcons.DEV_SHUTTER.dash);
        }
    }

    @Override
    public void changeIcons(int iconKey) {
        // Returns early when the base class reports this key as already applied. Only the closed
        // view is null-checked, so the other two must exist alongside it.
        if (this.iconUnChanged(iconKey)) {
            return;
        }

        // Update shutter icons.
        ImageView ivShutter = (ImageView)findViewById(ResourceIds.ViewIds.shutter_position_closed);

        if (ivShutter != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconKey, 0)).noFade().into(ivShutter);

            ImageView ivShutter2 = (ImageView)findViewById(ResourceIds.ViewIds.shutter_position_dimmed);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconKey, 2)).noFade().into(ivShutter2);

            ImageView ivShutter3 = (ImageView)findViewById(ResourceIds.ViewIds.shutter_position_opened);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconKey, 1)).noFade().into(ivShutter3);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int level) {
        if (this.iconUnChanged(iconUri, level)) {
            return;
        }

        ImageView imageView = null;

        // Slot codes are 0 closed, 1 opened and 2 dimmed. An unknown level or a null URI loads
        // nothing.
        if (level == 2) {
            imageView = (ImageView) findViewById(ResourceIds.ViewIds.shutter_position_dimmed);
        }
        else if (level == 0) {
            imageView = (ImageView) findViewById(ResourceIds.ViewIds.shutter_position_closed);
        }
        else if (level == 1) {
            imageView = (ImageView) findViewById(ResourceIds.ViewIds.shutter_position_opened);
        }

        if ((imageView != null) && (iconUri != null)) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(imageView);
        }
    }

    @Override
    public boolean isActionWidget() {
        return false;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevShutter);
    }


    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    /**
     * Writes the position text and icon, then always calls updateUIElements, even if the section
     * below threw.
     */
    @Override
    public void updateWidget() {
        super.updateWidget();

        // Update position value and icon.
        try {
            DevShutter dev = (DevShutter)mDevice;
            Integer dimVal = null;

            if (dev != null) {
                dimVal = dev.getPosition();
            }

            TextView valTV = (TextView)findViewById(ResourceIds.ViewIds.val_dimmer);

            // Nothing is written in demo mode, without a device, or when the layout lacks the
            // value text. Example: position 35 shows "35%", and a null position shows empty text.
            if ((!this.isDemoMode) && (this.mDevice != null) && (valTV != null)) {
                valTV.setText(dimVal != null ? dimVal + "%" : "");

                IHViewFlipper iconFlipper = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitchershutter);

                if (iconFlipper != null) {
                    // Depending on position, display the closed or opened image
                    if (dimVal != null && dimVal == 0) {
                        // Position 0 selects child 0, or child 2 when invertIcons is set. Position
                        // 100 selects child 2, or child 0 when inverted. Anything else selects
                        // child 1.
                        iconFlipper.setDisplayedChild(this.invertIcons ? 2 : 0);
                    }
                    else if (dimVal != null && dimVal == 100) {
                        iconFlipper.setDisplayedChild(this.invertIcons ? 0 : 2);
                    }
                    // Any other case is middle icon.
                    else {
                        iconFlipper.setDisplayedChild(1);
                    }
                }

                // Handle unknown status.
                this.handleUnknownStatus(this.mDevice.isStatusUnknown());
            }
        }
        catch (Exception e) {
            // A failed cast or lookup is printed and does not stop the refresh.
            e.printStackTrace();
        }

        this.updateUIElements();
    }
}
