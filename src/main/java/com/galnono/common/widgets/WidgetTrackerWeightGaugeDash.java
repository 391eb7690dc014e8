package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/**
 * Dashboard gauge widget for weight tracker devices.
 */
public class WidgetTrackerWeightGaugeDash extends AWidgetTrackerGaugeDash {
    static public int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_trackerweightgauge_dash;
    static public int WIDGET_DESCRIPTION = StringIds.widget_trackergauge_dash_desc;
    private final static String TAG = "IH_" + WidgetTrackerWeightGaugeDash.class.getSimpleName();

    public WidgetTrackerWeightGaugeDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getSerieColor() {
        return Color.argb(255, 22, 175, 125);
    }

    @Override
    public void updateWidget() {
        // The widget is only bound to weight trackers, which validateDevice enforces, so this cast
        // holds.
        DevTrackerWeight device = (DevTrackerWeight)mDevice;

        TextView tvValue = (TextView)findViewById(ViewIds.tracker_value);
        // The gauge and text update only when the view, device, gauge, a registered series and a
        // current value all exist; otherwise the text shows N/A.
        if (tvValue != null && device != null && gauge != null && serieIndex > -1 && device.getValue() != null) {
            // Without a goal, or with a goal of zero, the gauge series is reset to 0 and only the
            // value is shown, with one decimal.
            if (device.getGoalValue() == null || device.getGoalValue().floatValue() == 0f) {
                gauge.addEvent(new DecoEvent.Builder(0).setIndex(serieIndex).build());
                tvValue.setText(String.format("%.1f",device.getValue()) + " " + device.getUnit(Unit.DATA_TYPE_WEIGHT).getValue());

            } else {
                // Ratio of the current value to the goal, scaled to percent. For example, 72.0 /
                // 80.0 = 0.9, so the series is set to 90.
                float value = device.getValue().floatValue() / device.getGoalValue().floatValue();

                gauge.addEvent(new DecoEvent.Builder(value * 100).setIndex(serieIndex).build());
                tvValue.setText(String.format("%.1f",device.getValue()) + " / " + String.format("%.1f",device.getGoalValue()) + " " + device.getUnit(Unit.DATA_TYPE_WEIGHT).getValue());
            }
        } else {
            tvValue.setText("N/A");
        }
        // Progress from the start weight towards the goal, overriding the plain ratio above
        if (tvValue != null && device != null && gauge != null && serieIndex > -1 && device.getValue() != null && device.getGoalValue() != null && device.getStartWeight() != null) {
            // Share of the distance from the start weight to the goal that has been covered.
            // The signed ratio is positive whether the goal is a loss or a gain, and movement away
            // from the goal counts as 0. For example, start 90, goal 80, now 85 gives
            // (85-90)/(80-90) = 0.5, shown as 50.
            float weightSpan = device.getGoalValue().floatValue() - device.getStartWeight().floatValue();
            float value = weightSpan != 0f ? Math.max(0f, (device.getValue().floatValue() - device.getStartWeight().floatValue()) / weightSpan) : 0f;

            gauge.addEvent(new DecoEvent.Builder(value * 100).setIndex(serieIndex).build());
            tvValue.setText(String.format("%.1f",device.getValue()) + " / " + String.format("%.1f",device.getGoalValue()) + " " + device.getUnit(Unit.DATA_TYPE_WEIGHT).getValue());
        }
        updateUIElements();
    }

    @Override
    public void changeIconDefault() {
        String dfaultIconImage = customDefaultIconImage();
        String dfaultIconUrl = customDefaultIconUrl();
        // A custom image name wins over a custom URL; the theme's scale icon is used only when
        // neither is set.
        if (dfaultIconImage != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), dfaultIconImage), 0);
        } else if (dfaultIconUrl != null) {
            changeIcons(Uri.parse(dfaultIconUrl), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SCALE.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        if (device instanceof DevTrackerWeight) {
            return true;
        } else {
            return false;
        }
    }
}
