/*
 * List row for a weather device. It shows the device name, the current value with a °C or °F
 * suffix taken from the units string, and an icon looked up as the drawable "weather_" plus the
 * device's icon code. onFinishInflate makes this class the TextSwitcher's view factory and sets
 * fade animations. setupWidget writes the value straight into the current view. updateWidget goes
 * through the switcher's setText first and then adds the unit. A tap opens WeatherCurrentActivity
 * with the device's weather data; any failure is logged and shown as a toast.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.weather.WeatherCurrentActivity;

import java.util.List;

public class WidgetWeatherList extends IHWidget implements ViewSwitcher.ViewFactory {
	private static final String TAG = "IH_WidgetWeatherList"; 

	public WidgetWeatherList(Context context) {
		super(context);
	}

	public WidgetWeatherList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set in onFinishInflate; setupWidget and updateWidget need them, so they must run after
	 * inflation.
	 */
	TextSwitcher ts = null;
	ImageView iv = null;
	/**
	 * Icon code from the latest updateWidget, passed on when the row is tapped; null before the
	 * first update.
	 */
	String weatherIcon = null;

	/**
	 * Recomputed on every setup and update from the device's units string.
	 */
	String unit;

	@Override
	public View makeView() {
		TextView t = new TextView(getContext());
		t.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setTextAppearance(getContext(),
				android.R.style.TextAppearance_Medium);
		return t;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.sensor_value);
		// The factory must be set before getCurrentView is used, or the switcher has no views.
		ts.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

		ts.setInAnimation(in);
		ts.setOutAnimation(out);

		iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
	}

	@Override
	public void setupWidget() {

		DevWeather weatherDev = (DevWeather) mDevice;
		((TextView) findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());

		String weatherUnit = weatherDev.getWeatherUnits();
		String currentValue = weatherDev.getCurrentWeatherValue();
		// With no value, "N/A" is shown and no unit is worked out.
		if (currentValue == null) {
			((TextView) ts.getCurrentView()).setText("N/A");
		} else {
			((TextView) ts.getCurrentView())
					.setText(String.valueOf(currentValue));
			// The unit is set only for "metric" or "imperial". Any other string clears it, and
			// the bare value is shown.
			if (weatherUnit.equals("metric")) {
				unit = "°C";
			} else if (weatherUnit.equals("imperial")) {
				unit = "°F";
			} else {
				unit = null;
			}
			// With value "21.5" and units "metric", the text becomes "21.5 °C".
			if (unit != null && !unit.equals("")) {
				((TextView) ts.getCurrentView()).setText(currentValue + " "
						+ unit);
			} else {
				((TextView) ts.getCurrentView())
						.setText(String.valueOf(currentValue));
			}
		}

		// Called after the text is written on both the value and "N/A" paths.
		handleUnknownStatus();
	}

	@Override
	public void updateWidget() {
		DevWeather weatherDev = (DevWeather) mDevice;
		String currentValue = weatherDev.getCurrentWeatherValue();
		String weatherUnit = weatherDev.getWeatherUnits();
		weatherIcon = weatherDev.getWeatherIcon();
		if (weatherIcon != null) {
			Context ctx = iv.getContext();
			// The icon code names a drawable: code "abc" looks up "weather_abc" in this app's
			// package.
			int idres = ctx.getResources().getIdentifier(
					"weather_" + weatherIcon, "drawable", ctx.getPackageName());
			iv.setImageResource(idres);
		}

		if (currentValue == null) {
			// setText on the switcher changes views with the fade animation; the unit is then
			// added to the current view's text.
			ts.setText("N/A");
		} else {
			ts.setText(String.valueOf(currentValue));
			if (weatherUnit.equals("metric")) {
				unit = "°C";
			} else if (weatherUnit.equals("imperial")) {
				unit = "°F";
			} else {
				unit = null;
			}
			if (unit != null && !unit.equals("")) {
				((TextView) ts.getCurrentView()).setText(currentValue + " "
						+ unit);
			} else {
				((TextView) ts.getCurrentView())
						.setText(String.valueOf(currentValue));
			}
		}

		handleUnknownStatus();
	}

	@Override
	public void onItemClick(IHDevActivity activity) {
		// Any exception while building or starting the intent is caught, logged with the tag, and
		// reported in a long toast.
		try {
			DevWeather weather = (DevWeather) mDevice;

			Context context = getContext();

			Intent intent = new Intent(context, WeatherCurrentActivity.class);
			// The activity gets the raw "data" parameter, the current weather, and the hourly and
			// daily forecasts.
			intent.putExtra("data", weather.getParam("data"));
			intent.putExtra("currentWeather", weather.getCurrentWeather());
			intent.putExtra("hourForecast", weather.getHourForecast());
			intent.putExtra("dayForecast", weather.getDayForecast());

			// Comes from the last updateWidget, not from the device at tap time.
			intent.putExtra("weatherIcon", weatherIcon);
			intent.putExtra("unit", weather.getWeatherUnits());

			getContext().startActivity(intent);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Could not open current weather page", e);

			Toast.makeText(getContext(), "Error openning the weather page",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void changeIcons(int newiconidx) {
		((ImageView) findViewById(ResourceIds.ViewIds.device_icon)).setImageResource(IHMain.listIcon(newiconidx,0));
	}

	@Override
	public void changeIcons(final Bitmap customIcon, int iconidx) {
		// Only icon index 0 takes the bitmap; other indexes are ignored.
		if (iconidx == 0) {
			((ImageView) findViewById(ResourceIds.ViewIds.device_icon)).setImageBitmap(customIcon);
		}
	}

	@Override
	public void changeIcons(String customIconurl) {
		ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);

		// A width of 0 makes Picasso scale to computeHeight() and keep the aspect ratio.
		Picasso.with(getContext()).load(customIconurl).resize(0, computeHeight()).into(icon);
	}

	protected boolean valueToUse = false;

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_WEATHER.list;
	}

	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		// Returns the base items unchanged; this row adds no entries of its own.
		List<DialogItem> items = super.getConfigurationMenuItems();
		return items;
	}

}
