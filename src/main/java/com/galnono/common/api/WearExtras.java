/*
 * Validates an extras Bundle for a wear device action, which needs an action type and, depending
 * on that type, a device id and a parameter. The key strings are built once from this class's
 * package name.
 */
package com.galnono.common.api;

import android.os.Bundle;

public final class WearExtras {
    /**
     * Throws if called at all, for example through reflection, so the class only ever serves as a
     * holder for constants and the static check.
     */
    private WearExtras() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Keys are prefixed with the package name, for example "com.galnono.common.api.ACTIONTYPE".
     */
    public static final String ACTION_TYPE_EXTRA = WearExtras.class.getPackage().getName() + ".ACTIONTYPE";
    public static final String DEVICE_ID_EXTRA = WearExtras.class.getPackage().getName() + ".DEVICEID";
    public static final String PARAM_EXTRA = WearExtras.class.getPackage().getName() + ".PARAM";

    public static boolean hasValidExtras(Bundle extras) {
        if (extras == null)
            return false;

        if (!extras.containsKey(ACTION_TYPE_EXTRA))
            return false;

        // Action types 0 and 2-5 need a device id, 6 and 7 also need a parameter
        int iDevAction = extras.getInt(ACTION_TYPE_EXTRA);
        if (iDevAction == 0 ||
            iDevAction == 2 ||
            iDevAction == 3 ||
            iDevAction == 4 ||
            iDevAction == 5)
            return  extras.containsKey(DEVICE_ID_EXTRA) ;

        if (
            iDevAction == 6 ||
            iDevAction == 7)
            return extras.containsKey(DEVICE_ID_EXTRA) && extras.containsKey(PARAM_EXTRA);

        // Type 1 needs no other key, and any other type, including a negative one, is rejected.
        return (iDevAction == 1);
    }
}
