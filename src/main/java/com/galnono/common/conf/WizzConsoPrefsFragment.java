/*
 * Preferences screen for this connector, loaded from the prefs_wizzconso XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

/**
 * Fragment for prefs
 */
public class WizzConsoPrefsFragment extends BoxPrefsFragment {
	@Override
	public int getResource() {
		return R.xml.prefs_wizzconso;
	}
}
