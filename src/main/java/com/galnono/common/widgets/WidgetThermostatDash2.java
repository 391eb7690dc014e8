/*
 * Compact thermostat dashboard tile that shows only the active set point, with plus and minus
 * buttons to step it and an icon that opens the thermostat dialog. setupWidget attaches those
 * handlers, except in demo mode or when the buttons are missing, and then fills the text through
 * updateWidget. enterEditMode makes the buttons and the icon non-clickable before the base class
 * handles editing. updateWidget rereads the set point from the device on each call.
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

public class WidgetThermostatDash2 extends AWidgetThermostat {
    /**
     * Log tag for errors caught in updateWidget.
     */
    private final static String TAG = "IH_WidgetThermostatDash2";
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_thermostat_dash_2;
    public static int WIDGET_DESCRIPTION = StringIds.widget_thermostat_dash2_desc;

    protected boolean valueToUse = false;

    public WidgetThermostatDash2(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void enterEditMode(View.OnTouchListener dropDownListener) {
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

        TextView plus = (TextView) this.findViewById(ViewIds.setplus_button);
        TextView minus = (TextView) this.findViewById(ViewIds.setminus_button);
        ImageView iconView = (ImageView) this.findViewById(ViewIds.icon);

        // Only plus and minus are null-checked, so the icon view must also be present in the
        // layout for its handlers to be attached.
        if(!isDemoMode && plus != null && minus != null) {
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device name is read at click time, and the change runs only through
                    // performAction, so a declined confirmation leaves the set point unchanged.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // true raises the set point at the current index; the minus handler
                            // passes false.
                            updateSetPoint(getCurrentSetPointIndex(), true);
                        }

                        @Override
                        public void cancelAction() {
                        }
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
                        public void cancelAction() {
                        }
                    });
                }
            });
            iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the full thermostat dialog; the cast requires the bound device to be a
                    // DevThermostat.
                    new ThermostatDialog(activity, (DevThermostat) mDevice).show();
                    trackWidgetAction();
                }
            });
            iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Forwards the long press to the widget itself and consumes the event.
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

        TextView sp = (TextView) this.findViewById(ViewIds.setpoint_text);
        // Demo mode
        if (isDemoMode) {
            // Demo mode shows a fixed sample set point and skips the device.
            sp.setText("23.5°C");
            return;
        }

        // Any exception, such as a bound device of another type, is only logged and leaves the
        // text as it was.
        try {
            if (mDevice != null) {
                DevThermostat td = (DevThermostat) mDevice;
                // Same set point slot that the plus and minus buttons change; null shows ??,
                // otherwise one decimal plus the unit, so 19.04 shows 19.0 before the unit.
                Double spt = td.getSetPoint(getCurrentSetPointIndex());
                if (spt != null)
                    sp.setText(String.format("%.1f", spt) + td.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
                else
                    sp.setText("??");
                updateUIElements();
                handleUnknownStatus(mDevice.isStatusUnknown());
            }
        } catch(Exception e) {
            IHUtils.logError(TAG, "Error updating thermostat dash widget", e);
        }
    }
}
