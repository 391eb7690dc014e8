package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Helper class to get a sensors information.
 */
public class KoubachiSensor {

    /** Root of the sensor definition. */
    public KoubachiSensorParams sensor;

    /** Get datapoints belonging to the sensor. */
    public ArrayList<KoubachiDataPoint> getDataPoints() {
        ArrayList<KoubachiDataPoint> points = null;

        if (sensor != null) {
            // Returns the definition's own list, so changes to it affect the sensor.
            points = sensor.data;
        }

        return points;
    }

    /** Get sensor type ID. */
    public int getType() {
        // -1 marks a missing definition, which a lookup matches only when asked for typeId -1.
        int sensorId = -1;

        if (sensor != null) {
            sensorId = sensor.sensor_type_id;
        }

        return sensorId;
    }
}
