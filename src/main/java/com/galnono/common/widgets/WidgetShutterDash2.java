/*
 * Dashboard widget for a shutter device with open, close and optional stop buttons but no position
 * slider. setupWidget attaches confirmation-guarded click listeners that send position 100,
 * position 0 or a stop to the DevShutter. updateWidget shows the closed, intermediate or opened
 * icon in a view flipper based on the device position. The configuration menu adds an invert
 * toggle for ZiBase-connected shutters, stored in the default shared preferences under the device
 * id plus "_INVERT" and mirrored on the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

public class WidgetShutterDash2 extends IHDashDeviceWidget implements ICustomizableIcon {

    /**
     * Public static and not final, so these resource ids can be reassigned from outside the class.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_shutter_dash_2;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_shutter_dash_2_desc;

    public WidgetShutterDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Icon source priority: a custom image name, then a custom URL, then the theme's shutter dash
     * key. Slots 0, 1 and 2 are closed, opened and dimmed, and each receives the same custom
     * image.
     */
    @Override
    public void changeIconDefault() {
        if (this.customDefaultIconImage() != null) {
            Uri imageUri = IHUtils.iconUriForName(this.getContext(), this.customDefaultIconImage());
            this.changeIcons(imageUri, 0);
            this.changeIcons(imageUri, 1);
            this.changeIcons(imageUri, 2);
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
        // Skips the reload when the base class reports this key as already applied.
        if (this.iconUnChanged(iconKey)) {
            return;
        }

        // Update shutter icons.
        ImageView ivShutter = (ImageView)findViewById(ResourceIds.ViewIds.shutter_position_closed);

        // These loads omit noFade, so theme icons fade in while custom URIs set through
        // changeIcons(Uri, int) appear at once. The dimmed and opened views are not null-checked,
        // so they must exist whenever the closed one does.
        if (ivShutter != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconKey, 0)).into(ivShutter);

            ImageView ivShutter2 = (ImageView)findViewById(ResourceIds.ViewIds.shutter_position_dimmed);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconKey, 2)).into(ivShutter2);

            ImageView ivShutter3 = (ImageView)findViewById(ResourceIds.ViewIds.shutter_position_opened);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconKey, 1)).into(ivShutter3);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int level) {
        if (this.iconUnChanged(iconUri, level)) {
            return;
        }

        ImageView imageView = null;

        // Slot codes are 0 closed, 1 opened and 2 dimmed. Other levels, or a null URI, load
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

    /**
     * Disables the three buttons before the base class takes over touches for editing. This layout
     * has no seek bar to disable.
     */
    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        TextView sw_on = (TextView)findViewById(ResourceIds.ViewIds.sw_on);
        TextView sw_off = (TextView)findViewById(ResourceIds.ViewIds.sw_off);
        TextView sw_stop = (TextView)findViewById(ResourceIds.ViewIds.sw_stop);

        if (sw_on != null) {
            sw_on.setClickable(false);
            sw_on.setLongClickable(false);
        }
        if (sw_off != null) {
            sw_off.setClickable(false);
            sw_off.setLongClickable(false);
        }
        if (sw_stop != null) {
            sw_stop.setClickable(false);
            sw_stop.setLongClickable(false);
        }

        super.enterEditMode(touchListener);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> menuItems = super.getConfigurationMenuItems();

        // Besides requiring a ZiBase connector, validateDevice limits the item to DevShutter
        // devices, which the cast in onClick relies on.
        if ((mDevice != null) && (mDevice.getConnector() instanceof IHConn_ZiBase) && this.validateDevice(mDevice)) {
            menuItems.add(new CheckableItem() {
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_shutterinvert);
                }

                public boolean isChecked(Context context, View view) {
                    if (mDevice instanceof DevShutter) {
                        return ((DevShutter) mDevice).isInverted();
                    } else return false;
                }

                // Toggles the stored invert flag with a synchronous commit, then applies it to the
                // live device. For example, id "12" writes "12_INVERT".
                public boolean onClick(IHDevActivity activity, View view) {
                    SharedPreferences shutterPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    boolean newValue = !isChecked(activity, view);

                    SharedPreferences.Editor editor = shutterPrefs.edit();
                    editor.putBoolean(mDevice.getUniqueId() + "_INVERT", newValue);
                    editor.commit();

                    ((DevShutter) mDevice).setInverted(newValue);

                    return true;
                }
            });
        }

        return menuItems;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevShutter);
    }


    /**
     * After the base setup, attaches listeners unless in demo mode or without a device. Unlike the
     * slider variant, there is no type check before the cast below.
     */
    @Override
    public void setupWidget() {
        super.setupWidget();

        if ((this.isDemoMode) || (this.mDevice == null)) {
            return;
        }

        final DevShutter dev = (DevShutter)mDevice;

        // sw_on and sw_off are used without null checks, so the layout must contain them.
        TextView sw_on = (TextView)findViewById(ResourceIds.ViewIds.sw_on);
        sw_on.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click asks for confirmation if needed. Only performAction sends the
                // command, while cancelAction leaves the shutter untouched.
                askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                    @Override
                    public void performAction() {
                        trackWidgetAction();
                        // Position 100 means fully open, matching the opened icon in updateWidget.
                        dev.setPositionFromUI(100);
                        Toast.makeText(
                                getContext(),
                                getContext().getString(ResourceIds.StringIds.toast_shutter_opening, dev.getName()),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    @Override
                    public void cancelAction() {
                        // NOOP
                    }
                });
            }
        });

        TextView sw_off = (TextView)findViewById(ResourceIds.ViewIds.sw_off);
        sw_off.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                    @Override
                    public void performAction() {
                        trackWidgetAction();
                        // Position 0 means fully closed.
                        dev.setPositionFromUI(0);
                        Toast.makeText(
                                getContext(),
                                getContext().getString(ResourceIds.StringIds.toast_shutter_closing, dev.getName()),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    @Override
                    public void cancelAction() {
                        // NOOP
                    }
                });
            }
        });

        // If the shutter is "stop-capable", enable stop button.
        if (dev.isStopCapable()) {
            // The stop row is made visible only for stop-capable shutters. Otherwise it keeps its
            // layout-declared visibility.
            View sw_stop_line = findViewById(ResourceIds.ViewIds.sw_stop_line);
            TextView sw_stop = (TextView)findViewById(ResourceIds.ViewIds.sw_stop);

            sw_stop_line.setVisibility(View.VISIBLE);
            sw_stop.setVisibility(View.VISIBLE);

            sw_stop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            dev.doStopFromUI();
                            Toast.makeText(
                                    getContext(),
                                    getContext().getString(ResourceIds.StringIds.toast_shutter_stopping, dev.getName()),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        @Override
                        public void cancelAction() {
                            // NOOP
                        }
                    });
                }
            });
        }
    }

    /**
     * Chooses the flipper icon from the device position, updates the unknown-status state, then
     * runs the base class UI refresh.
     */
    @Override
    public void updateWidget() {
        super.updateWidget();

        // Update icon depending on level.
        try {
            DevShutter dev = (DevShutter)mDevice;
            Integer level = null;

            if (dev != null) {
                level = dev.getPosition();
            }

            IHViewFlipper iconFlipper = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitchershutter);

            if (iconFlipper != null) {
                // Depending on position, display the closed or opened image
                if (level != null && level == 0) {
                    // Example: position 0 shows child 0, or child 2 if invertIcons is set.
                    // Position 100 shows child 2, or child 0 if inverted. Any other value,
                    // including null, shows child 1.
                    iconFlipper.setDisplayedChild(this.invertIcons ? 2 : 0);
                }
                else if (level != null && level == 100) {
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
        catch (Exception e) {
            // Errors in the icon section are only printed, and updateUIElements still runs
            // afterwards.
            e.printStackTrace();
        }

        this.updateUIElements();
    }
}
