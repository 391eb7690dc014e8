package com.galnono.common.conf;

import com.galnono.common.R;

/**
 * Provides the Koubachi preference XML to the shared box settings screen.
 */
public class KoubachiPrefsFragment extends BoxPrefsFragment {
	
	@Override
	public int getResource() {
		return R.xml.prefs_koubachi;
	}
}
