/*
 * Shows a step tracker's reading on a dashboard gauge. updateWidget divides value by goal, posts
 * the percentage as an event on the series at serieIndex, and writes whole numbers with the steps
 * unit into tracker_value. validateDevice admits only DevTrackerSteps, which the cast in
 * updateWidget requires. changeIconDefault takes a custom icon name, then a custom URL, then the
 * theme's footsteps dashboard icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetTrackerStepsGaugeDash  extends AWidgetTrackerGaugeDash {

	/**
	 * Static resource ids for this widget class; the description id matches the other gauge
	 * widgets in this document.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_trackerstepsgauge_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_trackergauge_dash_desc;

	private final static String TAG = "IH_WidgetTrackerStepsGaugeDash";

	public WidgetTrackerStepsGaugeDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getSerieColor() {
		// Fully opaque (alpha 0xFF) color returned as the series color.
		return Color.argb(0xFF, 0xb2, 0x5e, 0xff);
	}

	@Override
	public boolean validateDevice(IHDevice dev) {
		return (dev instanceof DevTrackerSteps);
	}

	@Override
	public void updateWidget() {
		DevTrackerSteps dev = (DevTrackerSteps)mDevice;
		TextView tvVal = (TextView) findViewById(ResourceIds.ViewIds.tracker_value);
		// If any guard fails, no gauge event is sent and the text view, when found, reads N/A; a
		// negative serieIndex means no usable series.
		if (tvVal != null && dev != null && gauge != null && serieIndex > -1 && dev.getValue() != null) {
			if (dev.getGoalValue() == null || dev.getGoalValue().floatValue() == 0f) {
				// With no goal, or a goal of zero, there is no ratio, so the arc is moved back to 0.
				gauge.addEvent(new DecoEvent.Builder(0f).setIndex(serieIndex).build());
				tvVal.setText(String.valueOf(dev.getValue().intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_STEPS).getValue());
			} else {
				// Example: 6500 steps against a goal of 10000 gives 0.65 and an event of 65; a
				// value over the goal gives more than 100.
				float gaugeValue = ((dev.getValue().floatValue()/dev.getGoalValue().floatValue()));
				gauge.addEvent(new DecoEvent.Builder(100f * gaugeValue).setIndex(serieIndex).build());
				// intValue drops fractions, so 6500.8 against 10000 appears as "6500 / 10000" plus
				// the steps unit text.
				tvVal.setText(String.valueOf(dev.getValue().intValue()) + " / " + String.valueOf(dev.getGoalValue().intValue())
						+ " " + dev.getUnit(Unit.DATA_TYPE_STEPS).getValue());
			}
		}
		else if (tvVal != null)
			tvVal.setText("N/A");
		// Reached on every path, so shared UI elements update even when N/A is shown.
		updateUIElements();
	}

	@Override
	public void changeIconDefault() {
		// Custom icon name first, then custom URL, both at index 0; the theme's footsteps dash
		// icon is the fallback.
		if (customDefaultIconImage() != null)
			changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
		else if (customDefaultIconUrl() != null)
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		else
			changeIcons(mIHm.mCurIcons.DEV_FOOTSTEPS.dash);
	}

}
