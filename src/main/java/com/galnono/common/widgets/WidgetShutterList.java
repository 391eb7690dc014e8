/*
 * List-row widget for a shutter device showing its name, a three-state icon, a position text and
 * up, down and optional stop buttons. setupWidget sets the name and runs updateWidget once. It
 * then wires buttons that send position 100, position 0 or a stop command straight to the
 * DevShutter, without confirmation. Icons can come from a theme index, a path loaded with Picasso
 * or a Bitmap, and each is sized to a square cell from computeHeight. Tapping the row opens a
 * ShutterDialog only for devices that can dim, pulse or stop. The ZiBase invert toggle is stored
 * the same way as in the dashboard shutter widget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

/**
 * Shutter widget for list window.
 */
public class WidgetShutterList extends IHWidget {
    public WidgetShutterList(Context context) {
        super(context);
    }

    public WidgetShutterList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onItemClick(IHDevActivity caller) {
        // mDevice must be a DevShutter. Devices with none of the three capabilities get no dialog,
        // and the tap does nothing.
        final DevShutter dev = (DevShutter) mDevice;
        if (dev.isDimCapable() || dev.isPulseCapable() || dev.isStopCapable()) {
            new ShutterDialog(caller, (DevShutter) mDevice).show();
        }
    }

    @Override
    protected int getDefaultIconIdx() {
        // Default list icon index comes from the DEV_SHUTTER entry of the current icon set.
        return mIHm.mCurIcons.DEV_SHUTTER.list;
    }

    // ============================================================================================
    // Widget setup and configuration
    // ============================================================================================

    @Override
    public void changeIcons(int iconIdx) {
        // The computed height is used for both width and height, so each icon is a square cell.
        // requestLayout is called after each edit because changing LayoutParams fields alone does
        // not trigger a relayout.
        int newHeightCell = computeHeight();
        TextView d = (TextView) findViewById(R.ViewIds.shutter_position_closed);
        // Variant 0 is closed, 2 is dimmed and 1 is opened, the same mapping as the dashboard
        // widget.
        d.setBackgroundResource(IHMain.listIcon(iconIdx, 0));
        d.getLayoutParams().height = newHeightCell;
        d.getLayoutParams().width = newHeightCell;
        d.requestLayout();

        d = (TextView) findViewById(R.ViewIds.shutter_position_dimmed);
        d.setBackgroundResource(IHMain.listIcon(iconIdx, 2));
        d.getLayoutParams().height = newHeightCell;
        d.getLayoutParams().width = newHeightCell;
        d.requestLayout();

        d = (TextView) findViewById(R.ViewIds.shutter_position_opened);
        d.setBackgroundResource(IHMain.listIcon(iconIdx, 1));
        d.getLayoutParams().height = newHeightCell;
        d.getLayoutParams().width = newHeightCell;
        d.requestLayout();
    }

    @Override
    public void changeIcons(String iconPath) {
        int newHeightCell = computeHeight();
        BgTextView d = (BgTextView) findViewById(R.ViewIds.shutter_position_closed);
        // In Picasso, resize with a width of 0 scales to the target height and keeps the aspect
        // ratio. The same path is loaded into all three position views.
        Picasso.with(getContext()).load(iconPath).resize(0, newHeightCell).into(d);
        d.getLayoutParams().height = newHeightCell;
        d.getLayoutParams().width = newHeightCell;
        d.requestLayout();

        d = (BgTextView) findViewById(R.ViewIds.shutter_position_dimmed);
        Picasso.with(getContext()).load(iconPath).resize(0, newHeightCell).into(d);
        d.getLayoutParams().height = newHeightCell;
        d.getLayoutParams().width = newHeightCell;
        d.requestLayout();

        d = (BgTextView) findViewById(R.ViewIds.shutter_position_opened);
        Picasso.with(getContext()).load(iconPath).resize(0, newHeightCell).into(d);
        d.getLayoutParams().height = newHeightCell;
        d.getLayoutParams().width = newHeightCell;
        d.requestLayout();
    }

