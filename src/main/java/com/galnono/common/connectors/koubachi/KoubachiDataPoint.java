/*
 * Reads a two-element list as a time and a value. A Long or Double time becomes a long, and any
 * other type becomes 0.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Koubachi data point representation.
 */
public class KoubachiDataPoint extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public long getTime() {
        if (get(0) instanceof Long) return (long) ((Long) get(0));
        else if (get(0) instanceof Double) return ((Double) get(0)).longValue();
        else return 0;
    }

    public double getValue() {
        return (Double) get(1);
    }
}
