/*
 * Supplies rows for the daily forecast list from four parallel string lists: date labels, icon
 * codes, temperature texts and descriptions. The dates list is handed to ArrayAdapter, so its size
 * sets the row count, and getView reads the same position from every list to fill one row.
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

public class DailyForecastAdapter extends ArrayAdapter {
    private final Activity activity;
    private final ArrayList<String> dates;
    private final ArrayList<String> icons;
    private final ArrayList<String> temperatures;
    private final ArrayList<String> descriptions;

    public DailyForecastAdapter(Activity activity,
                                 ArrayList<String> dates,
                                 ArrayList<String> icons,
                                 ArrayList<String> temperatures,
                                 ArrayList<String> descriptions) {
        // The layout id given to the superclass is the same one getView inflates for each row.
        super(activity, ResourceIds.LayoutIds.weather_daily_forecast, dates);

        this.activity = activity;
        this.dates = dates;
        this.icons = icons;
        this.temperatures = temperatures;
        this.descriptions = descriptions;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a new row with no parent attached and fills its four views for this
        // position.
        View rowView = inflater.inflate(ResourceIds.LayoutIds.weather_daily_forecast, null, true);

        TextView dateText = (TextView) rowView.findViewById(ResourceIds.ViewIds.date_time);
        ImageView iconView = (ImageView) rowView.findViewById(ResourceIds.ViewIds.weather_icon);
        TextView temperatureText = (TextView) rowView.findViewById(ResourceIds.ViewIds.temperature);
        TextView descriptionText = (TextView) rowView.findViewById(ResourceIds.ViewIds.description);

        // The position must be valid in all four lists. A shorter icons, temperatures or
        // descriptions list throws IndexOutOfBoundsException here.
        dateText.setText(dates.get(position));
        // An icon code "abc" resolves to the drawable named weather_abc in the app's own package.
        // getIdentifier returns 0 when no drawable matches.
        int id = activity.getResources().getIdentifier("weather_" + icons.get(position), "drawable", activity.getPackageName());
        iconView.setImageResource(id);
        temperatureText.setText(temperatures.get(position));
        descriptionText.setText(descriptions.get(position));

        return rowView;
    };
}