    @Override
    public void changeIcons(Bitmap bmp, int iconType) {
        BitmapDrawable d = new BitmapDrawable(getResources(), bmp);

        TextView icon = null;
        // In this Bitmap overload, type 1 targets the dimmed view and type 2 the opened view. Any
        // other type changes nothing.
        if (iconType == 0) {
            icon = (TextView) findViewById(R.ViewIds.shutter_position_closed);
        } else if (iconType == 1) {
            icon = (TextView) findViewById(R.ViewIds.shutter_position_dimmed);
        } else if (iconType == 2) {
            icon = (TextView) findViewById(R.ViewIds.shutter_position_opened);
        }

        if (icon != null) {
            int newHeightCell = computeHeight();
            // Resizes only when a positive height is computed and differs from the current one.
            // For example, a computed 48 against a current 48 skips the relayout.
            if (newHeightCell > 0 && icon.getLayoutParams().height != newHeightCell) {
                icon.getLayoutParams().height = newHeightCell;
                icon.getLayoutParams().width = newHeightCell;
                icon.requestLayout();
            }
            // The bitmap background is applied whether or not a resize happened.
            icon.setBackgroundDrawable(d);
        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        // If the connector supports it, add Checkable to invert blind direction
        if (mDevice != null && mDevice.getConnector() instanceof IHConn_ZiBase) {
            // Added for any device on a ZiBase connector, with no type check. isChecked and
            // onClick both cast mDevice to DevShutter.
            items.add(new CheckableItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.StringIds.menu_shutterinvert);
                }

                @Override
                public boolean isChecked(Context context, View view) {
                    return ((DevShutter) mDevice).isInverted();
                }

                @Override
                public boolean onClick(IHDevActivity caller, View view) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
                    // Flips the current device state and saves it under unique id plus "_INVERT"
                    // before updating the device, as the dashboard variant does.
                    boolean invert = !isChecked(caller, view);

                    SharedPreferences.Editor editor = sharedPref.edit();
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
    public void setupWidget() {
        ((TextView) findViewById(R.ViewIds.device_name)).setText(mDevice.getName());

        // The initial state is drawn before the listeners are attached. mDevice must already be
        // non-null, since the name line above dereferences it.
        updateWidget();

        // These buttons act immediately, with no confirmation step and no action tracking.
        final Button swUp = (Button) findViewById(R.ViewIds.buttonUp);
        swUp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((DevShutter) mDevice).setPositionFromUI(100);
                Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_shutter_opening, mDevice.getName()), Toast.LENGTH_SHORT).show();
            }
        });

        final Button swDown = (Button) findViewById(R.ViewIds.buttonDown);
        swDown.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((DevShutter) mDevice).setPositionFromUI(0);
                Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_shutter_closing, mDevice.getName()), Toast.LENGTH_SHORT).show();
            }
        });

        // The stop button is made visible and wired only for stop-capable devices. Otherwise it
        // keeps the visibility set by the layout.
        if (((DevShutter) mDevice).isStopCapable()) {
            final Button swStop = (Button) findViewById(R.ViewIds.buttonStop);
            swStop.setVisibility(View.VISIBLE);
            swStop.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((DevShutter) mDevice).doStopFromUI();
                    Toast.makeText(getContext(), getContext().getString(R.StringIds.toast_shutter_stopping, mDevice.getName()), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void updateWidget() {
        DevShutter device = (DevShutter) mDevice;
        // The position may be null, which falls through to the middle image below.
        Integer position = device.getPosition();

        // Update icon display
        final IHViewFlipper iconSwitcher = (IHViewFlipper) findViewById(R.ViewIds.iconswitchershutter);
        if (iconSwitcher != null) {
            // Position 0 shows child 0, or child 2 when hasInvertedIcon is true. Position 100
            // shows the reverse. Anything else, including null, shows child 1.
            if (position != null && position == 0) {
                iconSwitcher.setDisplayedChild(!hasInvertedIcon() ? 0 : 2);
            } else if (position != null && position == 100) {
                iconSwitcher.setDisplayedChild(hasInvertedIcon() ? 0 : 2);
            } else {
                iconSwitcher.setDisplayedChild(1);
            }
        }

        // Update value text for each icon
        String posStr = "";
        // Devices that cannot dim get an empty text. Dim-capable devices show "N/A" without a
        // position, or the value with a percent sign, so 35 becomes "35%". The same text goes into
        // all three views.
        if (device.isDimCapable()) {
            posStr = "N/A";
            if (position != null) {
                posStr = position + "%";
            }
        }
        TextView d = (TextView) findViewById(R.ViewIds.shutter_position_closed);
        d.setText(posStr);
        d = (TextView) findViewById(R.ViewIds.shutter_position_dimmed);
        d.setText(posStr);
        d = (TextView) findViewById(R.ViewIds.shutter_position_opened);
        d.setText(posStr);

        // UI elements are refreshed first, then the unknown-status handling runs with its
        // no-argument form.
        updateUIElements();

        handleUnknownStatus();
    }
}
