/*
 * Reads a two-element list as a point: element 0 as a whole-number x and element 1 as a decimal y,
 * with 0 for any other type.
 */
package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

/**
 * Representation of an Eedomus data point (x, y).
 */
public class EedomusData extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public Long getX() {
        // A Double x such as 12.9 is truncated to 12.
        if (get(0) instanceof Double) return ((Double)get(0)).longValue();
        else if (get(0) instanceof Long) return (Long)get(0);
        else return 0l;
    }

    public Double getY() {
        if (get(1) instanceof Integer) return ((Integer)get(1)).doubleValue();
        else if (get(1) instanceof Double) return (Double)get(1);
        else return 0.0;
    }
}
