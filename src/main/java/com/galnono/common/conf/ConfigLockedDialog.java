/*
 * Shows a cancelable dialog saying the configuration is locked, with a checkbox and an OK button.
 * If the box is ticked when OK is pressed, the stored lock flag is cleared, the settings are
 * opened and the unlock is recorded in analytics. onCreate sets the icon, title, button and
 * inflated body before calling the superclass onCreate, and isChecked can only find the checkbox
 * after that view exists.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.galnono.common.R;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.IHUtils;

public class ConfigLockedDialog extends PopupDialog
{

    public ConfigLockedDialog(Activity activity)
    {
        super(activity);
    }

    /**
     * Looks up the unlock checkbox in the inflated dialog_configlocked layout, so it only works
     * once onCreate has set that view.
     */
    private boolean isChecked()
    {
        CheckBox cb = (CheckBox)this.findViewById(R.id.cb_unlockconfig);
        return cb.isChecked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.setIcon(R.drawable.ic_lock_outline_black_48dp);
        this.setCancelable(true);
        this.setTitle(R.string.menu_configlocked);
        this.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (isChecked())
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Writing false under "LOCK_CONFIG" in the default shared preferences is
                        // the unlock itself, and commit writes it synchronously before the
                        // settings are shown.
                        editor.putBoolean("LOCK_CONFIG", false);
                        editor.commit();
                        activity.showSettings();
                        AnalyticsTracker.getInstance().trackLockConf("false");
                    }
                    // The dialog closes on OK whether or not the box was ticked, and an unticked
                    // box leaves the lock flag unchanged.
                    dialog.dismiss();
                }
            }
        );

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.dialog_configlocked, null);
        int padding = (int)IHUtils.dpToPixels(10, getContext());
        this.setView(layout, padding, 0, padding, 0);
        // The title, button and view are all set before the superclass onCreate runs, so they are
        // in place when it builds the dialog.
        super.onCreate(savedInstanceState);    
    }
}
