/*
 * Edits the settings of one connector by loading the layout named in the pref_resource extra into
 * a SharedPreferences file named after the connid extra. While resumed, the activity listens for
 * changes: each change refreshes that preference's summary and marks preferences dirty through
 * IHMain. Switching pref_activated on is undone, with a notice, when the licence's connector limit
 * is already reached. onPause removes the listener that onResume registers, and an account picked
 * for request code 193 is passed on to PrefsHelper.
 */
package com.galnono.common.conf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.galnono.common.AppLog;
import com.galnono.common.Constants;
import com.galnono.common.StringResIds;
import com.galnono.common.activities.BasePreferenceActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.InfoDialog;
import com.galnono.common.license.LicenseManager;

/**
 * Connector preferences activity.
 */
public class PrefsActivityBoxOldStyle extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    IHMain main;

    String title;

    String connId = "";

    /**
     * Activity creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.verbose("IH_PrefsActivityBoxOldStyle", "onCreate()");
        
        main =((GalnoNoApplication)getApplicationContext()).getIhMain();

        Bundle extras = getIntent().getExtras();
        
        // -1 marks a missing layout id; with no extras, the id and connId keep their defaults,
        // nothing is loaded, and the preference screen stays null.
        int iPrefRes = -1;
        if(extras != null) {
            iPrefRes = extras.getInt("pref_resource", -1);
            title = extras.getString("pref_title");
            if(title == null)
                title = "System Preference";
            
            connId = extras.getString("connid");
            if(connId == null)
            	connId = "";
        }

        if(iPrefRes != -1 && !connId.equals("")) {
        	AppLog.info("IH_PrefsActivityBoxOldStyle", "onCreate() connid = "+ connId);
            // The file name and mode must be set before addPreferencesFromResource, so the loaded
            // preferences read and write this connector's private file instead of the default one.
            getPreferenceManager().setSharedPreferencesName(connId);
            getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);

            addPreferencesFromResource(iPrefRes);

            // Patch the intent to add the "connid" parameter to the child activity
            Preference wizBase = findPreference("pref_startwizard");
            if(wizBase != null)
            	wizBase.getIntent().putExtra("connid", connId);

            // Patch also the deletion dialog
            DeleteConnectorPrefDialog deConfDialog = (DeleteConnectorPrefDialog)findPreference("deleteConnDialog");
            deConfDialog.connid = connId;
            deConfDialog.prefActivity = this;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result data is read only on RESULT_OK; other request codes are ignored.
        switch (requestCode) {
            case 193:
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    PrefsHelper.onAccountChosen(this, accountName);
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Reverts only when the switch has just been turned on and the active count is at or above
        // the limit; e.g. with a limit of 2 and 2 active connectors, the value is written back to
        // false. That write fires this listener again, but getBoolean then returns false, so it
        // does not loop.
        if(key.equals("pref_activated")
           && sharedPreferences.contains("pref_activated")
           && sharedPreferences.getBoolean("pref_activated", true)
           && ((GalnoNoApplication)getApplicationContext()).getIhMain().getActiveObjectConnectorsCount() >= LicenseManager.getInstance().getMaxConnectors()) {

            // Connector limit reached: switch the preference back off
            sharedPreferences.edit().putBoolean("pref_activated", false).commit();
            (new InfoDialog(this, StringResIds.liteversion_nbconn)).show();
        }

        // findPreference returns null for keys not on this screen, and updateSummary accepts null.
        Preference pref = findPreference(key);
        updateSummary(sharedPreferences, pref);
        IHMain.setPrefsDirty(true, this);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        super.onResume();
        AppLog.verbose("IH_PrefsActivityBoxOldStyle", "onResume()");

        setTitle(title);

        // No preferences were loaded, so there is nothing to summarise or listen to.
        if(getPreferenceScreen() == null)
            return;

        applySummaries(getPreferenceScreen());

        // Registered on the screen's own file, the per-connector one, and removed again in
        // onPause, so no callbacks arrive while the activity is not in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        AppLog.verbose("IH_PrefsActivityBoxOldStyle", "onPause()");

        if(getPreferenceScreen() == null)
            return;
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Applies summaries to preferences.
     * @param group
     */
    @SuppressWarnings("deprecation")
	private void applySummaries(PreferenceGroup group) {
        // Go through all preferences and set a summary if it contains text
        SharedPreferences settings = getPreferenceScreen().getSharedPreferences();

        int count = group.getPreferenceCount();
        for(int i = 0; i < count; i++) {
            Preference pref = group.getPreference(i);
            // Nested groups are walked recursively, so leaf preferences at any depth get a
            // summary.
            if(pref instanceof PreferenceGroup) {
                applySummaries((PreferenceGroup)pref);
            } else {
                updateSummary(settings, pref);
            }
        }
    }

    /**
     * Updates a preference summary.
     * @param settings
     * @param pref
     */
    @SuppressWarnings("deprecation")
	public void updateSummary(SharedPreferences settings, Preference pref) {
        // Only keys listed in Constants.summaryPrefKeys show their stored value; a missing or
        // empty value leaves the summary as the layout defines it.
        boolean doUpdate = false;
        
        if(pref != null 
                && Constants.summaryPrefKeys.contains(pref.getKey()))
            doUpdate = true;
        
        if(doUpdate) {
            String newText = settings.getString(pref.getKey(), null);
            if(newText != null && !newText.equals(""))
                pref.setSummary(newText);
        }        
    }
}
