package com.galnono.common.conf;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galnono.common.LocationHelper;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

/**
 * Preference fragment that only allows to add third-party data connectors
 */
public class PrefsAddDataConnFragment extends android.preference.PreferenceFragment {
    private final static String TAG = "PrefsAddDataConnFragment";

	private Integer nbConn = null;
    private IHMain mIHm;

    private void displayAddConnector() {
        // With no data connectors yet, the add-service entry is opened at once by simulating a
        // click at its position on the screen.
        if (mIHm.getDataConnectorsCount() == 0){
            // Open add connector dialog
            PreferenceScreen systems_cat = getPreferenceScreen();
            Preference obj = systems_cat.findPreference("prefs_add_data_connector");
            systems_cat.onItemClick(null, null, obj.getOrder(), 0);
        }
    }

	/**
	 * Rebuilds the data connector entries and returns true only when the count grew since the
	 * previous call; the first call, with nbConn still null, only records the count.
	 */
	private boolean reloadConfiguredConnectors()
	{
        PrefsCommon.clearConfiguredDataConnectors(getPreferenceScreen());
        int nbConfiguredConnectors = PrefsCommon.addConfiguredDataConnectors(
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
		addPreferencesFromResource(R.XmlRes.prefs_adddataconn);
		
		// Add all dynamic elements
		PrefsCommon.setupAddServiceButton(getPreferenceManager(), getActivity());

        // Request location permission (if not already granted)
        LocationHelper locationHelper = ((GalnoNoApplication) getActivity().getApplicationContext()).getIhMain().getLocation();
        // When there is no location helper, the permission check is skipped.
        if (locationHelper != null)
            locationHelper.checkLocationPermission(getActivity(), app.getApplicationContext());

        displayAddConnector();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reload IHMain
	    IHMain ihMain = ((GalnoNoApplication)getActivity().getApplicationContext()).getIhMain();
		// IHMain is reloaded before counting so that a data connector just added is included.
		ihMain.performIHMainReload();
		
		// Check if a new view was just added (then close prefs activity to start from scratch)
		if (reloadConfiguredConnectors()) {
			getActivity().finish();
		}
	}
}
