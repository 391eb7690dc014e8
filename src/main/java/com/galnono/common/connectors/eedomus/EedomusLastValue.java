/*
 * Reads a list as a device's last value: element 0 is the device id, element 1 the value text and
 * element 2 the change time, which can also be parsed to a Date.
 */
package com.galnono.common.connectors.eedomus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Representation of an Eedomus last value.
 */
public class EedomusLastValue extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public int getDeviceId() {
        return (Integer)get(0);
    }

    public String getLastDateChange() {
        return (String)get(2);
    }

    public Date getLastDateChangeObj() {
        String dateString = getLastDateChange();
        // Empty text, a date starting with 0000, or a parse failure all end in null.
        if (!dateString.equals("") && !dateString.startsWith("0000")) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                return simpleDateFormat.parse(dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getLastValue() {
        return (String)get(1);
    }
}
