package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Helper class to get a readings information.
 */
public class KoubachiReadings {

    /** Sensors list. */
    public ArrayList<KoubachiSensor> sensors;

    /** Get data points for a given type of sensor. */
    public ArrayList<KoubachiDataPoint> getDataPoints(int typeId) {
        // The first sensor whose type equals typeId wins. Null sensors, an empty list or no match
        // give null, and a null entry throws.
        KoubachiSensor chosenSensor = null;

        if (sensors != null && sensors.size() > 0) {
            for (KoubachiSensor current : sensors) {
                if (current.getType() == typeId) {
                    chosenSensor = current;
                    break;
                }
            }
        }

        if (chosenSensor != null) {
            // May still be null when the matched sensor has no definition or data.
            return chosenSensor.getDataPoints();
        } else return null;
    }
}
