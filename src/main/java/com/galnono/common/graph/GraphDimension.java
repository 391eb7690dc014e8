package com.galnono.common.graph;

import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;
import com.galnono.common.R;

/**
 * One plottable series of a sensor: graphType picks the screen that opens it and dataType picks
 * what it plots. The main flag is only stored here.
 */
public class GraphDimension {

    public static final int GENERIC_GRAPH = 1;
    public static final int ZIBASE_GRAPH = 2;

    private ADevSensor device = null;
    /**
     * 0 means no graph; showGraph ignores any type not above zero, and only GENERIC_GRAPH and
     * ZIBASE_GRAPH open a screen.
     */
    private int graphType = 0;
    private int dataType = 0;
    private boolean main = false;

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
     * Builds a new Unit on every call; the result is whatever Unit reports for this data type.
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
        // Several codes share one Unit: 20 is looked up as Unit(1) and 8 as Unit(7), so paired
        // codes get the same icon. Unlisted codes get the generic drawable even when a device is
        // set.
        switch (dataType) {
            case 1:
            case 20: return device != null ? new Unit(1).getDefaultDashboardIcon(device) : R.drawable.sensor_temp;
            case 2:
            case 28: return device != null ? new Unit(2).getDefaultDashboardIcon(device) : R.drawable.si_15341_co2;
            case 3:
            case 12: return device != null ? new Unit(3).getDefaultDashboardIcon(device) : R.drawable.sensor_current;
            case 4:
            case 14: return device != null ? new Unit(4).getDefaultDashboardIcon(device) : R.drawable.sensor_hum;
            case 10: return device != null ? new Unit(10).getDefaultDashboardIcon(device) : R.drawable.sensor_temphum;
            case 5: return device != null ? new Unit(5).getDefaultDashboardIcon(device) : R.drawable.wid_decibel;
            case 6: return device != null ? new Unit(6).getDefaultDashboardIcon(device) : R.drawable.wid_pressure;
            case 7:
            case 8: return device != null ? new Unit(7).getDefaultDashboardIcon(device) : R.drawable.wid_rain;
            case 9: return device != null ? new Unit(9).getDefaultDashboardIcon(device) : R.drawable.wid_wind;
            case 11: return device != null ? new Unit(11).getDefaultDashboardIcon(device) : R.drawable.ic_insert_chart_black_48dp;
            case 13: return device != null ? new Unit(13).getDefaultDashboardIcon(device) : R.drawable.sensor_lum;
            case 15: return device != null ? new Unit(15).getDefaultDashboardIcon(device) : R.drawable.sensor_uv;
            default: return R.drawable.sensor_generic;
        }
    }

    public boolean isMain() {
        return main;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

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
