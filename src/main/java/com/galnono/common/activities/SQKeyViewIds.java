package com.galnono.common.activities;

import com.galnono.common.AppLog;
import com.galnono.common.R;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Key code to button view id of the SQBlaster remote screen. A button of that screen bound to a
 * key code has the id "sqkey_" followed by the code (e.g. sqkey_41); commands without a button go
 * to the screen's "other commands" menu.
 */
final class SQKeyViewIds extends HashMap<String, Integer> {

    private static final String ID_PREFIX = "sqkey_";

    SQKeyViewIds() {
        for (Field field : R.id.class.getFields()) {
            if (field.getName().startsWith(ID_PREFIX)) {
                try {
                    put(field.getName().substring(ID_PREFIX.length()), field.getInt(null));
                } catch (IllegalAccessException e) {
                    AppLog.warn("IH_SQKeyViewIds", "Cannot read id " + field.getName());
                }
            }
        }
    }
}
