/*
 * Preference screen for one connector, bound to a SharedPreferences file named after the connid in
 * its arguments. onActivityCreated binds that file, lets the subclass inflate the screen, fills in
 * summaries and wires the wizard, delete and SSID entries. The change listener is registered only
 * between onResume and onPause. Every change refreshes that key's summary and marks prefs dirty.
 * Turning pref_activated on is checked against the licence limits and reverted when over them.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import com.galnono.common.ConnectorCatalog;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.common.PartnerLicenseDialog;
import com.galnono.common.config.LicenseManager;

public abstract class BoxPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read from the fragment arguments; connid is also the preferences file name.
     */
    public String connid, shortname, name;

    private final static String TAG = "IH_BoxPrefsFragment";

    public abstract int getResource();

    public void buildPreferenceScreen() {
        addPreferencesFromResource(getResource());
    }
    
    /**
     * Walks the preference tree depth-first: groups are descended into and only leaf preferences
     * get a summary.
     */
    private void updateSummaries(SharedPreferences sharedPreferences, PreferenceGroup preferenceGroup) {
    	for(int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
    		Preference pref = preferenceGroup.getPreference(i);
    		if(pref instanceof PreferenceGroup) {
    			updateSummaries(sharedPreferences, (PreferenceGroup) pref);
    		}
    		else {
    			setDynamicSummary(sharedPreferences, pref);
    		}
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // If getArguments() returns null, the exception leaves connid set to an empty string and
        // shortname and name null.
        try {
            connid = getArguments().getString("connid");
            shortname = getArguments().getString("shortname");
            name = getArguments().getString("name");
        } catch (Exception e) {
            connid = "";
        }        
        // Must precede buildPreferenceScreen, so the inflated preferences read and write the
        // connector's own file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(connid);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        buildPreferenceScreen();

        SharedPreferences sharedP = getPreferenceScreen().getSharedPreferences();
        updateSummaries(sharedP, getPreferenceScreen());

        Preference wizardPref = getPreferenceManager().findPreference("pref_startwizard");
        if (wizardPref != null) {
            // Passing connid makes BoxConfWizardActivity start in edit mode for this connector.
            wizardPref.getIntent().putExtra("connid", connid);
            wizardPref.getIntent().putExtra("shortname", shortname);
        }
        
        IHMain ihm = ((GalnoNoApplication) getActivity().getApplicationContext()).getIhMain();

        DeleteConnectorPrefDialog deleteConnPref = (DeleteConnectorPrefDialog)findPreference("deleteConnDialog");
        // A non-deletable connector gets a disabled entry; a deletable one passes the id and
        // activity to the dialog.
        if (deleteConnPref != null) {
            // Check if Delete must be disabled
            if (ihm.isConnectorDeletable(shortname)) {
                deleteConnPref.connid = connid;
                deleteConnPref.prefActivity = getActivity();
            } else {
                deleteConnPref.setEnabled(false);
            }
        }

        // The SSID entry opens ChooseConnectorSSIDDialog for this connector; returning true marks
        // the click as handled.
        Preference ssidPref = findPreference("prefs_conn_ssid");
        if (ssidPref != null) {
            ssidPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ChooseConnectorSSIDDialog ccsDialog = new ChooseConnectorSSIDDialog(getActivity(), connid);
                    ccsDialog.show();
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Changes made while paused were not heard, so summaries are recomputed before listening
        // again.
        updateSummaries(getPreferenceScreen().getSharedPreferences(), getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Activation uses the same strict limit test as the wizard but does not discount this
        // connector, e.g. a limit of 3 with 3 active fails.
        if (key.equals("pref_activated")) {
            CheckBoxPreference activatedPref = (CheckBoxPreference)getPreferenceManager().findPreference("pref_activated");

            // Activated state changed ...
            // In case of activation, we need to check how many connectors are activated because of limitations,
            // either data connectors or object connectors.

            if (sharedPreferences.contains("pref_activated") && sharedPreferences.getBoolean("pref_activated", true)) {
                IHUtils.logWarn("IH_BoxPrefsFragment", "PREF ACTIVATED " + key + " ! " + connid);

                IHMain ihm = ((GalnoNoApplication) getActivity().getApplicationContext()).getIhMain();
                boolean nbConnectorOk = (ihm.getActiveObjectConnectorsCount() < LicenseManager.getInstance().getMaxConnections())? true : false;
                if (ihm.isDataConnector(shortname)) {
                    nbConnectorOk = (ihm.getActiveDataConnectorsCount() < LicenseManager.getInstance().getMaxDataConnections())? true : false;
                }
                if (!nbConnectorOk) {
                    if (LicenseManager.getInstance().isCodeIdValid() || LicenseManager.getInstance().hasStripeLicense()) {
                        String liteMsgData = String.format(getResources().getString(ResourceIds.StringIds.codeidversion_nbconn_data), LicenseManager.getInstance().getMaxDataConnections());
                        String liteMsgObject = String.format(getResources().getString(ResourceIds.StringIds.codeidversion_nbconn_object), LicenseManager.getInstance().getMaxConnections());
                        PartnerLicenseDialog licDialog = new PartnerLicenseDialog(getActivity(), ihm.isDataConnector(shortname) ? liteMsgData : liteMsgObject);
                        licDialog.show();
                    } else {
                        LiteLimitDialog limitDialog = new LiteLimitDialog(getActivity(), ihm.isDataConnector(shortname) ? ResourceIds.StringIds.liteversion_nbconn_data : ResourceIds.StringIds.liteversion_nbconn_object);
                        limitDialog.show();
                    }
                    // Over the limit, false is written back; that commit re-enters this listener
                    // through the deactivation branch below.
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    myEdit.putBoolean("pref_activated", false);
                    myEdit.commit();
                } else {
                    // Connector activated
                    Toast.makeText(getActivity(), name + " " + getActivity().getResources().getString(ResourceIds.StringIds.activated), Toast.LENGTH_LONG).show();
                    // Leaves the screen after a successful activation.
                    getActivity().onBackPressed();
                }
            } else {
                // Connector deactivated
                if (activatedPref.isChecked()) {
                    IHUtils.logWarn("IH_BoxPrefsFragment", "qdseze");
                    activatedPref.setChecked(false);
                } else {
                    Toast.makeText(getActivity(), name + " " + getActivity().getResources().getString(ResourceIds.StringIds.deactivated), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            }
        }

        // Runs for every key, pref_activated included. findPreference may return null for a key
        // with no entry on this screen, and setDynamicSummary accepts that.
        Preference pref = findPreference(key);
        setDynamicSummary(sharedPreferences, pref);
        IHMain.setPrefsDirty(true, getActivity());
    }
    
    public void setDynamicSummary(SharedPreferences sharedPreferences, Preference pref) {
        // Only keys in ConnectorCatalog.refreshKeys show their stored string as summary; a missing
        // or empty value keeps the current summary.
        boolean refresh = (pref != null) && ConnectorCatalog.refreshKeys.contains(pref.getKey());
        if (refresh) {
            String text = sharedPreferences.getString(pref.getKey(), null);
            if (text != null && !text.equals("")){
                pref.setSummary(text);
            }
        }
    }
}
