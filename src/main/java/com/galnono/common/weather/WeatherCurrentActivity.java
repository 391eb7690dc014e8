/*
 * Shows the current weather from a map passed in the starting intent, plus two buttons that open
 * the hourly and daily forecast screens. onCreate starts every displayed value at "N/A" and tries
 * to read temperature, humidity, pressure, description, wind speed and sunrise/sunset from the map
 * as JSON. It then fills the views whether or not that reading succeeded. The forecast lists and
 * the unit name are kept in fields so the button listeners can forward them under the extra keys
 * that HourlyForecastActivity and DailyForecastActivity read. Sunrise and sunset go through
 * formatTimestamp, which leaves non-numeric text untouched.
 */
package com.galnono.common.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class WeatherCurrentActivity extends BaseActivity {

    // Settings
    protected HashMap<String, String> currentWeather;
    /**
     * Held from onCreate so the hourly button listener can forward it unchanged. dayForecast below
     * serves the daily button the same way.
     */
    protected ArrayList<String> hourForecast;
    protected ArrayList<String> dayForecast;
    protected String weatherIcon;
    /**
     * The raw unit name, such as metric or imperial, is forwarded as it is because each forecast
     * screen does its own mapping to a degree suffix.
     */
    String unit;

    // View
    TextView currentTemperatureView;
    TextView minMaxView;
    TextView descriptionView;
    ImageView weatherIconView;
    TextView pressureText;
    TextView pressureValue;
    TextView humidityText;
    TextView humidityValue;
    TextView windText;
    TextView windValue;
    TextView sunriseText;
    TextView sunriseValue;
    TextView sunsetText;
    TextView sunsetValue;
    Button hourlyButton;
    Button dailyButton;

    // IHMain
    private IHMain ihMain;

    /**
     * Pads to two characters: 7 becomes "07", while 12 stays "12". Here it only receives clock
     * fields, which run from 0 to 23 or 0 to 59.
     */
    private String padTwoDigits(int iint) {

       String sNum = Integer.toString(iint);
       if(sNum.length() == 1) {
           sNum = "0" + sNum;
       }
       return sNum;
    }

    /**
     * Input is Unix seconds as text; appending "000" turns it into milliseconds, so "1500000000"
     * becomes 1500000000000. Hours, minutes and seconds follow the device's default time zone.
     * Non-numeric text, such as the N/A default, is returned as it is.
     */
    private String formatTimestamp(String timestamp) {
        String formattedTimestamp = "";
        if (!timestamp.matches("\\d+")) return timestamp;
        // A digit string too long for a long makes parseLong throw. The callers sit outside the
        // try block in onCreate.
        Date date = new Date(Long.parseLong(timestamp + "000"));
        formattedTimestamp = padTwoDigits(date.getHours()) + ":" + padTwoDigits(date.getMinutes()) + ":" + padTwoDigits(date.getSeconds());
        return formattedTimestamp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_current_weather);
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
        // These defaults stay for every value not reached. If parsing fails partway, values read
        // before the failure keep their parsed text and later ones show "N/A".
        String temp = "N/A";
        String tempMin = "N/A";
        String tempMax = "N/A";
        String pressure = "N/A";
        String humidity = "N/A";
        String windSpeed = "N/A";
        String description = "N/A";
        String sunrise = "N/A";
        String sunset = "N/A";
        // With no extras at all, none of the views below is filled and neither forecast button is
        // wired.
        if (bundle != null) {

            try {
                currentWeather = (HashMap<String, String>) this.getIntent().getSerializableExtra("currentWeather");
                // The forecast lists and the icon are read before any JSON parsing, so a parsing
                // failure further down still leaves them in place for the buttons.
                hourForecast = (ArrayList<String>) this.getIntent().getSerializableExtra("hourForecast");
                dayForecast = (ArrayList<String>) this.getIntent().getSerializableExtra("dayForecast");
                weatherIcon = bundle.getString("weatherIcon");
                unit = bundle.getString("unit");
                // The map is wrapped as a JSON object, and main, weather[0], wind and sys are read
                // as nested objects. Each getString throws when its key is absent.
                JSONObject curWeather = new JSONObject(currentWeather);
                JSONObject mainObj = curWeather.getJSONObject("main");

                // Temperature
                temp = mainObj.getString("temp");
                tempMin = mainObj.getString("temp_min");
                tempMax = mainObj.getString("temp_max");

                // Humidity
                humidity = mainObj.getString("humidity");

                // Pressure
                pressure = mainObj.getString("pressure");

                // Description
                JSONObject weather = curWeather.getJSONArray("weather").getJSONObject(0);
                description = weather.getString("description");

                // Wind
                JSONObject wind = curWeather.getJSONObject("wind");
                windSpeed = wind.getString("speed");

                // Sunrise, sunset
                JSONObject sys = curWeather.getJSONObject("sys");
                sunrise = sys.getString("sunrise");
                sunset = sys.getString("sunset");
            } catch (Throwable e) {
                // Keep the N/A defaults
            }

            // Current temperature
            currentTemperatureView = (TextView) findViewById(ResourceIds.ViewIds.current_temperature);
            String format = "";
            // This runs outside the try, so unit must be non-null whenever extras exist. Metric
            // gives "°C", imperial gives "°F", and anything else gives an empty suffix, so a temp
            // of "21.3" with metric shows "21.3 °C".
            if (unit.equals("metric")) {
                format = "°C";
            } else if (unit.equals("imperial")) {
                format = "°F";
            }
            currentTemperatureView.setText(temp + " " + format);

            // Temperature min/max
            minMaxView = (TextView) findViewById(ResourceIds.ViewIds.min_max_temperature);
            // Shows min and max with one shared suffix, as in "18/24 °C".
            minMaxView.setText(tempMin + "/" + tempMax + " " + format);

            // Description
            descriptionView = (TextView) findViewById(ResourceIds.ViewIds.weather_description);
            descriptionView.setText(description);

            // Icon
            weatherIconView = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon);
            Context context = weatherIconView.getContext();
            // The drawable name is "weather_" plus the icon extra, looked up in this app's
            // package. getIdentifier returns 0 when nothing matches.
            int id = context.getResources().getIdentifier("weather_" + weatherIcon, "drawable", context.getPackageName());
            weatherIconView.setImageResource(id);

            // Pressure
            pressureText = (TextView) findViewById(ResourceIds.ViewIds.pressure_text);
            pressureText.setText(context.getResources().getString(ResourceIds.StringIds.weather_pressure));
            pressureValue = (TextView) findViewById(ResourceIds.ViewIds.pressure_value);
            // Pressure shows the raw text, then a space, then the localized pressure unit string.
            pressureValue.setText(pressure + " " + context.getResources().getString(ResourceIds.StringIds.weather_pressure_unit));

            // Humidity
            humidityText = (TextView) findViewById(ResourceIds.ViewIds.humidity_text);
            humidityText.setText(context.getResources().getString(ResourceIds.StringIds.weather_humidity));
            humidityValue = (TextView) findViewById(ResourceIds.ViewIds.humidity_value);
            // The percent sign is appended directly, so "65" shows as "65%".
            humidityValue.setText(humidity + "%");

            // Wind
            windText = (TextView) findViewById(ResourceIds.ViewIds.wind_text);
            windText.setText(context.getResources().getString(ResourceIds.StringIds.weather_wind_speed));
            windValue = (TextView) findViewById(ResourceIds.ViewIds.wind_value);
            // The wind unit is always " m/s", whatever the unit extra says.
            windValue.setText(windSpeed + " m/s");

            // Sunrise
            sunriseText = (TextView) findViewById(ResourceIds.ViewIds.sunrise_text);
            sunriseText.setText(context.getResources().getString(ResourceIds.StringIds.weather_sunrise));
            sunriseValue = (TextView) findViewById(ResourceIds.ViewIds.sunrise_value);
            // Unix seconds become HH:mm:ss in the device's time zone, while "N/A" passes through
            // unchanged.
            sunriseValue.setText(formatTimestamp(sunrise));

            // Hourly forecast button
            hourlyButton = (Button) findViewById(ResourceIds.ViewIds.hourly_forecast_button);
            hourlyButton.setText(context.getResources().getString(ResourceIds.StringIds.weather_hourly_forecast));
            // The listener reads hourForecast and unit from the fields when clicked. Its extra
            // keys match the ones HourlyForecastActivity reads.
            hourlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, HourlyForecastActivity.class);

                        intent.putExtra("hourForecast", hourForecast); // put the array list into the intent
                        intent.putExtra("unit", unit);

                        startActivity(intent);
                    } catch (Exception e) {
                        // A failure to start the screen is logged and shown as a long toast
                        // instead of propagating.
                        IHUtils.logWarnWithError("IH_WeatherCurrentActivity", "Could not open hourly forecast page", e);
                        Toast.makeText(getApplicationContext(), "Error openning the hourly forecast page", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // sunset
            sunsetText = (TextView) findViewById(ResourceIds.ViewIds.sunset_text);
            sunsetText.setText(context.getResources().getString(ResourceIds.StringIds.weather_sunset));
            sunsetValue = (TextView) findViewById(ResourceIds.ViewIds.sunset_value);
            sunsetValue.setText(formatTimestamp(sunset));

            // Daily forecast
            dailyButton = (Button) findViewById(ResourceIds.ViewIds.daily_forecast_button);
            dailyButton.setText(context.getResources().getString(ResourceIds.StringIds.weather_daily_forecast));
            // Mirrors the hourly button, using the "dayForecast" key that DailyForecastActivity
            // reads.
            dailyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, DailyForecastActivity.class);

                        intent.putExtra("dayForecast", dayForecast); // put the array list into the intent
                        intent.putExtra("unit", unit);

                        startActivity(intent);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_WeatherCurrentActivity", "Could not open daily forecast page", e);
                        Toast.makeText(getApplicationContext(), "Error openning the daily forecast page", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
