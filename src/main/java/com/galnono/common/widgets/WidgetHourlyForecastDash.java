/*
 * Dashboard tile that shows the first two entries of a weather device's hourly forecast, each as a
 * local HH:mm time, an icon and a temperature with a unit suffix. setupWidget looks up and caches
 * the six views, fills them, and installs tap and long-press handlers on the background.
 * updateWidget refills the same cached views on later refreshes, so setupWidget must have run
 * first. Both read each forecast entry as a JSON object with a seconds timestamp "dt", a "weather"
 * array whose first item holds an "icon" name, and a "main" object holding "temp". enterEditMode
 * turns off clicking on the tile's views before handing over to the base class.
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
import com.galnono.common.devices.DevWeather;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.weather.HourlyForecastActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetHourlyForecastDash extends IHDashDeviceWidget {

    private static final String TAG = "IH_WidgetHourlyForecastDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_hour_forecast_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_hour_forecast_dash_desc;

    protected ArrayList<String> hourForecast;
    /**
     * Unit suffix computed by updateWidget: °C, °F or the raw unit string; setupWidget builds its
     * own local suffix and never sets this field.
     */
    String unit;

    private DevWeather devVirt;

    /**
     * View references cached by enterEditMode and setupWidget; updateWidget uses them without
     * looking them up again.
     */
    TextView tvHour1 = null;
    TextView tvTemp1 = null;
    ImageView ibIcon1 = null;
    TextView tvHour2 = null;
    TextView tvTemp2 = null;
    ImageView ibIcon2 = null;

    public WidgetHourlyForecastDash(Context context) {
        this(context, null);
    }

    public WidgetHourlyForecastDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // prevent on/off clicking
    @Override
    public void enterEditMode(OnTouchListener layoutModeDefinedOntouchListener){
        // Looks the views up itself rather than relying on setupWidget having run; any view
        // missing from the layout is skipped by its null check.
        tvHour1 = (TextView) findViewById(ResourceIds.ViewIds.date_time1);
        ibIcon1 = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon1);
        tvTemp1 = (TextView) findViewById(ResourceIds.ViewIds.temperature1);
        tvHour2 = (TextView) findViewById(ResourceIds.ViewIds.date_time2);
        ibIcon2 = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon2);
        tvTemp2 = (TextView) findViewById(ResourceIds.ViewIds.temperature2);
        LinearLayout bgWidget = (LinearLayout) findViewById(ResourceIds.ViewIds.dashwidget_bg);
        if (tvHour1 != null) {
            tvHour1.setClickable(false);
            tvHour1.setLongClickable(false);
        }
        if(ibIcon1 != null) {
            ibIcon1.setClickable(false);
            ibIcon1.setLongClickable(false);
        }
        if(tvTemp1 != null) {
            tvTemp1.setClickable(false);
            tvTemp1.setLongClickable(false);
        }
        if (tvHour2 != null) {
            tvHour2.setClickable(false);
            tvHour2.setLongClickable(false);
        }
        if(ibIcon2 != null) {
            ibIcon2.setClickable(false);
            ibIcon2.setLongClickable(false);
        }
        if(tvTemp2 != null) {
            tvTemp2.setClickable(false);
            tvTemp2.setLongClickable(false);
        }
        if(bgWidget != null){
            bgWidget.setClickable(false);
            bgWidget.setLongClickable(false);
        }
        // The clickable flags are cleared before the base class gets the edit-mode listener, so
        // the tap and long-press handlers from setupWidget stop firing from touches; calling
        // setupWidget again re-enables them, because setting a click listener makes a view
        // clickable again.
        super.enterEditMode(layoutModeDefinedOntouchListener);
    }

    @Override
    public void setDevice(IHDevice mDevice) {
        super.setDevice(mDevice);
        // Keeps the device cast to DevWeather; the cast throws ClassCastException for any other
        // device type.
        devVirt = (DevWeather) this.mDevice;
    }

    @Override
    public void setupWidget() {
        // The base setup runs first; the views are then looked up and cached in the fields for
        // updateWidget.
        super.setupWidget();
        tvHour1 = (TextView) findViewById(ResourceIds.ViewIds.date_time1);
        ibIcon1 = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon1);
        tvTemp1 = (TextView) findViewById(ResourceIds.ViewIds.temperature1);
        tvHour2 = (TextView) findViewById(ResourceIds.ViewIds.date_time2);
        ibIcon2 = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon2);
        tvTemp2 = (TextView) findViewById(ResourceIds.ViewIds.temperature2);

        // Skip if nothing to do
        if (isDemoMode()) {
        } else if (this.mDevice == null) {
        } else {
            DevWeather devWeather = (DevWeather) this.mDevice;
            ((TextView) findViewById(ResourceIds.ViewIds.device_name)).setText(this.mDevice.getName());
            String unitas = devWeather.getWeatherUnits();
            ArrayList<String> hhf = devWeather.getHourForecast();
            // A null forecast shows N/A for both times and temperatures, and the icons keep
            // whatever image they had.
            if (hhf == null) {
                tvHour1.setText("N/A");
                tvTemp1.setText("N/A");
                tvHour2.setText("N/A");
                tvTemp2.setText("N/A");
            } else {
                // Maps the unit name to a degree symbol: metric becomes °C, imperial becomes °F,
                // and any other value stays exactly as given.
                if (unitas.equals("metric")) {
                    unitas = "°C";
                } else if (unitas.equals("imperial")) {
                    unitas = "°F";
                }
                try {
                    // Only the first two entries are read. A list shorter than two, a missing key
                    // or a non-numeric dt throws, and the catch below logs it before any view is
                    // changed, so the previous values stay on screen.
                    JSONArray jsonArr = new JSONArray(hhf);
                    JSONObject HH1 = jsonArr.getJSONObject(0);
                    JSONObject HH2 = jsonArr.getJSONObject(1);


                    String dt1 = HH1.getString("dt");
                    String dt2 = HH2.getString("dt");
                    // dt holds seconds since the epoch and is multiplied by 1000 to get the
                    // milliseconds Date expects; the Calendar then reads it in the device's
                    // default time zone.
                    Date date1 = new Date(Long.parseLong(dt1) * 1000);
                    Date date2 = new Date(Long.parseLong(dt2) * 1000);
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTime(date1);
                    cal2.setTime(date2);
                    String hour1 = String.valueOf(cal1.get(Calendar.HOUR_OF_DAY));
                    String hour2 = String.valueOf(cal2.get(Calendar.HOUR_OF_DAY));
                    // Pads single digits to two, so hour 7 and minute 5 become "07:05" rather than
                    // "7:5".
                    if (hour1.length() == 1){
                        hour1 = "0" + hour1;
                    }
                    if (hour2.length() == 1){
                        hour2 = "0" + hour2;
                    }
                    String minute1 = String.valueOf(cal1.get(Calendar.MINUTE));
                    String minute2 = String.valueOf(cal2.get(Calendar.MINUTE));
                    if (minute1.length() == 1){
                        minute1 = "0" + minute1;
                    }
                    if (minute2.length() == 1){
                        minute2 = "0" + minute2;
                    }
                    dt1 = hour1 + ":" + minute1;
                    dt2 = hour2 + ":" + minute2;

                    JSONArray wfr1 = HH1.getJSONArray("weather");
                    JSONArray wfr2 = HH2.getJSONArray("weather");
                    // Only the first weather condition of each hour supplies the icon.
                    JSONObject wr1 = wfr1.getJSONObject(0);
                    JSONObject wr2 = wfr2.getJSONObject(0);
                    String icon1 = wr1.getString("icon");
                    String icon2 = wr2.getString("icon");

                    JSONObject mf1 = HH1.getJSONObject("main");
                    JSONObject mf2 = HH2.getJSONObject("main");
                    String temp1 = mf1.getString("temp");
                    String temp2 = mf2.getString("temp");
                    // The suffix is added after a space, so temp 21.5 with metric units shows
                    // "21.5 °C"; an empty unit string adds nothing.
                    if (unitas != null && !unitas.equals("")) {
                        temp1 += " " + unitas;
                        temp2 += " " + unitas;
                    }

                    tvHour1.setText(dt1);
                    Context ctx1 = ibIcon1.getContext();
                    // The icon name gets the weather_ prefix and is resolved as a drawable by name
                    // at run time; getIdentifier returns 0 when no such drawable exists.
                    int resId1 = ctx1.getResources().getIdentifier("weather_" + icon1, "drawable", ctx1.getPackageName());
                    ibIcon1.setImageResource(resId1);
                    tvTemp1.setText(temp1);
                    tvHour2.setText(dt2);
                    Context ctx2 = ibIcon1.getContext();
                    int resId2 = ctx2.getResources().getIdentifier("weather_" + icon2, "drawable", ctx2.getPackageName());
                    ibIcon2.setImageResource(resId2);
                    tvTemp2.setText(temp2);
                } catch (Throwable t) {
                    IHUtils.logWarnWithError(TAG, "Error getting hourly forecast", t);
                }
            }
            // Handlers are attached to the background layout, which enterEditMode later makes
            // unclickable.
            LinearLayout bgWidget = (LinearLayout) findViewById(ResourceIds.ViewIds.dashwidget_bg);
            if (bgWidget != null) {
                bgWidget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open hourly forecast activity
                        try {
                            // Reads the device again at tap time, so the page gets the forecast
                            // list and unit name current at that moment rather than what was shown
                            // at setup; the unit is passed unconverted.
                            DevWeather devWeather = (DevWeather) mDevice;
                            Context context = getContext();
                            Intent intent = new Intent(context, HourlyForecastActivity.class);
                            intent.putExtra("hourForecast", devWeather.getHourForecast());
                            intent.putExtra("unit", devWeather.getWeatherUnits());
                            getContext().startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            // Any failure, such as a device that is not a DevWeather or an
                            // activity that cannot be started, is logged and reported with a long
                            // toast instead of propagating.
                            IHUtils.logWarnWithError(TAG, "Could not open hourly forecast page", e);
                            Toast.makeText(getContext(), "Error openning the hourly forecast page", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Captures the widget because inside the anonymous listener, this refers to the
                // listener itself.
                final IHDashWidget widget = this;
                // A long press marks this tile as the dashboard's dragged widget and opens its
                // popup menu; the activity field must hold a DashboardActivity or the cast throws.
                bgWidget.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((DashboardActivity)activity).draggedWidget = widget;
                        showPopupMenu();
                        // Returning true consumes the long press, so the tap handler does not also
                        // run when the finger lifts.
                        return true;
                    }
                });
            }

        }
    }

    @Override
    public void updateWidget() {
        // Runs the base refresh first and, unlike setupWidget, does not check demo mode: any
        // attached device is redrawn.
        super.updateWidget();
        if (this.mDevice != null) {
            DevWeather devWeather = (DevWeather) this.mDevice;
            ((TextView) findViewById(ResourceIds.ViewIds.device_name)).setText(this.mDevice.getName());
            ArrayList<String> hhf = devWeather.getHourForecast();
            if (hhf == null) {
                tvHour1.setText("N/A");
                tvTemp1.setText("N/A");
                tvHour2.setText("N/A");
                tvTemp2.setText("N/A");
            } else {
                try {
                    // The suffix comes from the unit field: metric and imperial become °C and
                    // °F. Any other unit value is used exactly as given.
                    String unitas = devWeather.getWeatherUnits();
                    if (unitas.equals("metric")) {
                        unit = "°C";
                    } else if (unitas.equals("imperial")) {
                        unit = "°F";
                    } else {
                        unit = unitas;
                    }
                    // Parsing mirrors setupWidget: only entries 0 and 1 are read, and any failure
                    // is caught below with the views left as they were.
                    JSONArray jsonArr = new JSONArray(hhf);
                    JSONObject HH1 = jsonArr.getJSONObject(0);
                    JSONObject HH2 = jsonArr.getJSONObject(1);
                    String dt1 = HH1.getString("dt");
                    String dt2 = HH2.getString("dt");
                    Date date1 = new Date(Long.parseLong(dt1) * 1000);
                    Date date2 = new Date(Long.parseLong(dt2) * 1000);
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTime(date1);
                    cal2.setTime(date2);
                    String hour1 = String.valueOf(cal1.get(Calendar.HOUR_OF_DAY));
                    String hour2 = String.valueOf(cal2.get(Calendar.HOUR_OF_DAY));
                    if (hour1.length() == 1){
                        hour1 = "0" + hour1;
                    }
                    if (hour2.length() == 1){
                        hour2 = "0" + hour2;
                    }
                    String minute1 = String.valueOf(cal1.get(Calendar.MINUTE));
                    String minute2 = String.valueOf(cal2.get(Calendar.MINUTE));
                    if (minute1.length() == 1){
                        minute1 = "0" + minute1;
                    }
                    if (minute2.length() == 1){
                        minute2 = "0" + minute2;
                    }
                    dt1 = hour1 + ":" + minute1;
                    dt2 = hour2 + ":" + minute2;
                    JSONArray wfr1 = HH1.getJSONArray("weather");
                    JSONArray wfr2 = HH2.getJSONArray("weather");
                    JSONObject wr1 = wfr1.getJSONObject(0);
                    JSONObject wr2 = wfr2.getJSONObject(0);
                    String icon1 = wr1.getString("icon");
                    String icon2 = wr2.getString("icon");
                    JSONObject mf1 = HH1.getJSONObject("main");
                    JSONObject mf2 = HH2.getJSONObject("main");
                    String temp1 = mf1.getString("temp");
                    String temp2 = mf2.getString("temp");
                    // The check is on the raw unit name, so imperial with temp 70 gives "70 °F",
                    // while an empty unit adds no suffix.
                    if (unitas != null && !unitas.equals("")) {
                        temp1 += " " + unit;
                        temp2 += " " + unit;
                    }
                    tvHour1.setText(dt1);
                    Context ctx1 = ibIcon1.getContext();
                    int resId1 = ctx1.getResources().getIdentifier("weather_" + icon1, "drawable", ctx1.getPackageName());
                    ibIcon1.setImageResource(resId1);
                    tvTemp1.setText(temp1);
                    tvHour2.setText(dt2);
                    Context ctx2 = ibIcon1.getContext();
                    int resId2 = ctx2.getResources().getIdentifier("weather_" + icon2, "drawable", ctx2.getPackageName());
                    ibIcon2.setImageResource(resId2);
                    tvTemp2.setText(temp2);
                } catch (Throwable t) {
                    IHUtils.logWarnWithError(TAG, "Error getting hourly forecast", t);
                }
            }
        }
        // updateUIElements runs whether or not a device is attached.
        updateUIElements();
    }
}
