package com.galnono.common.connectors.hc2;

import com.galnono.common.IHUtils;

import java.util.HashMap;

/**
 * Status of a Home Center 2 device.
 */
public class HC2Status extends HashMap<String, Object> {

    private static final String TAG = "IH_HC2Status";

    /**
     * Get device ID.
     *
     * @return Value of device id, or -1 if absent.
     */
    public int getDeviceId() {
        // A missing id gives -1, but a present id that is not an Integer throws
        // ClassCastException.
        Object obj = get("id");
        if(obj != null) {
            return (Integer) obj;
        } else return -1;
    }

    /**
     * Get the value of a given field.
     *
     * @param fieldName Field to get value from.
     * @return Field value, empty string if it could not be decoded, or null if absent.
     */
    public String getValue(String fieldName) {
        // The result is null for an absent key and the text of the value otherwise. It is the
        // empty string only if the conversion throws.
        String retval = "";
        Object obj = get(fieldName);
        if(obj != null) {
            if(obj instanceof Integer)
                retval = String.valueOf((Integer) obj);
            else {
                try {
                    retval = String.valueOf(obj);
                } catch(Exception e) {
                    IHUtils.logWarn(TAG, "Error decoding value " + obj);
                }
            }
        } else {
            retval = null;
        }

        return retval;
    }
}
