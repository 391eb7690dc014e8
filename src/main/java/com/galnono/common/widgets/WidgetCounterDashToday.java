/*
 * Shows one counter device's value for today as a whole number with its unit, and opens a
 * CounterDialog with all its values when tapped. Icons follow the counter type string "1" to "4".
 * changeIconDefault prefers a custom default image, then a custom URL, then the daily icon for the
 * type, and falls back to a generic daily icon only when no device is set. setupWidget also sets
 * the sensor_icon drawable by type when the dashboard definition stores no icon. It then calls
 * updateWidget, which writes the text and ends with updateUIElements.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/**
 * Secondary counter dash widget.
 */
public class WidgetCounterDashToday extends IHDashSensorWidget {

    // Layout resources
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_counter_dash_today;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_counter_dash_today_desc;

    /**
     * Registers a click listener that opens the counter dialog.
     */
    public WidgetCounterDashToday(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Taps do nothing when no device is bound.
                if (mDevice != null) {
                    trackWidgetAction();

                    // The cast matches validateDevice, which accepts only DevCounter.
                    DevCounter sensor = (DevCounter) mDevice;

                    // Show counter dialog for easy access to all values
                    CounterDialog dlg = new CounterDialog(activity, sensor);
                    dlg.show();
                }
            }
        });
    }

    /** To be called to set up widget default appearance. */
    @Override
    public void changeIconDefault() {
        // Precedence: a custom image name, then a custom URL, then the counter type, then the
        // generic daily icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else if (mDevice != null) {
            DevCounter counter = (DevCounter) mDevice;
            // Types are compared as strings "1" to "4". Any other type leaves the icons as they
            // are.
            if (counter.getCounterType().equalsIgnoreCase("1")) {
                changeIcons(mIHm.mCurIcons.CNT_HYGRO_TODAY.dash);
            } else if (counter.getCounterType().equalsIgnoreCase("2")) {
                changeIcons(mIHm.mCurIcons.CNT_GAS_TODAY.dash);
            } else if (counter.getCounterType().equalsIgnoreCase("3")) {
                changeIcons(mIHm.mCurIcons.CNT_ELEC_TODAY.dash);
            } else if (counter.getCounterType().equalsIgnoreCase("4")) {
                changeIcons(mIHm.mCurIcons.CNT_FUEL_TODAY.dash);
            }
        } else {
            // The generic daily icon is used only when no device is bound.
            changeIcons(mIHm.mCurIcons.CNT_GENERIC_TODAY.dash);
        }
    }

    /** Sets up the widget, with the icon matching the counter type. */
    @Override
    public void setupWidget() {
        super.setupWidget();

        if (mDevice != null) {
            DashWidgetDef dd = getDashWidgetDef();
            // The type icon is applied only when no custom icon is stored: no definition, or an
            // icon resource that is null or negative together with an icon file that is null or
            // empty.
            if ((dd == null) || (((dd.iconRsc == null) || (dd.iconRsc < 0))
                    && ((dd.iconFile == null) || (dd.iconFile.equals(""))))) {
                // Set the icon from the device's counter type
                DevCounter counter = (DevCounter) mDevice;
                // The daily hygro, gas, electricity and fuel drawables map to types 1 to 4.
                ImageView icon = (ImageView) findViewById(R.ViewIds.sensor_icon);
                if (counter.getCounterType().equalsIgnoreCase("1")) {
                    icon.setImageResource(R.DrawableRes.wid2_hygro_today);
                } else if (counter.getCounterType().equalsIgnoreCase("2")) {
                    icon.setImageResource(R.DrawableRes.wid2_gas_today);
                } else if (counter.getCounterType().equalsIgnoreCase("3")) {
                    icon.setImageResource(R.DrawableRes.wid2_elec_today);
                } else if (counter.getCounterType().equalsIgnoreCase("4")) {
                    icon.setImageResource(R.DrawableRes.wid2_fuel_today);
                }
            }
        }

        // Text is refreshed after every setup.
        updateWidget();
    }

    /** To be called whenever an event is sent to this widget to refresh it correctly. */
    @Override
    public void updateWidget() {
        TextView txt = (TextView) findViewById(R.ViewIds.val_counter);
        Double value = 1250.0;
        if (mDevice != null) {
            DevCounter counter = (DevCounter) mDevice;

            // Get the device's daily value
            value = (counter).getToday();
            // A null daily value shows "N/A" instead of a number.
            if (value == null) {
                txt.setText("N/A");
            } else {
                // intValue truncates the daily value, so 3.7 shows as 3.
                txt.setText(String.valueOf(value.intValue()) + " " + counter.getUnit(Unit.DATA_TYPE_CONSO_TODAY).getValue());
            }
        } else {
            // With no device, a placeholder number is shown if the text view exists.
            if (txt != null) {
                txt.setText("123456");
            }
        }

        // Runs after the value text is set, whether or not a device is bound.
        updateUIElements();
    }

    /** Check if a device can be matched with this widget. */
    @Override
    public boolean validateDevice(IHDevice dev) {
        // Any DevCounter matches, whatever its counter type.
        return (dev instanceof DevCounter);
    }
}
