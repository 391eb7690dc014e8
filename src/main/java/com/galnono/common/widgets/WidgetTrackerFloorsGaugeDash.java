/*
 * Shows a floors tracker's reading on a dashboard gauge. updateWidget sends value over goal as a
 * percentage event to the series at serieIndex and writes truncated whole numbers with the floors
 * unit into tracker_value. validateDevice limits the widget to DevTrackerFloors, which the cast in
 * updateWidget depends on. changeIconDefault chooses a custom icon name, then a custom URL, then
 * the theme's floors dashboard icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.devices.DevTrackerFloors;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetTrackerFloorsGaugeDash  extends AWidgetTrackerGaugeDash {

	/**
	 * Static resource ids belonging to this widget class; the description id is the same across
	 * the four gauge widgets shown.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_trackerfloorsgauge_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_trackergauge_dash_desc;

	private final static String TAG = "IH_WidgetTrackerFloorsGaugeDash";

	public WidgetTrackerFloorsGaugeDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getSerieColor() {
		// Fully opaque (alpha 0xFF) color used as this widget's series color.
		return Color.argb(0xFF, 0xde, 0xde, 0x00);
	}

	@Override
	public boolean validateDevice(IHDevice dev) {
		return (dev instanceof DevTrackerFloors);
	}

	@Override
	public void updateWidget() {
		DevTrackerFloors dev = (DevTrackerFloors)mDevice;
		TextView tvVal = (TextView) findViewById(ResourceIds.ViewIds.tracker_value);
		// Each condition guards the gauge update; a missing view, device, gauge, value, or a
		// negative serieIndex sends no event and leaves the text as N/A when the view exists.
		if (tvVal != null && dev != null && gauge != null && serieIndex > -1 && dev.getValue() != null) {
			if (dev.getGoalValue() == null || dev.getGoalValue().floatValue() == 0f) {
				// With no goal, or a goal of zero, there is nothing to divide by, so the arc is
				// reset to 0.
				gauge.addEvent(new DecoEvent.Builder(0f).setIndex(serieIndex).build());

				tvVal.setText(String.valueOf(dev.getValue().intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_FLOORS).getValue());
			} else {
				// Example: 12 floors against a goal of 10 gives 1.2, so the event carries 120; no
				// clamping is applied.
				float gaugeValue = ((dev.getValue().floatValue()/dev.getGoalValue().floatValue()));
				gauge.addEvent(new DecoEvent.Builder(100f * gaugeValue).setIndex(serieIndex).build());

				// Both numbers pass through intValue, so 12.0 and 10.0 display as "12 / 10" with
				// the floors unit text.
				tvVal.setText(String.valueOf(dev.getValue().intValue()) + " / " + String.valueOf(dev.getGoalValue().intValue())
						+ " " + dev.getUnit(Unit.DATA_TYPE_FLOORS).getValue());

			}
		}
		else if (tvVal != null)
			tvVal.setText("N/A");
		// Always reached, so shared UI elements refresh whether or not a reading was shown.
		updateUIElements();
	}

	@Override
	public void changeIconDefault() {
		// Order of preference: custom icon name, then custom URL, both at index 0, then the
		// theme's floors dash icon.
		if (customDefaultIconImage() != null)
			changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
		else if (customDefaultIconUrl() != null)
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		else
			changeIcons(mIHm.mCurIcons.DEV_FLOORS.dash);
	}

}
