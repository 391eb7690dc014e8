/*
 * Shows a list of daily forecast rows built from the forecast entries passed in the starting
 * intent under "dayForecast", along with a "unit" extra. onCreate sets up a toolbar with a back
 * arrow and maps the unit name to a degree suffix. It then walks each entry and fills four
 * parallel lists: date label, icon code, min/max text and description. DailyForecastAdapter reads
 * all four lists by the same row position, so each loop pass adds one item to every list. Any
 * exception during parsing is logged, and the list view is left without an adapter.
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

public class DailyForecastActivity extends BaseActivity {

    // Settings
    protected ArrayList<String> forecasts;
    String unit;

    // View
    ListView listView;

    // IHMain
    private IHMain ihMain;

    /**
     * Maps Calendar.DAY_OF_WEEK values (1 for Sunday through 7 for Saturday) to localized names
     * from string resources. Any other value yields the literal "unknown".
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
        setContentView(ResourceIds.LayoutIds.activity_daily_forecast);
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
                forecasts = (ArrayList<String>) this.getIntent().getSerializableExtra("dayForecast");
                unit = bundle.getString("unit");
                // The mapping happens once, here. A unit other than metric or imperial passes
                // through unchanged and is appended as it is. A missing unit makes equals throw,
                // and that lands in the catch below.
                if (unit.equals("metric")) {
                    unit = "°C";
                } else if (unit.equals("imperial")) {
                    unit = "°F";
                }
                listView = (ListView) findViewById(ResourceIds.ViewIds.main_list);
                ArrayList<String> date = new ArrayList<String>();
                ArrayList<String> icon = new ArrayList<String>();
                ArrayList<String> temperature = new ArrayList<String>();
                ArrayList<String> description = new ArrayList<String>();

                // Each element is read as a JSON object with dt, weather and temp fields. A
                // missing field throws and abandons the whole list.
                JSONArray dt = new JSONArray(forecasts);

                for (int i = 0; i < dt.length(); i++) {
                    JSONObject forecastDay = dt.getJSONObject(i);

                    // Date
                    String timestamp = forecastDay.getString("dt");
                    // dt is in Unix seconds, and multiplying by 1000 gives milliseconds:
                    // "1500000000" becomes 1500000000000. The Calendar then applies the device's
                    // default time zone.
                    Date forecastDate = new Date(Long.parseLong(timestamp) * 1000);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(forecastDate);
                    int weekdayInt = cal.get(Calendar.DAY_OF_WEEK);

                    String day = String.valueOf(cal.get(Calendar.DATE));
                    // Single-digit days get a leading zero, so 5 becomes "05".
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12 before padding.
                    // January becomes "01", giving a label like "<weekday> 05/01".
                    String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                    if (month.length() == 1) {
                        month = "0" + month;
                    }

                    date.add(getWeekdayName(weekdayInt) + " " + day + "/" + month);

                    // Icon
                    JSONObject weather = forecastDay.getJSONArray("weather").getJSONObject(0);
                    icon.add(weather.getString("icon"));

                    // Description
                    description.add(weather.getString("description"));

                    // Temperature
                    JSONObject temp = forecastDay.getJSONObject("temp");
                    // The cast truncates toward zero. A min of "12.7" and a max of "20.2" give
                    // "12/20", then " °C" when the unit was metric.
                    int tempMin = (int)Double.parseDouble(temp.getString("min"));
                    int tempMax = (int)Double.parseDouble(temp.getString("max"));
                    String temperatureStr = String.valueOf(tempMin) + "/" + String.valueOf(tempMax);
                    if (unit != null) {
                        temperatureStr += " " + unit;
                    }
                    temperature.add(temperatureStr);
                }
                DailyForecastAdapter adapter;
                // All four lists must have the same length and order, because the adapter reads
                // each of them at the row position.
                adapter = new DailyForecastAdapter(this, date, icon, temperature, description);
                listView.setAdapter(adapter);
            } catch (Throwable e) {
                // Catching Throwable also covers number parsing and the unchecked cast. A failure
                // is only logged, with no message shown to the user.
                IHUtils.logWarnWithError("IH_DailyForecastActivity", "Error getting daily forecast", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
