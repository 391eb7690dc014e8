/*
 * Shows a list of hourly forecast rows from the "hourForecast" list and the "unit" extra of the
 * starting intent. onCreate sets up a back-navigating toolbar. It then reads each entry into three
 * parallel lists (weekday and time label, icon code, temperature text), which WeatherHourAdapter
 * uses by row position. Unlike the daily screen, this one keeps the raw unit name and turns it
 * into a degree suffix inside the loop. The temperature text is shown as received, without
 * rounding. Any exception while parsing is logged, and no adapter is set.
 */
package com.galnono.common.weather;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HourlyForecastActivity extends BaseActivity {

    // Settings
    protected ArrayList<String> forecasts;
    String unit;

    // View
    ListView listView;

    // IHMain
    private IHMain ihMain;

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 (Sunday) through 7 (Saturday), to localized names. Any
     * other value gives "unknown".
     */
    private String getWeekdayName(int weekdayIndex) {
        String weekday = "unknown";
        switch (weekdayIndex) {
            case 1: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_sunday); break;
            case 2: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_monday); break;
            case 3: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_tuesday); break;
            case 4: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_wednesday); break;
            case 5: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_thursday); break;
            case 6: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_friday); break;
            case 7: weekday = getApplicationContext().getResources().getString(ResourceIds.StringIds.week_day_saturday); break;
            default: break;
        }
        return weekday;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_hourly_forecast);
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tapping the navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mKioskAllowBack = true;

        // IHMain
        ihMain = ((GalnoNoApplication) getApplicationContext()).getIhMain();

        Bundle bundle = this.getIntent().getExtras();
        // Without extras, nothing is parsed and the list stays empty.
        if (bundle != null) {

            try {
                forecasts = (ArrayList<String>) this.getIntent().getSerializableExtra("hourForecast");
                unit = bundle.getString("unit");
                listView = (ListView) findViewById(ResourceIds.ViewIds.main_list);
                ArrayList<String> date = new ArrayList<String>();
                ArrayList<String> icon = new ArrayList<String>();
                ArrayList<String> temperature = new ArrayList<String>();

                // Each element is read as a JSON object with dt, weather and main fields. A
                // missing field throws and abandons the whole list.
                JSONArray dt = new JSONArray(forecasts);

                for (int i = 0; i < dt.length(); i++) {
                    JSONObject forecastDay = dt.getJSONObject(i);

                    // Date
                    String timestamp = forecastDay.getString("dt");
                    // Unix seconds times 1000 gives milliseconds, which the Calendar interprets in
                    // the device's default time zone.
                    Date forecastDate = new Date(Long.parseLong(timestamp) * 1000);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(forecastDate);
                    int weekdayInt = cal.get(Calendar.DAY_OF_WEEK);

                    // HOUR_OF_DAY runs from 0 to 23. With zero padding on both parts, hour 9 and
                    // minute 5 become "09:05", giving "<weekday> - 09:05".
                    String hourOfDay = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
                    if (hourOfDay.length() == 1) {
                        hourOfDay = "0" + hourOfDay;
                    }
                    String minute = String.valueOf(cal.get(Calendar.MINUTE));
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }

                    date.add(getWeekdayName(weekdayInt) + " - " + hourOfDay + ":" + minute);

                    // Icon
                    JSONObject weather = forecastDay.getJSONArray("weather").getJSONObject(0);
                    icon.add(weather.getString("icon"));

                    // Temperature
                    String temperatureStr;
                    JSONObject mainObj = forecastDay.getJSONObject("main");
                    // The temperature keeps the exact text of main.temp, so "12.34" stays "12.34".
                    temperatureStr = mainObj.getString("temp");
                    String tempUnit = "";
                    // A null or unrecognized unit leaves the suffix empty, so the row text ends
                    // with a trailing space, as in "12.34 ".
                    if (unit != null) {
                        if (unit.equals("metric")) {
                            tempUnit = "°C";
                        } else if (unit.equals("imperial")) {
                            tempUnit = "°F";
                        }
                    }
                    temperature.add(temperatureStr + " " + tempUnit);
                }
                WeatherHourAdapter adapter;
                // The three lists have equal length because each loop pass adds to every one of
                // them.
                adapter = new WeatherHourAdapter(this, date, icon, temperature);
                listView.setAdapter(adapter);
            } catch (Throwable e) {
                // Catching Throwable also covers number parsing and the unchecked cast. A failure
                // is only logged.
                IHUtils.logWarnWithError("IH_HourlyForecastActivity", "Error getting hourly forecast", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
