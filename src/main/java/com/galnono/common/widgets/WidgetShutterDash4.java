/*
 * Dashboard widget that shows a shutter device as one of three position images and offers open and
 * close buttons. setupWidget wires the buttons. After an optional confirmation, they send position
 * 100 or 0 to the DevShutter and show a toast. updateWidget reads the device position to pick the
 * displayed image and to bold the button for the current direction. Icons come from a theme icon
 * index or from a custom name or URL, with image slot 0 for closed, 1 for opened and 2 for dimmed.
 * For devices on a ZiBase connector, the configuration menu adds an invert toggle. The toggle is
 * saved in the default SharedPreferences under the device unique id plus "_INVERT" and is also
 * applied to the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

/**
 * Blind widget implementation.
 */
public class WidgetShutterDash4 extends IHDashDeviceWidget implements ICustomizableIcon {
    /**
     * Layout resource and description string for this widget type, declared static so they can be
     * read without creating an instance.
     */
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_shutter_dash_4;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_shutter_dash_4_desc;

    /**
     * Constructor.
     */
    public WidgetShutterDash4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ============================================================================================
    // Widget setup and configuration
    // ============================================================================================

    @Override
    public void changeIconDefault() {
        // A custom icon name takes priority over a custom URL, and the theme's DEV_CURTAIN dash
        // index is used only when neither is set. Custom icons put the same image into all three
        // position slots.
        if (customDefaultIconImage() != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(iconUri, 0);
            changeIcons(iconUri, 1);
            changeIcons(iconUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 1);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_CURTAIN.dash);
        }
    }

    @Override
    public void changeIcons(int iconIdx) {
        // Returns early when the base class reports that this index is already applied, so
        // repeated calls don't reload the images.
        if (iconUnChanged(iconIdx)) {
            return;
        }
        // Only the closed view is null-checked. The dimmed and opened views are expected to exist
        // whenever the closed one does.
        ImageView d = (ImageView) findViewById(R.ViewIds.shutter_position_closed);
        if(d != null) {
            // The second argument of dashIcon selects the variant: 0 closed, 2 dimmed, 1 opened.
            // This matches the slot numbers used by the Uri overload.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 0)).noFade().into(d);

            d = (ImageView) findViewById(R.ViewIds.shutter_position_dimmed);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 2)).noFade().into(d);

            d = (ImageView) findViewById(R.ViewIds.shutter_position_opened);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 1)).noFade().into(d);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconType) {
        if (iconUnChanged(iconUri, iconType)) {
            return;
        }
        ImageView d = null;
        // iconType 0, 1 and 2 map to the closed, opened and dimmed views. Any other type, or a
        // null Uri, leaves the current images as they are.
        if(iconType == 2) {
            d = (ImageView) findViewById(R.ViewIds.shutter_position_dimmed);
        } else if(iconType == 0) {
            d = (ImageView) findViewById(R.ViewIds.shutter_position_closed);
        } else if(iconType == 1) {
            d = (ImageView) findViewById(R.ViewIds.shutter_position_opened);
        }
        if(d != null && iconUri != null) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(d);
        }
    }

    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        // Disable button actions
        TextView up = (TextView) findViewById(R.ViewIds.sw_on);
        TextView down = (TextView) findViewById(R.ViewIds.sw_off);
        if(up != null) {
            up.setClickable(false);
            up.setLongClickable(false);
        }
        if(down != null) {
            down.setClickable(false);
            down.setLongClickable(false);
        }
        // Both buttons lose click and long-click handling before the base class enters edit mode,
        // so touches on them reach the edit touch listener instead of moving the shutter.
        super.enterEditMode(touchListener);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        // If the connector supports it, add Checkable to invert blind direction
        if (mDevice != null && mDevice.getConnector() instanceof IHConn_ZiBase && validateDevice(mDevice)) {
            // The invert toggle is added only when the device uses a ZiBase connector and passes
            // validateDevice as a DevShutter. It is appended to the list the base class returns.
            items.add(new CheckableItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.StringIds.menu_shutterinvert);
                }

                @Override
                public boolean isChecked(Context context, View view) {
                    // Reports unchecked for any device that is not a DevShutter.
                    if (mDevice instanceof DevShutter) {
                        return ((DevShutter) mDevice).isInverted();
                    }
                    return false;
                }

                @Override
                public boolean onClick(IHDevActivity caller, View view) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
                    // The new state is the opposite of what the device currently reports. For
                    // example, a device that is not inverted becomes inverted.
                    boolean invert = !isChecked(caller, view);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The key is the device unique id followed by "_INVERT", so an id "abc" is
                    // stored as "abc_INVERT". commit writes synchronously before the device itself
                    // is updated.
                    editor.putBoolean(mDevice.getUniqueId() + "_INVERT", invert);
                    editor.commit();
                    ((DevShutter) mDevice).setInverted(invert);

                    return true;
                }
            });
        }
        return items;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // In demo mode, or with no device bound, the buttons get no listeners and do nothing.
        if (isDemoMode || mDevice == null) {
            return;
        }
        // The cast relies on mDevice being a DevShutter and throws ClassCastException for any
        // other device type.
        final DevShutter dev = (DevShutter) mDevice;

		/* Set up buttons. */
        TextView swUp = (TextView) findViewById(R.ViewIds.sw_on);
        swUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text is built from the device name. Only performAction records
                // the action, sends position 100 (fully open) and shows the opening toast.
                // Cancelling does nothing.
                askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                    public void performAction() {
                        trackWidgetAction();
                        dev.setPositionFromUI(100);
                        Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_shutter_opening, dev.getName()), Toast.LENGTH_SHORT).show();
                    }

                    public void cancelAction() {
                    }
                });
            }
        });
        TextView swDown = (TextView) findViewById(R.ViewIds.sw_off);
        swDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                    @Override
                    public void performAction() {
                        trackWidgetAction();
                        // Position 0 is fully closed, the opposite end from the up button's 100.
                        dev.setPositionFromUI(0);
                        Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_shutter_closing, dev.getName()), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void cancelAction() {

                    }
                });
            }
        });
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        // The try block catches any exception from the cast or from missing button views and
        // prints it, so updateUIElements below still runs.
        try {
            DevShutter device = (DevShutter) mDevice;
            // With no device, the position stays null and the middle image is shown.
            Integer position = device != null ? device.getPosition() : null;

            // Update icon display
            final IHViewFlipper iconSwitcher = (IHViewFlipper) findViewById(R.ViewIds.iconswitchershutter);
            if (iconSwitcher != null) {
                // Position 0 shows child 0, or child 2 when invertIcons is set. Position 100 shows
                // the reverse. Any other value, including null, shows child 1. For example, 100
                // without inversion shows child 2.
                if (position != null && position == 0) {
                    iconSwitcher.setDisplayedChild(invertIcons ? 2 : 0);
                } else if (position != null && position == 100) {
                    iconSwitcher.setDisplayedChild(invertIcons ? 0 : 2);
                } else {
                    iconSwitcher.setDisplayedChild(1);
                }
            }

            // Update buttons
            if (position != null) {
                Button up = (Button) findViewById(R.ViewIds.sw_on);
                Button down = (Button) findViewById(R.ViewIds.sw_off);

                // Any position above 0 bolds the up button and leaves down normal, while exactly 0
                // bolds the down button. For example, 40 bolds up.
                up.setTypeface(null, (position > 0 ? Typeface.BOLD : Typeface.NORMAL));
                down.setTypeface(null, (position > 0 ? Typeface.NORMAL : Typeface.BOLD));
            }

            // Flags unknown status when no device is bound or the device reports its status as
            // unknown.
            handleUnknownStatus(mDevice == null || mDevice.isStatusUnknown());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only DevShutter instances are accepted, and this check also gates the invert menu item.
        return device instanceof DevShutter;
    }
}
