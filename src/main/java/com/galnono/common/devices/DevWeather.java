/*
 * Holds weather data for a service device in two separate forms: a raw JSON object exposed as the
 * "data" parameter, and current conditions, forecasts, units and time zone pushed in through
 * setters. The current-condition getters rebuild a JSONObject from the currentWeather map on every
 * call and read fixed paths from it, returning null when any step fails. Each non-JSON setter
 * ignores null, replaces the stored value and notifies observers; setJson and setParam replace the
 * JSON object without notifying.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevWeather extends IHDevice {

    private static final String TAG = "IH_DevWeather";

    /**
     * Not tied to currentWeather or the forecasts; it is only read and written through getJson,
     * setJson and the "data" parameter.
     */
    protected JSONObject data;

    private ArrayList<String> hourForecast;
    private ArrayList<String> dayForecast;
    private HashMap<String, String> currentWeather;
    private String weatherUnits;
    private String cityTimeZone;

    public DevWeather(IHConnector conn, String id) {
        super(conn, id);
        // Set a default type for better handling
        setType(DEVTYPE_SERVICE);
        setStatusUnknown(false);
    }

    /**
     * Reads main.temp_max; a missing key or a value of the wrong type raises inside the try, and
     * the catch turns any such failure into null.
     */
    public String getCurrentMaxTemperature() {
        try {

            JSONObject w = new JSONObject(currentWeather);
            w = w.getJSONObject("main");
            return w.getString("temp_max");
        }
        catch (Throwable e) {
            return null;
        }
    }

    public String getCurrentMinTemperature() {
        try {

            JSONObject w = new JSONObject(currentWeather);
            w = w.getJSONObject("main");
            return w.getString("temp_min");
        }
        catch (Throwable e) {
            return null;
        }
    }

    public HashMap<String, String> getCurrentWeather() {
        return currentWeather;
    }

    /**
     * Takes only the first entry of the weather array, so a single condition is described even
     * when the array holds several.
     */
    public String getCurrentWeatherDescription() {
        try {
            JSONObject w = new JSONObject(currentWeather);
            JSONArray wa = w.getJSONArray("weather");
            w = wa.getJSONObject(0);
            return w.getString("description");
        }
        catch (Throwable e) {
            return null;
        }
    }

    public String getCurrentWeatherIcon() {
        try {
            JSONObject w = new JSONObject(currentWeather);
            JSONArray wa = w.getJSONArray("weather");
            w = wa.getJSONObject(0);
            return w.getString("icon");
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads main.temp, the current temperature, with the same null-on-failure rule as the other
     * current-condition getters.
     */
    public String getCurrentWeatherValue() {
        try {
            JSONObject w = new JSONObject(currentWeather);
            w = w.getJSONObject("main");
            return w.getString("temp");
        }
        catch (Throwable e) {
            return null;
        }
    }

    public ArrayList<String> getDayForecast() {
        return dayForecast;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_WEATHER.list, 0);
    }

    public ArrayList<String> getHourForecast() {
        return hourForecast;
    }

    public JSONObject getJson() {
        return data;
    }
    
    @Override
    public String getParam(String paramName) {
        // Only "data" is answered here; String.valueOf yields the text "null" rather than a null
        // reference when no JSON is set. Every other name goes to the parent.
        if (paramName != null) {
            if (paramName.equals("data")) {
                return String.valueOf(getJson());
            }
        }
        return super.getParam(paramName);
    }

    /**
     * Reads the same weather[0].icon path as getCurrentWeatherIcon and returns the same result.
     */
    public String getWeatherIcon() {
        try {
            JSONObject w = new JSONObject(currentWeather);
            JSONArray wa = w.getJSONArray("weather");
            w = wa.getJSONObject(0);
            return w.getString("icon");
        }
        catch (Throwable e) {
            return null;
        }
    }

    public String getWeatherUnits() {
        return weatherUnits;
    }

    public void setCityTimeZone(String timezone) {
        // A null time zone is ignored and keeps the previous value.
        if (timezone == null) return;
        this.cityTimeZone = timezone;
        // Calling setChanged right before hasChanged makes the check always true, so every
        // non-null call notifies, even when the value is unchanged; the other setters behave
        // alike.
        setChanged();
        if (hasChanged()) notifyObservers();
    }

    public void setCurrentWeather(HashMap<String, String> currentWeather) {
        if (currentWeather == null) return;
        this.currentWeather = currentWeather;
        setChanged();
        if (hasChanged()) notifyObservers();
    }

    public void setDayForecast(ArrayList<String> dayForecast) {
        if (dayForecast == null) return;
        this.dayForecast = dayForecast;
        setChanged();
        if (hasChanged()) notifyObservers();
    }

    public void setHourForecast(ArrayList<String> hourForecast) {
        if (hourForecast == null) return;
        this.hourForecast = hourForecast;
        setChanged();
        if (hasChanged()) notifyObservers();
    }

    public void setJson(JSONObject j) {
        data = j;
    }
    
    @Override
    public void setParam(String paramName, String paramVal) {
        if (paramName != null && paramVal != null) {
            if (paramName.equals("data")) {
                try {
                    // A string that does not parse leaves the previous data in place; the
                    // parameter is passed on to the parent in every case.
                    data = new JSONObject(paramVal);
                }
                catch (Throwable e) { }
            }
        }
        super.setParam(paramName, paramVal);
    }

    public void setWeatherUnits(String units) {
        if (units == null) return;
        this.weatherUnits = units;
        setChanged();
        if (hasChanged()) notifyObservers();
    }
}
