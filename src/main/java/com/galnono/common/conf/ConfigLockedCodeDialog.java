/*
 * Unlocks configuration: once the parent PinDialog accepts the code, LOCK_CONFIG is set to false
 * and committed in default preferences, then the activity's showSettings is called.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.common.PinDialog;

public class ConfigLockedCodeDialog extends PinDialog {

    public ConfigLockedCodeDialog(Activity activity, String code) {
        super(activity, code);
    }

    @Override
    protected void codeResultOK(String result) {
        super.codeResultOK(result);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("LOCK_CONFIG", false);
        ed.commit();

        activity.showSettings();
    }
}
