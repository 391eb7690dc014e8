/*
 * Dashboard tile for a thermostat that shows the current temperature, the active set point and,
 * for mode-capable devices, the current mode, with plus and minus buttons to step the set point.
 * setupWidget attaches the click handlers, except in demo mode or when the buttons are absent, and
 * then calls updateWidget. updateWidget rereads everything from the device and also stores the
 * mode button in a field. enterEditMode uses that field and the looked-up views to make the
 * controls non-clickable before handing over to the base class.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.Unit;

/**
 * Concrete Thermostat dash Widget implementation.
 */

public class WidgetThermostatDash extends AWidgetThermostat {
    /**
     * Log tag for errors caught in updateWidget.
     */
    private final static String TAG = "IH_WidgetThermostatDash";
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_thermostat_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_thermostat_dash_desc;

    /**
     * Set in updateWidget, not in setupWidget, so enterEditMode can disable the mode button only
     * after updateWidget has run at least once.
     */
    private TextView modeButton;
    protected boolean valueToUse = false;

    public WidgetThermostatDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void enterEditMode(View.OnTouchListener dropDownListener) {
        // Disable clicks on mode button while editing
        if (modeButton != null) {
            modeButton.setClickable(false);
            modeButton.setLongClickable(false);
        }
        // Disable clicks on icon and set point buttons while editing
        ImageView iconView = (ImageView) this.findViewById(ViewIds.icon);
        TextView plus = (TextView) this.findViewById(ViewIds.setplus_button);
        TextView minus = (TextView) this.findViewById(ViewIds.setminus_button);

        // Avoid NullPointerExceptions
        if (plus != null && minus != null && iconView != null) {
            plus.setClickable(false);
            plus.setLongClickable(false);

            minus.setClickable(false);
            minus.setLongClickable(false);

            iconView.setClickable(false);
            iconView.setLongClickable(false);
        }
        // Base edit-mode handling runs only after the controls have been disabled.
        super.enterEditMode(dropDownListener);
    }

    @Override
    public void setupWidget(){
        super.setupWidget();
        // Final so the mode-button click handler can capture it.
        final DevThermostat dev = (DevThermostat) mDevice;

        // Local lookup that shadows the modeButton field; the field itself is filled by
        // updateWidget.
        TextView modeButton = (TextView) this.findViewById(ViewIds.mode_button);
        TextView plus = (TextView) this.findViewById(ViewIds.setplus_button);
        TextView minus = (TextView) this.findViewById(ViewIds.setminus_button);
        ImageView iconView = (ImageView) this.findViewById(ViewIds.icon);

        // Only plus and minus are null-checked, so the layout must also supply the icon view, and
        // the mode button when the device is mode-capable, for the calls below to succeed.
        if(!isDemoMode && plus != null && minus != null) {
            // The mode dialog handler is attached only when a device is bound and reports mode
            // capability.
            if (dev != null && dev.isModeCapable())
                modeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackWidgetAction();
                        IHUtils.showThermostatModeDialog(activity, dev);
                    }
                });
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device name and set point index are read at click time; the change runs
                    // only through performAction, so a declined confirmation leaves the set point
                    // unchanged.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // true steps the set point at the current index up; the minus handler
                            // passes false.
                            updateSetPoint(getCurrentSetPointIndex(), true);
                        }

                        @Override
                        public void cancelAction() {}
                    });
                }
            });
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            updateSetPoint(getCurrentSetPointIndex(), false);
                        }

                        @Override
                        public void cancelAction() {}
                    });
                }
            });
            iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A tap on the icon opens the full thermostat dialog; the cast requires the
                    // bound device to be a DevThermostat.
                    new ThermostatDialog(activity, (DevThermostat) mDevice).show();
                    trackWidgetAction();
                }
            });
            iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Forwards the long press to the widget itself and returns true to consume the
                    // event.
                    performLongClick();
                    return(true);
                }
            });
        }
        updateWidget();
    }

    @Override
    public void updateWidget() {
        // Returns before any view lookup when isInEditMode reports true.
        if (isInEditMode())
            return;

        TextView temp = (TextView) this.findViewById(ViewIds.temp_text);
        TextView sp = (TextView) this.findViewById(ViewIds.setpoint_text);
        View modeLayout = this.findViewById(ViewIds.mode_layout);
        View tempLayout = this.findViewById(ViewIds.temp_layout);
        modeButton = (TextView) this.findViewById(ViewIds.mode_button);

        // Demo mode
        if (isDemoMode) {
            // Demo mode shows a fixed temperature text and leaves the set point and mode texts
            // untouched.
            temp.setText("Temp : 12.9°C");
            return;
        }

        // Any exception, such as a bound device that is not a DevThermostat, is only logged, and
        // views updated before it keep their new values.
        try {
            if (mDevice != null) {
                DevThermostat td = (DevThermostat) mDevice;
                Double tval = td.getCurTemp();

                if (tval != null) {
                    // Without a current temperature, the whole temperature block is removed from
                    // layout.
                    tempLayout.setVisibility(View.VISIBLE);
                    temp.setText(String.format("%.1f", tval) + td.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
                } else
                    tempLayout.setVisibility(View.GONE);

                // Uses the set point slot from getCurrentSetPointIndex, the same one the plus and
                // minus buttons change; null shows ??.
                Double spt = td.getSetPoint(getCurrentSetPointIndex());
                if (spt != null)
                    sp.setText(String.format("%.1f", spt) + td.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
                else
                    sp.setText("??");

                // The mode row appears only when the device is mode-capable and currently reports
                // a mode.
                if (td.isModeCapable() && td.getMode() != null) {
                    modeLayout.setVisibility(View.VISIBLE);
                    modeButton.setText("Mode : " + td.getMode().getSmartName(activity));
                } else
                    modeLayout.setVisibility(View.GONE);
                updateUIElements();
                // Unknown-status handling receives the device's own flag.
                handleUnknownStatus(mDevice.isStatusUnknown());
            }
        } catch(Exception e) {
            IHUtils.logError(TAG, "Error updating thermostat dash widget", e);
        }
    }
}
