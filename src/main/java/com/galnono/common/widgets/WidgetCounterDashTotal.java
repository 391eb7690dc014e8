/*
 * Dashboard tile that shows a counter device's running total with its total-consumption unit, and
 * opens a counter dialog when tapped. setupWidget lets the parent set up first. When no custom
 * icon is configured, it then picks a total icon from the counter type and calls updateWidget to
 * fill in the value. The default icon follows the same counter-type choice, but a configured
 * custom image or URL takes priority. Every method that reads the device casts it to DevCounter,
 * the only type validateDevice accepts.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetCounterDashTotal extends IHDashSensorWidget {
    // Resources
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_counter_dash_total;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_counter_dash_total_desc;

    /** Constructor */
    public WidgetCounterDashTotal(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Setup click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a device is bound; otherwise the action is tracked before
                // the dialog opens on the hosting activity.
                if (mDevice != null) {
                    trackWidgetAction();
                    DevCounter d = (DevCounter) mDevice;
                    new CounterDialog(activity, d).show();
                }
            }
        });
    }

    @Override
    public void changeIconDefault() {
        // Priority is the configured icon image name, then the icon URL, then the counter type,
        // and finally the generic total icon when no device is bound. A bound counter whose type
        // is not "1" to "4" leaves the icon unchanged.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else if (mDevice != null) {
            DevCounter d = (DevCounter) mDevice;
            if (d.getCounterType().equalsIgnoreCase("1")) {
                changeIcons(mIHm.mCurIcons.CNT_HYGRO_TOTAL.dash);
            } else if (d.getCounterType().equalsIgnoreCase("2")) {
                changeIcons(mIHm.mCurIcons.CNT_GAS_TOTAL.dash);
            } else if (d.getCounterType().equalsIgnoreCase("3")) {
                changeIcons(mIHm.mCurIcons.CNT_ELEC_TOTAL.dash);
            } else if (d.getCounterType().equalsIgnoreCase("4")) {
                changeIcons(mIHm.mCurIcons.CNT_FUEL_TOTAL.dash);
            }
        } else {
            changeIcons(mIHm.mCurIcons.CNT_GENERIC_TOTAL.dash);
        }
    }

    /** Setup the device */
    @Override
    public void setupWidget() {
        super.setupWidget();

        if (mDevice != null) {
            DashWidgetDef wi = getDashWidgetDef();
            // && binds tighter than ||, so the type icon is set when there is no definition, or
            // when the definition has neither an icon resource (null or negative) nor an icon file
            // (null or empty); any one custom icon skips this block.
            if (wi == null || (wi.iconRsc == null || wi.iconRsc < 0) && (wi.iconFile == null || wi.iconFile.equals(""))) {
                DevCounter d = (DevCounter) mDevice;
                ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.sensor_icon);
                if (d.getCounterType().equalsIgnoreCase("1")) {
                    icon.setImageResource(ResourceIds.DrawableIds.wid2_hygro_total);
                } else if (d.getCounterType().equalsIgnoreCase("2")) {
                    icon.setImageResource(ResourceIds.DrawableIds.wid2_gas_total);
                } else if (d.getCounterType().equalsIgnoreCase("3")) {
                    icon.setImageResource(ResourceIds.DrawableIds.wid2_elec_total);
                } else if (d.getCounterType().equalsIgnoreCase("4")) {
                    icon.setImageResource(ResourceIds.DrawableIds.wid2_fuel_total);
                }
            }
        }

        // Update widget
        updateWidget();
    }

    /** Update the widget status */
    @Override
    public void updateWidget() {
        TextView txtVal = (TextView)findViewById(ResourceIds.ViewIds.val_counter);
        if (mDevice != null) {
            DevCounter device = (DevCounter) mDevice;
            // A total of "1520" with unit value "kWh" shows as "1520 kWh"; a null total shows
            // "N/A".
            String total = device.getTotal();
            if (total != null) {
                txtVal.setText(total + " " + device.getUnit(Unit.DATA_TYPE_CONSO_TOTAL).getValue());
            } else {
                txtVal.setText("N/A");
            }
        } else {
            // With no device bound, fixed sample digits fill the value field.
            if (txtVal != null) txtVal.setText("123456");
        }
        updateUIElements();
    }

    /** Validate the compatibility of the device with the current layout of the widget */
    @Override
    public boolean validateDevice(IHDevice d) {
        // Only DevCounter instances pass, and the DevCounter casts in this class depend on that.
        if (d instanceof DevCounter) {
            return true;
        } else {
            return false;
        }
    }
}
