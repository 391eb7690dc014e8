/*
 * Dashboard widget that shows the first two days of a weather device's daily forecast, each day as
 * an icon, a weekday-and-date label, a description and a min/max temperature. setupWidget looks up
 * the eight row views into fields, fills them once, and wires click and long-click handlers on the
 * background view. updateWidget refills the same rows later and so depends on those fields having
 * been filled by setupWidget or enterEditMode. Both fill paths read the forecast list from the
 * device, show "N/A" when the list is null, and turn any parse failure into a logged warning.
 * enterEditMode stops the row views from handling clicks before the base class starts editing.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.weather.DailyForecastActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetDailyForecastDash extends IHDashDeviceWidget {
    private static final String TAG = "IH_WidgetHourlyForecastDash";

    // Constants
    public static int WIDGET_LAYOUTRESOURCE    = ResourceIds.LayoutIds.widget_day_forecast_dash;
    public static int WIDGET_DESCRIPTION       = ResourceIds.StringIds.widget_day_forecast_dash_desc;

    // Fields
    ImageView ibIcon1 = null;
    AutoFitTextView tvDate1 = null;
    AutoFitTextView tvDescription1 = null;
    TextView tvTemp1 = null;
    ImageView ibIcon2 = null;
    AutoFitTextView tvDate2 = null;
    AutoFitTextView tvDescription2 = null;
    TextView tvTemp2 = null;
    /**
     * Temperature suffix chosen in setupWidget: "°C" for metric, "°F" for imperial, otherwise
     * null. updateWidget does not read this field and builds its own suffix.
     */
    String unit;

    // virtual device associated
    private DevWeather devVirt;
    protected ArrayList<String> dayForecast;

    /**
     * Constructor for code use; it passes a null attribute set on to the layout constructor.
     */
    public WidgetDailyForecastDash(Context context) {
        this(context, null);
    }

    public WidgetDailyForecastDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value, where 1 is Sunday and 7 is Saturday, to the localized
     * weekday name from string resources. Any value outside 1 to 7 gives the literal "unknown".
     */
    private String getDayString(int d)
    {
        String w = "unknown";
        switch(d)
        {
            case 1: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_sunday);    break; //  Calendar.SUNDAY:
            case 2: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_monday);    break; //  Calendar.MONDAY:
            case 3: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_tuesday);   break; //  Calendar.TUESDAY:
            case 4: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_wednesday); break; //  Calendar.WEDNESDAY:
            case 5: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_thursday);  break; //  Calendar.THURSDAY:
            case 6: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_friday);    break; //  Calendar.FRIDAY:
            case 7: w = getContext().getResources().getString(ResourceIds.StringIds.week_day_saturday);  break; //  Calendar.SATURDAY:
        }
        return  w;
    }

    /**
     * Turns off click and long-click on every row view and on the background. Only then is the
     * touch listener handed to the base class, so these views no longer act on taps while editing.
     */
    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        // The views are looked up again rather than read from the fields, so this works even if
        // setupWidget has not filled them yet. A lookup returns null when the layout lacks that
        // id, which is why each view is checked below.
        ibIcon1 = (ImageView)findViewById(ResourceIds.ViewIds.weather_icon1);
        tvDate1 = (AutoFitTextView)findViewById(ResourceIds.ViewIds.date_time1);
        tvDescription1 = (AutoFitTextView)findViewById(ResourceIds.ViewIds.description1);
        tvTemp1 = (TextView)findViewById(ResourceIds.ViewIds.temperature1);        ibIcon2 = (ImageView)findViewById(ResourceIds.ViewIds.weather_icon2);
        tvDate2 = (AutoFitTextView)findViewById(ResourceIds.ViewIds.date_time2);
        tvDescription2 = (AutoFitTextView)findViewById(ResourceIds.ViewIds.description2);
        tvTemp2 = (TextView)findViewById(ResourceIds.ViewIds.temperature2);

        LinearLayout llBg = (LinearLayout)findViewById(ResourceIds.ViewIds.dashwidget_bg);

        if (ibIcon1 != null) {
            ibIcon1.setClickable(false);
            ibIcon1.setLongClickable(false);
        }
        if (tvDate1 != null) {
            tvDate1.setClickable(false);
            tvDate1.setLongClickable(false);
        }
        if (tvDescription1 != null) {
            tvDescription1.setClickable(false);
            tvDescription1.setLongClickable(false);
        }
        if (tvTemp1 != null) {
            tvTemp1.setClickable(false);
            tvTemp1.setLongClickable(false);
        }
        if (ibIcon2 != null) {
            ibIcon2.setClickable(false);
            ibIcon2.setLongClickable(false);
        }
        if (tvDate2 != null) {
            tvDate2.setClickable(false);
            tvDate2.setLongClickable(false);
        }
        if (tvDescription2 != null) {
            tvDescription2.setClickable(false);
            tvDescription2.setLongClickable(false);
        }
        if (tvTemp2 != null) {
            tvTemp2.setClickable(false);
            tvTemp2.setLongClickable(false);
        }
        if (llBg != null) {
            llBg.setClickable(false);
            llBg.setLongClickable(false);
        }

        super.enterEditMode(touchListener);
    }

    /**
     * The base class stores the device first; the cast then requires a DevWeather and throws
     * ClassCastException for any other device type.
     */
    @Override
    public void setDevice(IHDevice device) {
        super.setDevice(device);
        devVirt = (DevWeather)mDevice;
    }

    /**
     * Grab UI objects.
     */
    @Override
    public void setupWidget()
    {
        super.setupWidget();

        ibIcon1 = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon1);
        tvDate1 = (AutoFitTextView) findViewById(ResourceIds.ViewIds.date_time1);
        tvDescription1 = (AutoFitTextView) findViewById(ResourceIds.ViewIds.description1);
        tvTemp1 = (TextView) findViewById(ResourceIds.ViewIds.temperature1);
        ibIcon2 = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon2);
        tvDate2 = (AutoFitTextView) findViewById(ResourceIds.ViewIds.date_time2);
        tvDescription2 = (AutoFitTextView) findViewById(ResourceIds.ViewIds.description2);
        tvTemp2 = (TextView) findViewById(ResourceIds.ViewIds.temperature2);

        // In demo mode, or when no device is set, the layout stays as inflated: no name, no
        // forecast and no click handlers.
        if (!isDemoMode() && mDevice != null) {
            DevWeather w = (DevWeather) mDevice;
            ((TextView)findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());

            String weatherUnits = w.getWeatherUnits();

            // A null list means there is no forecast to show. The six text views read "N/A" and
            // the two icons keep whatever image they had.
            final ArrayList<String> dayForecast = w.getDayForecast();
            if (dayForecast == null) {
                tvDate1.setText("N/A");
                tvDescription1.setText("N/A");
                tvTemp1.setText("N/A");
                tvDate2.setText("N/A");
                tvDescription2.setText("N/A");
                tvTemp2.setText("N/A");
            } else {
                // Any unit string other than "metric" or "imperial" sets the unit field to null,
                // and then no suffix is added.
                try {
                    // Unit knowledge
                    if (weatherUnits.equals("metric")) unit = "°C";
                    else if (weatherUnits.equals("imperial")) unit = "°F";
                    else unit = null;

                    // Entries 0 and 1 are the two days shown. Fewer than two entries, an entry
                    // that is not a JSON object, or a missing key throws. The catch below then
                    // logs it, and any views already set in this pass keep their new values.
                    JSONArray dayForecasts = new JSONArray(dayForecast);

                    JSONObject dayObj1 = dayForecasts.getJSONObject(0);
                    JSONObject dayObj2 = dayForecasts.getJSONObject(1);

                    String dtStr = dayObj1.getString("dt");
                    // dt is in seconds since the epoch, so it is multiplied by 1000 to get
                    // milliseconds. The Calendar uses the device's default time zone, so the
                    // weekday and date follow local time.
                    Date timeDay = new java.util.Date(Long.parseLong(dtStr)*1000L);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timeDay);
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    String d = getDayString(day);
                    String date = String.valueOf(calendar.get(Calendar.DATE));
                    // Day and month are zero-padded to two digits, and MONTH counts from 0, hence
                    // the +1. For 5 March the label becomes the weekday name followed by " 05/03".
                    if (date.length() == 1) date = "0" + date;
                    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                    if (month.length() == 1) month = "0" + month;
                    String greggy = d + " " + date + "/" + month;
                    tvDate1.setText(greggy);

                    JSONObject weather = dayObj1.getJSONArray("weather").getJSONObject(0);
                    String icon = weather.getString("icon");
                    // The forecast's icon code is turned into a drawable named "weather_" plus the
                    // code. getIdentifier returns 0 when the app has no drawable with that name.
                    int weatherIconResId = ibIcon1.getContext().getResources().getIdentifier("weather_" + icon, "drawable", ibIcon1.getContext().getPackageName());
                    ibIcon1.setImageResource(weatherIconResId);
                    String descr = weather.getString("description");
                    tvDescription1.setText(descr);

                    // Temp
                    JSONObject temp = dayObj1.getJSONObject("temp");
                    // Each value is parsed as a double and then cast to int, which truncates
                    // toward zero. A min of "-3.9" and a max of "21.7" give "-3/21", and the text
                    // becomes "-3/21 °C" when the unit is metric.
                    String tempMin = String.valueOf((int) Double.parseDouble(temp.getString("min")));
                    String tempMax = String.valueOf((int) Double.parseDouble(temp.getString("max")));
                    String sTemp = tempMin + "/" + tempMax;
                    if (unit != null && !unit.equals("")) sTemp += " " + unit;
                    tvTemp1.setText(sTemp);

                    // 2nd day
                    dtStr = dayObj2.getString("dt");
                    // The second day repeats the same steps, reading entry 1 and writing to the
                    // second row's views.
                    timeDay = new java.util.Date(Long.parseLong(dtStr)*1000L);
                    calendar = Calendar.getInstance();
                    calendar.setTime(timeDay);
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                    d = getDayString(day);
                    date = String.valueOf(calendar.get(Calendar.DATE));
                    if (date.length() == 1) date = "0" + date;
                    month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                    if (month.length() == 1) month = "0" + month;
                    greggy = d + " " + date + "/" + month;
                    tvDate2.setText(greggy);

                    weather = dayObj2.getJSONArray("weather").getJSONObject(0);
                    icon = weather.getString("icon");
                    weatherIconResId = ibIcon2.getContext().getResources().getIdentifier("weather_" + icon, "drawable", ibIcon2.getContext().getPackageName());
                    ibIcon2.setImageResource(weatherIconResId);
                    descr = weather.getString("description");
                    tvDescription2.setText(descr);

                    // Temp
                    temp = dayObj2.getJSONObject("temp");
                    tempMin = String.valueOf((int) Double.parseDouble(temp.getString("min")));
                    tempMax = String.valueOf((int) Double.parseDouble(temp.getString("max")));
                    sTemp = tempMin + "/" + tempMax;
                    if (unit != null && !unit.equals("")) sTemp += " " + unit;
                    tvTemp2.setText(sTemp);
                } catch (Throwable e) {
                    // Any throwable ends the fill at the point of failure and is only logged; for
                    // example, a null unit string throws before any row is set.
                    IHUtils.logWarnWithError(TAG, "Error getting daily forecast", e);
                }
            }

            // The background view takes both gestures for the whole widget. If the layout has no
            // such view, the widget gets no click handlers at all.
            LinearLayout llBg = (LinearLayout)findViewById(ResourceIds.ViewIds.dashwidget_bg);
            if (llBg != null) {
                llBg.setOnClickListener(new OnClickListener() {
                    @Override
                public void onClick(View v) {
                        try {
                            // The forecast and the raw unit string are read again at click time.
                            // The forecast page therefore gets the device's latest data, not what
                            // was drawn during setup.
                            DevWeather w = (DevWeather)mDevice;
                            Context context = getContext();
                            Intent intent = new Intent(context, DailyForecastActivity.class);

                            intent.putExtra("dayForecast", w.getDayForecast());
                            intent.putExtra("unit", w.getWeatherUnits());

                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Could not open daily forecast page", e);
                            // Failures are both logged and shown to the user as a long toast; the
                            // widget itself is left as it was.
                            Toast.makeText(getContext(), "Error openning the daily forecast page", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Held in a final local so the anonymous long-click listener can pass the widget
                // itself to the activity.
                final WidgetDailyForecastDash widget = this;
                // A long press stores this widget as the dashboard activity's dragged widget and
                // then shows its popup menu. It returns true, which consumes the press so no click
                // follows it. The activity field must hold a DashboardActivity, or the cast
                // throws.
                llBg.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        ((DashboardActivity)activity).draggedWidget = widget;
                        widget.showPopupMenu();
                        return true;
                    }
                });

            }
        }
    }
    
    /**
     * Get fresh data
     */
    @Override
    public void updateWidget() 
    {
    	super.updateWidget();

    	// Unlike setupWidget, this path does not check demo mode; it only needs a device to be
    	// set.
    	if (mDevice != null) {
            DevWeather w = (DevWeather) mDevice;
            ((TextView)findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());

            final ArrayList<String> dayForecast = w.getDayForecast();
            if (dayForecast == null) {
                tvDate1.setText("N/A");
                tvDescription1.setText("N/A");
                tvTemp1.setText("N/A");
                tvDate2.setText("N/A");
                tvDescription2.setText("N/A");
                tvTemp2.setText("N/A");
            } else {
                try {
                    // Same parsing as in setupWidget: the first two entries, with failures caught
                    // by the catch below.
                    JSONArray dayForecasts = new JSONArray(dayForecast);

                    JSONObject dayObj1 = dayForecasts.getJSONObject(0);
                    JSONObject dayObj2 = dayForecasts.getJSONObject(1);

                    String dtStr = dayObj1.getString("dt");
                    Date timeDay = new java.util.Date(Long.parseLong(dtStr)*1000L);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timeDay);
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    String d = getDayString(day);
                    String date = String.valueOf(calendar.get(Calendar.DATE));
                    if (date.length() == 1) date = "0" + date;
                    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                    if (month.length() == 1) month = "0" + month;
                    String greggy = d + " " + date + "/" + month;
                    tvDate1.setText(greggy);

                    JSONObject weather = dayObj1.getJSONArray("weather").getJSONObject(0);
                    String icon = weather.getString("icon");
                    int weatherIconResId = ibIcon1.getContext().getResources().getIdentifier("weather_" + icon, "drawable", ibIcon1.getContext().getPackageName());
                    ibIcon1.setImageResource(weatherIconResId);
                    String descr = weather.getString("description");
                    tvDescription1.setText(descr);

                    // Temp
                    JSONObject temp = dayObj1.getJSONObject("temp");
                    String tempMin = String.valueOf((int) Double.parseDouble(temp.getString("min")));
                    String tempMax = String.valueOf((int) Double.parseDouble(temp.getString("max")));
                    // The suffix is worked out here from the raw unit string, not taken from the
                    // unit field. metric and imperial become °C and °F, any other string is
                    // appended as it is, and a null string throws into the catch before the first
                    // temperature is set.
                    String units =  w.getWeatherUnits();
                    if (units.equals("metric")) units = "°C";
                    else if (units.equals("imperial")) units = "°F";
                    // A min of 12.4 and a max of 19.8 with metric units give "12/19 °C".
                    String sTemp = tempMin + "/" + tempMax + " " + units;
                    tvTemp1.setText(sTemp);

                    // 2nd day
                    dtStr = dayObj2.getString("dt");
                    // The second row is built with the same date steps as the first, reading entry
                    // 1.
                    timeDay = new java.util.Date(Long.parseLong(dtStr)*1000L);
                    calendar = Calendar.getInstance();
                    calendar.setTime(timeDay);
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                    d = getDayString(day);
                    date = String.valueOf(calendar.get(Calendar.DATE));
                    if (date.length() == 1) date = "0" + date;
                    month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                    if (month.length() == 1) month = "0" + month;
                    greggy = d + " " + date + "/" + month;
                    tvDate2.setText(greggy);

                    weather = dayObj2.getJSONArray("weather").getJSONObject(0);
                    icon = weather.getString("icon");
                    weatherIconResId = ibIcon2.getContext().getResources().getIdentifier("weather_" + icon, "drawable", ibIcon2.getContext().getPackageName());
                    ibIcon2.setImageResource(weatherIconResId);
                    descr = weather.getString("description");
                    tvDescription2.setText(descr);

                    // Temp
                    temp = dayObj2.getJSONObject("temp");
                    tempMin = String.valueOf((int) Double.parseDouble(temp.getString("min")));
                    tempMax = String.valueOf((int) Double.parseDouble(temp.getString("max")));
                    // Reuses the suffix computed for the first day.
                    sTemp = tempMin + "/" + tempMax + " " + units;
                    tvTemp2.setText(sTemp);
                } catch (Throwable e) {
                    IHUtils.logWarnWithError(TAG, "Error getting daily forecast", e);
                }
            }
        }

    	// Runs even when no device is set, after any forecast text has been written.
    	updateUIElements();
    }
}
