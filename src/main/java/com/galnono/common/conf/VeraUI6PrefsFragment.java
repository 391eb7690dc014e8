/*
 * Preferences screen for this connector, built from the prefs_veraui6 XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class VeraUI6PrefsFragment extends BoxPrefsFragment {
	@Override
	public int getResource() {
		return R.xml.prefs_veraui6;
	}

}
