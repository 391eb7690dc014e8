/*
 * Shows a distance tracker's reading on a dashboard gauge. updateWidget turns value over goal into
 * a percentage event for the series at serieIndex and writes both numbers with one decimal plus
 * the distance unit into tracker_value. validateDevice accepts only DevTrackerDistance, which is
 * what the cast in updateWidget needs. changeIconDefault prefers a custom icon name, then a custom
 * URL, then the theme's distance dashboard icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetTrackerDistanceGaugeDash  extends AWidgetTrackerGaugeDash {

	/**
	 * Static resource ids for this widget class; the description id is shared with the other gauge
	 * widgets in this document.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_trackerdistancegauge_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_trackergauge_dash_desc;

	private final static String TAG = "IH_WidgetTrackerDistanceGaugeDash";

	public WidgetTrackerDistanceGaugeDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getSerieColor() {
		// Fully opaque (alpha 0xFF) color returned as the series color for this gauge.
		return Color.argb(0xFF, 0x40, 0x9b, 0xcf);
	}

	@Override
	public boolean validateDevice(IHDevice dev) {
		return (dev instanceof DevTrackerDistance);
	}

	@Override
	public void updateWidget() {
		DevTrackerDistance dev = (DevTrackerDistance)mDevice;
		TextView tvVal = (TextView) findViewById(ResourceIds.ViewIds.tracker_value);
		// If the view, device, gauge, a non-negative serieIndex or a value is missing, the gauge
		// gets no event and the text view, when present, reads N/A.
		if (tvVal != null && dev != null && gauge != null && serieIndex > -1 && dev.getValue() != null) {
			if (dev.getGoalValue() == null || dev.getGoalValue().floatValue() == 0f) {
				// With no goal, or a goal of zero, the arc goes back to 0, so it never shows a
				// ratio from an earlier goal.
				gauge.addEvent(new DecoEvent.Builder(0f).setIndex(serieIndex).build());
				tvVal.setText(String.format("%.1f", dev.getValue()) + " " + dev.getUnit(Unit.DATA_TYPE_DISTANCE).getValue());
			} else {
				// Example: 3.456 against a goal of 5 gives 0.6912, so the event carries 69.12;
				// values over the goal give more than 100.
				float gaugeValue = ((dev.getValue().floatValue()/dev.getGoalValue().floatValue()));
				gauge.addEvent(new DecoEvent.Builder(100f * gaugeValue).setIndex(serieIndex).build());
				// %.1f rounds to one decimal, so the same reading shows "3.5 / 5.0" and the unit;
				// the separator follows the default locale.
				tvVal.setText(String.format("%.1f", dev.getValue()) + " / " + String.format("%.1f", dev.getGoalValue())
						+ " " + dev.getUnit(Unit.DATA_TYPE_DISTANCE).getValue());
			}
		}
		else if (tvVal != null)
			tvVal.setText("N/A");
		// Called whatever branch ran, so shared UI state refreshes even when N/A is shown.
		updateUIElements();
	}

	@Override
	public void changeIconDefault() {
		// Both custom sources pass index 0; only without either does the theme's distance dash
		// icon apply.
		if (customDefaultIconImage() != null)
			changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
		else if (customDefaultIconUrl() != null)
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		else
			changeIcons(mIHm.mCurIcons.DEV_DISTANCE.dash);
	}

}
