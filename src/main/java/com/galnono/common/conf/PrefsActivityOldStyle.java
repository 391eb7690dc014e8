/*
 * Builds the application's root settings screen from prefs_rootoldstyle and lets PrefsHelper fill
 * in its root, connector, device and general parts. The SW2CONF screen is removed from the
 * prefs_general category unless the licence is premium and debug logging is enabled. Summaries are
 * recomputed on every resume, and an account picked for request code 193 is handed to PrefsHelper.
 */
package com.galnono.common.conf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.galnono.common.AppLog;
import com.galnono.common.StringResIds;
import com.galnono.common.XmlResIds;
import com.galnono.common.activities.BasePreferenceActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.license.LicenseManager;

/**
 * General GalnoNo preferences activity.
 */
public class PrefsActivityOldStyle extends BasePreferenceActivity {

    IHMain main;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("IH_PrefsActivityOldStyle", "onCreate()");

        main =((GalnoNoApplication)getApplicationContext()).getIhMain();

        // Must come first: setupRootScreen is passed getPreferenceScreen(), which exists only once
        // a resource has been added.
        addPreferencesFromResource(XmlResIds.prefs_rootoldstyle);
        PrefsHelper.setupRootScreen(
                getPreferenceScreen(),
                getPreferenceManager(),
                this, main, this);

        PrefsHelper.setupConnectorPreferences(getPreferenceManager(), this, main);

        PrefsHelper.setupDevicePreferences(getPreferenceManager(), this, main);
        PrefsHelper.setupGeneralPreferences(getPreferenceManager(), this);

        // Hide the SW2CONF screen unless both checks pass
        if(!LicenseManager.getInstance().isPremium()
                || !AppLog.isDebugEnabled(this)) {
            // Premium with debug off still hides the screen; only premium with debug on keeps it.
            PreferenceCategory prefCat = (PreferenceCategory)findPreference("prefs_general");
            PreferenceScreen prefSysCons = (PreferenceScreen)findPreference("SW2CONF");
            prefCat.removePreference(prefSysCons);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("IH_PrefsActivityOldStyle","onResume()");
        setTitle(StringResIds.menu_settings);

        // Runs on every resume so summaries reflect whatever changed while the activity was not in
        // front.
        refreshPreferences();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug("IH_PrefsActivityOldStyle","onPause()");
    }

    /**
     * Refresh all preferences summaries.
     */
    private void refreshPreferences() {
        PrefsHelper.updateSummaries(getPreferenceScreen());
        PrefsHelper.refreshSummaries(getPreferenceManager(), main, this);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 193:
                // Result data is read only on RESULT_OK; other request codes fall through
                // untouched.
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    PrefsHelper.onAccountChosen(this, accountName);
                }
                break;
        }
    }
}
