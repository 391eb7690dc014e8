package com.galnono.common.conf;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

/**
 * Preference fragment for the usage settings
 */
@SuppressLint("NewApi")
public class PrefsUsageFragment extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.XmlRes.prefs_usage);
		
		// The XML screen is loaded first, then filled in using the IHMain held by the application.
		GalnoNoApplication app = (GalnoNoApplication)getActivity().getApplicationContext();
		IHMain ihm = app.getIhMain();
		
		// Init usage preferences
		PrefsCommon.initUsagePrefScreen(getPreferenceManager(),
				getActivity(), ihm);
	}
}
