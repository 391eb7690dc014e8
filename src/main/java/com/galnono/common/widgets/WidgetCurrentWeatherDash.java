/*
 * Dashboard tile for a weather device that shows the current temperature, the min/max
 * temperatures, a description and a weather icon; taps open WeatherCurrentActivity. setupWidget
 * caches the text and icon views, fills them from the device and attaches tap and long-press
 * handlers to the background and the icon. updateWidget later refreshes the same values through
 * the cached views, so setupWidget has to run first. Both methods derive a degree suffix from the
 * device's unit system and keep it in the unit field. In demo mode, or with no device, setupWidget
 * only caches the views.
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

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.weather.WeatherCurrentActivity;

public class WidgetCurrentWeatherDash  extends IHDashDeviceWidget {
    // Resources
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_weather_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_current_weather_dash_desc;

    /**
     * Log tag used when the weather page cannot be opened.
     */
    private static final String TAG = "IH_WidgetWeatherDash";
    private DevWeather devVirt;

    /** Components */
    AutoFitTextView tsCurrTemp = null;
    AutoFitTextView tsMinMaxTemp = null;
    AutoFitTextView tsDescription = null;
    /**
     * Icon view cached by setupWidget; updateWidget draws the refreshed icon into it.
     */
    ImageView weatherIconView = null;
    /**
     * Kept between calls. Units other than "metric" or "imperial" set it to null. No unit suffix
     * is added when it is null or empty.
     */
    String unit;

    /* Local parameters */
    String weatherIcon = null;

    public WidgetCurrentWeatherDash(Context context) {
        this(context, null);
    }

    public WidgetCurrentWeatherDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lifecycle methods */
    @Override
    public void enterEditMode(OnTouchListener touchListener) {
        // Taps and long presses on the icon and background are switched off for edit mode.
        // setOnClickListener makes a view clickable again, so a later setupWidget would re-enable
        // them.
        ImageView weatherIcon = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon);
        LinearLayout mainLay = (LinearLayout) findViewById(ResourceIds.ViewIds.dashwidget_bg);
        if (weatherIcon != null) {
            weatherIcon.setClickable(false);
            weatherIcon.setLongClickable(false);
        }
        if (mainLay != null) {
            mainLay.setClickable(false);
            mainLay.setLongClickable(false);
        }
        super.enterEditMode(touchListener);
    }

    @Override
    public void setDevice(IHDevice d) {
        super.setDevice(d);
        // Keeps the bound device as a DevWeather; the cast throws for any other device type.
        devVirt = (DevWeather) mDevice;
    }

    @Override
    public void setupWidget() {
        // Parent setup runs first; the views below are then looked up and cached for updateWidget.
        super.setupWidget();
        weatherIconView = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon);

        tsCurrTemp = (AutoFitTextView) findViewById(ResourceIds.ViewIds.current_temperature);
        tsMinMaxTemp = (AutoFitTextView) findViewById(ResourceIds.ViewIds.min_max_temperature);
        tsDescription = (AutoFitTextView) findViewById(ResourceIds.ViewIds.weather_description);

        // Demo mode and an unbound device stop here, leaving the cached views with their layout
        // content.
        if (!isDemoMode() && mDevice != null) {
            DevWeather device = (DevWeather) mDevice;
            TextView nameTextView = (TextView) findViewById(ResourceIds.ViewIds.device_name);
            nameTextView.setText(mDevice.getName());
            String weatherUnits = device.getWeatherUnits();
            String tabCurrentValueWind = device.getCurrentWeatherValue();
            if (tabCurrentValueWind == null) {
                tsCurrTemp.setText("N/A");
            } else {
                // Example: value "21" with units "metric" shows "21 °C", with "imperial" it shows
                // "21 °F", and any other unit string shows just "21".
                if (weatherUnits.equals("metric")) {
                    unit = "°C";
                } else if (weatherUnits.equals("imperial")) {
                    unit = "°F";
                } else {
                    unit = null;
                }
                tsCurrTemp.setText(String.valueOf(tabCurrentValueWind));
                if (unit != null && !unit.equals("")) {
                    tsCurrTemp.setText(tabCurrentValueWind + " " + unit);
                } else {
                    tsCurrTemp.setText(String.valueOf(tabCurrentValueWind));
                }
            }

            // min max temp
            String minTemp = device.getCurrentMinTemperature();
            String maxTemp = device.getCurrentMaxTemperature();
            // Both bounds are needed: "12" and "25" in metric give "12/25 °C", and a missing bound
            // gives "N/A". The unit is only recomputed above when a current value exists;
            // otherwise the value kept from an earlier call is used.
            if (minTemp != null && maxTemp != null) {
                tsMinMaxTemp.setText(minTemp + "/" + maxTemp);
                if (unit != null && !unit.equals("")) {
                    tsMinMaxTemp.setText(String.valueOf(minTemp + "/" + maxTemp) + " " + unit);
                } else {
                    tsMinMaxTemp.setText(String.valueOf(minTemp + "/" + maxTemp));
                }
            } else {
                tsMinMaxTemp.setText("N/A");
            }

            // Weather icon
            ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.weather_icon);
            String tabCurrentValueIcon = device.getCurrentWeatherIcon();
            if (tabCurrentValueIcon != null) {
                Context context = iconView.getContext();
                // The drawable name is "weather_" followed by the icon code; getIdentifier returns
                // 0 when the package has no drawable by that name.
                int id = context.getResources().getIdentifier("weather_" + tabCurrentValueIcon, "drawable", context.getPackageName());
                iconView.setImageResource(id);
            }
            // Weather description
            String tabCurrentValue = device.getCurrentWeatherDescription();
            if (tabCurrentValue != null) {
                tsDescription.setText(String.valueOf(tabCurrentValue));
            } else {
                tsDescription.setText("N/A");
            }
            // Tapping and long-pressing the background and the icon behave the same way.
            final LinearLayout mainLay = (LinearLayout) findViewById(ResourceIds.ViewIds.dashwidget_bg);
            if (mainLay != null) {
                mainLay.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    DevWeather device = (DevWeather) mDevice;
                                    Context context = getContext();
                                    Intent intent = new Intent(context, WeatherCurrentActivity.class);
                                    // The extras carry the device's data parameter, current
                                    // weather, hourly and daily forecasts and units, plus the
                                    // weatherIcon field, which is null until updateWidget has run.
                                    intent.putExtra("data", device.getParam("data"));
                                    intent.putExtra("currentWeather", device.getCurrentWeather());
                                    intent.putExtra("hourForecast", device.getHourForecast());
                                    intent.putExtra("dayForecast", device.getDayForecast());
                                    intent.putExtra("weatherIcon", weatherIcon);
                                    intent.putExtra("unit", device.getWeatherUnits());
                                    getContext().startActivity(intent);
                                } catch (Exception e) {
                                    IHUtils.logWarnWithError(TAG, "Could not open map page", e);
                                    Toast.makeText(getContext(), "Error to open the map page", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );
                // Inside the anonymous listener, this refers to the listener, so the widget is
                // captured in a final local.
                final WidgetCurrentWeatherDash widget = this;
                mainLay.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ((DashboardActivity)activity).draggedWidget = (IHDashWidget) widget;
                                // The host activity must be a DashboardActivity; the widget is
                                // recorded as dragged before the popup menu opens.
                                showPopupMenu();
                                // Returning true consumes the long press, so no click is delivered
                                // after it.
                                return true;
                            }
                        }
                );
            }
            if (iconView != null) {
                iconView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    DevWeather device = (DevWeather) mDevice;
                                    Context context = getContext();
                                    Intent intent = new Intent(context, WeatherCurrentActivity.class);
                                    intent.putExtra("data", device.getParam("data"));
                                    intent.putExtra("currentWeather", device.getCurrentWeather());
                                    intent.putExtra("hourForecast", device.getHourForecast());
                                    intent.putExtra("dayForecast", device.getDayForecast());
                                    intent.putExtra("weatherIcon", weatherIcon);
                                    intent.putExtra("unit", device.getWeatherUnits());
                                    getContext().startActivity(intent);
                                } catch (Exception e) {
                                    IHUtils.logWarnWithError(TAG, "Could not open map page", e);
                                    Toast.makeText(getContext(), "Error to open the map page", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );
                final WidgetCurrentWeatherDash widget = this;
                iconView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ((DashboardActivity)activity).draggedWidget = (IHDashWidget) widget;
                                showPopupMenu();
                                return true;
                            }
                        }
                );
            }
        }
    }
    @Override
    public void updateWidget() {
        // Parent update runs first; with no device, only the closing updateUIElements call runs
        // after it.
        super.updateWidget();
        if (mDevice != null) {
            DevWeather device = (DevWeather) mDevice;

            //current Temperature
            String tabCurrentValueWind = device.getCurrentWeatherValue();
            String weatherUnits = device.getWeatherUnits();
            // Stored in the field so the tap handlers pass the latest icon code; it comes from
            // getWeatherIcon, while setupWidget reads getCurrentWeatherIcon.
            weatherIcon = device.getWeatherIcon();

            if (weatherIcon != null) {
                // Uses the view cached by setupWidget and the same weather_ name lookup as in
                // setup.
                Context context = weatherIconView.getContext();
                int id = context.getResources().getIdentifier("weather_"+weatherIcon, "drawable", context.getPackageName());
                weatherIconView.setImageResource(id);
            }

            // Same unit rule as in setupWidget: unrecognised units clear the unit.
            if (weatherUnits.equals("metric")) {
                unit = "°C";
            } else if (weatherUnits.equals("imperial")) {
                unit = "°F";
            } else {
                unit = null;
            }

            // Unlike setupWidget, the unit is recomputed before the null check, so it follows the
            // device's units on every update.
            if (tabCurrentValueWind == null) {
                tsCurrTemp.setText("N/A");
            } else {
                tsCurrTemp.setText(String.valueOf(tabCurrentValueWind));
                if (unit != null && !unit.equals("")) {
                    tsCurrTemp.setText(tabCurrentValueWind + " " + unit);
                } else {
                    tsCurrTemp.setText(String.valueOf(tabCurrentValueWind));
                }
            }

            // Weather description
            String tabCurrentValue = device.getCurrentWeatherDescription();
            if (tabCurrentValue != null) {
                tsDescription.setText(String.valueOf(tabCurrentValue));
            } else {
                tsDescription.setText("N/A");
            }

            String minTemp = device.getCurrentMinTemperature();
            String maxTemp = device.getCurrentMaxTemperature();
            // Same format as in setupWidget, for example "12/25 °F" for imperial; if either bound
            // is missing, "N/A" is shown.
            if (minTemp != null && maxTemp != null) {
                if (unit != null && !unit.equals("")) {
                    tsMinMaxTemp.setText(String.valueOf(minTemp + "/" + maxTemp) + " " + unit);
                } else {
                    tsMinMaxTemp.setText(String.valueOf(minTemp + "/" + maxTemp));
                }
            } else {
                tsMinMaxTemp.setText("N/A");
            }
        }

        // Update UI elements
        updateUIElements();
    }
}
