/*
 * Shows a calorie tracker's reading on a dashboard gauge. updateWidget divides the current value
 * by the goal, sends the percentage as an event to the series at serieIndex on the inherited
 * gauge, and writes the value, goal and unit into the tracker_value text. validateDevice accepts
 * only DevTrackerCalories, so the cast in updateWidget holds only for devices that pass that
 * check. changeIconDefault picks the icon from custom settings before the theme default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.devices.DevTrackerCalories;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetTrackerCaloriesGaugeDash  extends AWidgetTrackerGaugeDash {

	/**
	 * Static resource ids tied to this widget class; the description id is the same one used by
	 * all four gauge widgets here.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_trackercaloriesgauge_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_trackergauge_dash_desc;

	private final static String TAG = "IH_WidgetTrackerCaloriesGaugeDash";

	public WidgetTrackerCaloriesGaugeDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getSerieColor() {
		// Fully opaque (alpha 0xFF) color returned as this widget's series color.
		return Color.argb(0xFF, 0xFD, 0xA0, 0x45);
	}

	@Override
	public boolean validateDevice(IHDevice dev) {
		return (dev instanceof DevTrackerCalories);
	}

	@Override
	public void updateWidget() {
		DevTrackerCalories dev = (DevTrackerCalories)mDevice;
		TextView tvVal = (TextView) findViewById(ResourceIds.ViewIds.tracker_value);
		// Every one of these must hold before the gauge is touched; if any fails and the text view
		// exists, it shows N/A, and a negative serieIndex counts as no series.
		if (tvVal != null && dev != null && gauge != null && serieIndex > -1 && dev.getValue() != null) {
			if (dev.getGoalValue() == null || dev.getGoalValue().floatValue() == 0f) {
				// With no goal, or a goal of zero, there is no ratio, so the arc is reset to 0
				// instead of keeping an earlier reading.
				gauge.addEvent(new DecoEvent.Builder(0f).setIndex(serieIndex).build());
				tvVal.setText(String.valueOf(dev.getValue().intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CALORIES).getValue());
			} else {
				// Value over goal, scaled to a percentage below: 1500 against a goal of 2000 gives
				// 0.75 and an event of 75, while 2500 against 2000 gives 125, since no clamping is
				// done here.
				float gaugeValue = ((dev.getValue().floatValue()/dev.getGoalValue().floatValue()));
				gauge.addEvent(new DecoEvent.Builder(100f * gaugeValue).setIndex(serieIndex).build());
				// intValue truncates both numbers, so 1500.9 over 2000 reads "1500 / 2000"
				// followed by the unit text from getUnit.
				tvVal.setText(String.valueOf(dev.getValue().intValue()) + " / " + String.valueOf(dev.getGoalValue().intValue())
						+ " " + dev.getUnit(Unit.DATA_TYPE_CALORIES).getValue());
			}
		}
		else if (tvVal != null)
			tvVal.setText("N/A");
		// Runs on every path, N/A included, so the shared UI elements refresh even without a
		// reading.
		updateUIElements();
	}

	@Override
	public void changeIconDefault() {
		// Icon choice in order: a custom icon name resolved to a URI, then a custom URL, then the
		// current theme's calories dashboard icon; the first two go to index 0.
		if (customDefaultIconImage() != null)
			changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
		else if (customDefaultIconUrl() != null)
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		else
			changeIcons(mIHm.mCurIcons.DEV_CALORIES.dash);
	}

}
