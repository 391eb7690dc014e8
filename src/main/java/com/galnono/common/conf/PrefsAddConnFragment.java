package com.galnono.common.conf;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

/**
 * Preference fragment that only allows to add remote connectors
 */
public class PrefsAddConnFragment extends android.preference.PreferenceFragment {

	private Integer nbConn = null;
	private IHMain mIHm;

    private void displayAddConnector() {
        // With no object connectors yet, the add-connector entry is opened at once by simulating a
        // click at its position on the screen.
        if (mIHm.getObjectConnectorsCount() == 0){
            // Open add connector dialog
            PreferenceScreen systems_cat = getPreferenceScreen();
            Preference obj = systems_cat.findPreference("prefs_addconnector");
            systems_cat.onItemClick(null, null, obj.getOrder(), 0);
        }
    }

	/**
	 * Rebuilds the connector entries and returns true only when the count grew since the previous
	 * call; the first call, with nbConn still null, only records the count.
	 */
	private boolean reloadConfiguredConnectors()
	{
        PrefsCommon.clearConfiguredConnectors(getPreferenceScreen());
        int nbConfiguredConnectors = PrefsCommon.addConfiguredObjectConnectors(
                getPreferenceManager(), mIHm, getActivity());
		
		// Check if a new view was just added (then close prefs activity to start from scratch)
        // Only exception, when the user has no connectors.
		if (nbConn != null && nbConfiguredConnectors > nbConn) {
            nbConn = nbConfiguredConnectors;
            return true;
        }
        nbConn = nbConfiguredConnectors;
        return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get IHMain
		GalnoNoApplication app = (GalnoNoApplication)getActivity().getApplicationContext();
		mIHm = app.getIhMain();
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.XmlRes.prefs_addconn);
		
		// Add all dynamic elements
		PrefsCommon.setupAddSystemButton(getPreferenceManager(), getActivity());
        displayAddConnector();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reload IHMain
	    IHMain ihMain = ((GalnoNoApplication)getActivity().getApplicationContext()).getIhMain();
		// IHMain is reloaded before counting so that a connector just added by a wizard is
		// included.
		ihMain.performIHMainReload();
		
		// Check if a new view was just added (then close prefs activity to start from scratch)
		if (reloadConfiguredConnectors()) {
			getActivity().finish();
		}
	}
}
