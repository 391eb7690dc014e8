/*
 * A confirmation dialog preference that, when accepted, deletes the HIDDEN_DEVICES entry from the
 * default shared preferences.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class ResetHiddenDevicesDialog extends DialogPreference {

    protected Context context;

    protected ResetHiddenDevicesDialog() {
        super(null);
    }

    public ResetHiddenDevicesDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // A negative answer or a dismissed dialog changes nothing.
        if(which == DialogInterface.BUTTON_POSITIVE) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor editPref = sp.edit();
        	
        	editPref.remove("HIDDEN_DEVICES");
        	editPref.commit();
        	
        	// The listener is told of the change with true as the new value; its return value is
        	// ignored, and nothing else is stored.
        	getOnPreferenceChangeListener().onPreferenceChange(this, true);
        }
    }
}
