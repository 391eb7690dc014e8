package com.galnono.common.conf;

import com.galnono.common.R;

/**
 * Provides the KlickH preference XML to the shared box settings screen.
 */
public class KlickHPrefsFragment extends BoxPrefsFragment {
	
	@Override
	public int getResource() {
		return R.xml.prefs_klickh;
	}

}
