package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.IHDevice;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface to implement to provide history values for graphs.
 */
public interface IGraphableHandler extends IHConnectorInterface {

    /**
     * Get history values of a device.
     * @param dev Device to read values of.
     * @param dimension Graph dimension (kind of value) wanted.
     * @param from Start date.
     * @param to End date.
     * @return List of (timestamp, value) pairs, or null if an error occurred.
     */
    List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int dimension, Date from, Date to);
}
