/*
 * Holds a device with a list of key/value parameters, looked up by key ignoring case.
 */
package com.galnono.common.connectors.iss;

import java.util.List;

public class Device {
    public String id;
    public String type;
    public String name;
    public String room;
    public List<DeviceParam> params;

    public DeviceParam getParamByKey(String key) {
        if (params != null) {
            for (DeviceParam p : params) {
                // First match wins, and null entries or keys are skipped.
                if (p != null && p.key != null && p.key.equalsIgnoreCase(key)) return p;
            }
            return null;
        } else return null;
    }

    public String getParamValueByKey(String key) {
        DeviceParam param = getParamByKey(key);
        // Missing gives an empty string, but a found value may be null.
        if (param != null) return param.value;
        else return "";
    }
}
