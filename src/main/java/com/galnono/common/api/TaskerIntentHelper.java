package com.galnono.common.api;

import android.content.Intent;
import android.os.Bundle;

import com.galnono.common.IHUtils;

/**
 * Checks the intents and setting bundles that a Locale/Tasker host sends to the plug-in, and logs
 * what is wrong with them. A bundle is the one TaskerPlgEditActivity saves: an action type, a
 * device id for actions on a device, and a parameter for dimmer (6) and colour (7) actions.
 */
public final class TaskerIntentHelper {

    private static final String TAG = "IH_TaskerIntentHelper";

    private TaskerIntentHelper() {
    }

    /**
     * @return true when the intent and its extras can be read
     */
    public static boolean validateIntent(Intent intent) {
        if (intent == null) {
            IHUtils.logWarn(TAG, "Plug-in intent is null");
            return false;
        }
        try {
            // Reading an extra unparcels them all: a host sending classes we don't know fails here.
            intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
            intent.getStringExtra(com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB);
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Plug-in intent extras cannot be read", e);
            return false;
        }
        return true;
    }

    /**
     * A null bundle (a new setting) is valid.
     * @return true when the bundle holds the keys its action type needs, with their types
     */
    public static boolean validateBundle(Bundle bundle) {
        if (bundle == null) {
            return true;
        }
        try {
            if (!bundle.containsKey(WearExtras.ACTION_TYPE_EXTRA)) {
                IHUtils.logWarn(TAG, "Plug-in bundle has no " + WearExtras.ACTION_TYPE_EXTRA);
                return false;
            }
            Object actionType = bundle.get(WearExtras.ACTION_TYPE_EXTRA);
            if (!(actionType instanceof Integer)) {
                IHUtils.logWarn(TAG, WearExtras.ACTION_TYPE_EXTRA + " is not an int: " + actionType);
                return false;
            }
            int type = (Integer) actionType;
            if (type < 0 || type > 7) {
                IHUtils.logWarn(TAG, "Unknown plug-in action type " + type);
                return false;
            }
            // Every action but voice recognition (1) works on a device
            if (type != 1 && !isString(bundle, WearExtras.DEVICE_ID_EXTRA)) {
                IHUtils.logWarn(TAG, "Plug-in action " + type + " has no device id");
                return false;
            }
            if ((type == 6 || type == 7) && !isString(bundle, WearExtras.PARAM_EXTRA)) {
                IHUtils.logWarn(TAG, "Plug-in action " + type + " has no parameter");
                return false;
            }
            for (String key : bundle.keySet()) {
                if (!key.equals(WearExtras.ACTION_TYPE_EXTRA) && !key.equals(WearExtras.DEVICE_ID_EXTRA)
                        && !key.equals(WearExtras.PARAM_EXTRA)) {
                    // Hosts may add keys of their own: noted, not refused
                    IHUtils.logDebug(TAG, "Other key in plug-in bundle: " + key);
                }
            }
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Plug-in bundle cannot be read", e);
            return false;
        }
        return true;
    }

    private static boolean isString(Bundle bundle, String key) {
        return bundle.get(key) instanceof String;
    }
}
