/*
 * Describes one plotted series: the sensor it comes from, which graph type should show it, the
 * data type code it plots, and a main flag. GraphUtils.showGraph switches on the graph type, so
 * the default 0, or any value other than the two constants, opens no screen. The data type code
 * drives both the Unit behind getDisplay and the icon chosen in getIcon. Every field can be
 * changed through setters, and the device may be null, in which case getIcon falls back to static
 * drawables.
 */
package com.galnono.common.graph;

import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;
import com.galnono.common.R;

public class GraphDimension {

    /**
     * GraphUtils.showGraph opens GraphActivity with the device id, this data type and a timeframe
     * for 1, and ZiGraphActivity with only the device id for 2, so dataType has no effect on that
     * second path.
     */
    public static final int GENERIC_GRAPH = 1;
    public static final int ZIBASE_GRAPH = 2;

    private ADevSensor device = null;
    /**
     * Must be positive for showGraph to act. 0 means no graph, and other positive values are only
     * logged as unknown.
     */
    private int graphType = 0;
    private int dataType = 0;
    private boolean main = false;

    /**
     * dev may be null. main stays false unless the four-argument constructor or setMain sets it.
     */
    public GraphDimension(ADevSensor dev, int graphType, int dataType) {
        this.device = dev;
        this.graphType = graphType;
        this.dataType = dataType;
    }

    public GraphDimension(ADevSensor dev, int graphType, int dataType, boolean main) {
        this(dev, graphType, dataType);
        this.main = main;
    }

    public int getDataType() {
        return dataType;
    }

    public ADevSensor getDevice() {
        return device;
    }

    /**
     * Builds a new Unit from the current code on each call and caches nothing, so a later
     * setDataType shows up in the next result.
     */
    public int getDisplay() {
        Unit unit = new Unit(dataType);
        return unit.getDisplay();

    }

    public int getGraphType() {
        return graphType;
    }

    // Uses the device's dashboard icon when a device is attached, a static drawable otherwise
    public int getIcon() {
        // Paired codes share one Unit, so they get the same icon. Unlisted codes get the generic
        // drawable even when a device is set.
        switch (dataType) {
            case Unit.DATA_TYPE_TEMPERATURE:
            case Unit.DATA_TYPE_SPTEMPERATURE: return device != null ? new Unit(Unit.DATA_TYPE_TEMPERATURE).getDefaultDashboardIcon(device) : R.drawable.sensor_temp;
            case Unit.DATA_TYPE_CO2:
            case Unit.DATA_TYPE_CO2_INTENSITY: return device != null ? new Unit(Unit.DATA_TYPE_CO2).getDefaultDashboardIcon(device) : R.drawable.si_15341_co2;
            case Unit.DATA_TYPE_ELECTRICITY:
            case Unit.DATA_TYPE_ELECTRICITYACC: return device != null ? new Unit(Unit.DATA_TYPE_ELECTRICITY).getDefaultDashboardIcon(device) : R.drawable.sensor_current;
            case Unit.DATA_TYPE_HYGROMETRY:
            case Unit.DATA_TYPE_SOILMOISTURE: return device != null ? new Unit(Unit.DATA_TYPE_HYGROMETRY).getDefaultDashboardIcon(device) : R.drawable.sensor_hum;
            case Unit.DATA_TYPE_TEMPHUM: return device != null ? new Unit(Unit.DATA_TYPE_TEMPHUM).getDefaultDashboardIcon(device) : R.drawable.sensor_temphum;
            case Unit.DATA_TYPE_NOISE: return device != null ? new Unit(Unit.DATA_TYPE_NOISE).getDefaultDashboardIcon(device) : R.drawable.wid_decibel;
            case Unit.DATA_TYPE_PRESSURE: return device != null ? new Unit(Unit.DATA_TYPE_PRESSURE).getDefaultDashboardIcon(device) : R.drawable.wid_pressure;
            case Unit.DATA_TYPE_RAIN:
            case Unit.DATA_TYPE_RAINACC: return device != null ? new Unit(Unit.DATA_TYPE_RAIN).getDefaultDashboardIcon(device) : R.drawable.wid_rain;
            case Unit.DATA_TYPE_WIND: return device != null ? new Unit(Unit.DATA_TYPE_WIND).getDefaultDashboardIcon(device) : R.drawable.wid_wind;
            case Unit.DATA_TYPE_UNKNOWN: return device != null ? new Unit(Unit.DATA_TYPE_UNKNOWN).getDefaultDashboardIcon(device) : R.drawable.ic_insert_chart_black_48dp;
            case Unit.DATA_TYPE_LUMINOSITY: return device != null ? new Unit(Unit.DATA_TYPE_LUMINOSITY).getDefaultDashboardIcon(device) : R.drawable.sensor_lum;
            case Unit.DATA_TYPE_UV: return device != null ? new Unit(Unit.DATA_TYPE_UV).getDefaultDashboardIcon(device) : R.drawable.sensor_uv;
            default: return R.drawable.sensor_generic;
        }
    }

    public boolean isMain() {
        return main;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Passing null here switches getIcon from the device's dashboard icons to the static
     * drawables.
     */
    public void setDevice(ADevSensor dev) {
        this.device = dev;
    }

    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

    public void setMain(boolean main) {
        this.main = main;
    }


}
