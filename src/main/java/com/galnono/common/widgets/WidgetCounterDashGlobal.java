package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/**
 * Counter dash widget showing all possible counter values at once.
 */
public class WidgetCounterDashGlobal extends IHDashSensorWidget {

    // Layout resources
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_counter_dash_global;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_counter_dash_global_desc;
    protected boolean valueToUse = false;

    public WidgetCounterDashGlobal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** To be called to set up widget default appearance. */
    @Override
    public void changeIconDefault() {
        // Only to prevent IHDashSensorWidget from changing the ones already set in setupWidget
    }

    /** Can't customize unique icons since the layout contains 3 of them */
    @Override
    public boolean isIconCustomizable() {
        // The layout holds three icons, so a single custom icon cannot apply.
        return false;
    }

    /**
     * No-op so the per-type icons set in setupWidget are not replaced by the parent.
     */
    @Override
    public void changeIcons(int id) {
        // Only to prevent IHDashSensorWidget from changing the ones already set in setupWidget
    }
    @Override
    public void changeIcons(Uri d, int id) {
        // Only to prevent IHDashSensorWidget from changing the ones already set in setupWidget
    }


    /** Sets up the widget, with the icons matching the counter type. */
    @Override
    public void setupWidget() {
        super.setupWidget();

        // A counter type outside "1" to "4" leaves the layout's own icons in all three slots.
        if (mDevice != null) {
            // Set the icons from the device's counter type
            DevCounter counter = (DevCounter) mDevice;
            ImageView icon_now = (ImageView) findViewById(R.ViewIds.sensor_icon_now);
            ImageView icon_today = (ImageView) findViewById(R.ViewIds.sensor_icon_today);
            ImageView icon_total = (ImageView) findViewById(R.ViewIds.sensor_icon_total);
            if (counter.getCounterType().equalsIgnoreCase("1")) {
                // The three slots take the now, today and total variants of the same type's icon
                // set.
                icon_now.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_HYGRO_NOW.dash, 0));
                icon_today.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_HYGRO_TODAY.dash, 0));
                icon_total.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_HYGRO_TOTAL.dash, 0));
            } else if (counter.getCounterType().equalsIgnoreCase("2")) {
                icon_now.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_GAS_NOW.dash, 0));
                icon_today.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_GAS_TODAY.dash, 0));
                icon_total.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_GAS_TOTAL.dash, 0));
            } else if (counter.getCounterType().equalsIgnoreCase("3")) {
                icon_now.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_ELEC_NOW.dash, 0));
                icon_today.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_ELEC_TODAY.dash, 0));
                icon_total.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_ELEC_TOTAL.dash, 0));
            } else if (counter.getCounterType().equalsIgnoreCase("4")) {
                icon_now.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_FUEL_NOW.dash, 0));
                icon_today.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_FUEL_TODAY.dash, 0));
                icon_total.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_FUEL_TOTAL.dash, 0));
            }
        }

        updateWidget();
    }

    /** To be called whenever an event is sent to this widget to refresh it correctly. */
    @Override
    public void updateWidget() {
        TextView txt_now = (TextView) findViewById(R.ViewIds.val_now);
        TextView txt_today = (TextView) findViewById(R.ViewIds.val_today);
        TextView txt_total = (TextView) findViewById(R.ViewIds.val_total);
        // These defaults are replaced whenever a device is bound.
        Double value_now = 0.0;
        Double value_days = 0.0;

        if (mDevice != null) {
            // Get the device's current, daily and total values
            DevCounter counter = (DevCounter) mDevice;
            value_now = (counter).getCurrent();
            value_days = (counter).getToday();
            // The total arrives as a String and is shown unchanged, while the current and daily
            // values are truncated to int.
            String value_total = (counter).getTotal();

            if (value_now == null) {
                txt_now.setText("N/A");
            } else {
                txt_now.setText(String.valueOf(value_now.intValue()) + " " + counter.getUnit(Unit.DATA_TYPE_CONSO_CURRENT).getValue());
            }
            if (value_days == null) {
                txt_today.setText("N/A");
            } else {
                txt_today.setText(String.valueOf(value_days.intValue()) + " " + counter.getUnit(Unit.DATA_TYPE_CONSO_TODAY).getValue());
            }
            if (value_total == null) {
                txt_total.setText("N/A");
            } else {
                txt_total.setText(value_total + " " + counter.getUnit(Unit.DATA_TYPE_CONSO_TOTAL).getValue());
            }
        } else {
            // Sample numbers are shown when no device is bound.
            if (txt_total != null) {
                txt_now.setText("1234");
                txt_today.setText("5678");
                txt_total.setText("9101");
            }
        }

        updateUIElements();
    }

    /** Check if a device can be matched with this widget. */
    @Override
    public boolean validateDevice(IHDevice dev) {
        // Any DevCounter is accepted, whatever its counter type.
        return (dev instanceof DevCounter);
    }

}
