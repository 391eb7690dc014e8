/*
 * Supplies list rows for an hourly forecast, where each position draws on three parallel lists: a
 * date label, a weather icon code and a temperature text. getView builds a new row from the
 * forecast layout on every call, fills its three views and picks the icon drawable by name at
 * runtime.
 */
package com.galnono.common.weather;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;

import java.util.ArrayList;

public class WeatherHourAdapter extends ArrayAdapter<String> {

	private final Activity activity;
	private final ArrayList<String> dates;
	private final ArrayList<String> weatherIcons;
	private final ArrayList<String> temperatures;

	public WeatherHourAdapter(Activity activity, ArrayList<String> dates, ArrayList<String> weatherIcons, ArrayList<String> temperatures) {
		// Only dates goes to the superclass, so the row count follows dates; weatherIcons and
		// temperatures must be at least as long, or get throws for the extra positions.
		super(activity, ResourceIds.LayoutIds.weather_hour_forecast, dates);
		this.activity = activity;
		this.dates = dates;
		this.weatherIcons = weatherIcons;
		this.temperatures = temperatures;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// The recycled view argument is ignored, so each call inflates a fresh row.
		View rowview = inflater.inflate(ResourceIds.LayoutIds.weather_hour_forecast, null, true);
		TextView txtTitle = (TextView) rowview.findViewById(ResourceIds.ViewIds.date_time);
		ImageView weatherIcon = (ImageView) rowview.findViewById(ResourceIds.ViewIds.weather_icon);
		TextView temperature = (TextView) rowview.findViewById(ResourceIds.ViewIds.temperature);
		
		txtTitle.setText(dates.get(position));
		// The drawable is looked up by the name "weather_" plus the icon code; getIdentifier
		// returns 0 when no drawable has that name.
		weatherIcon.setImageResource(activity.getResources().getIdentifier("weather_"+weatherIcons.get(position), "drawable", activity.getPackageName()));
		temperature.setText(temperatures.get(position));
		return rowview;
	}
}
