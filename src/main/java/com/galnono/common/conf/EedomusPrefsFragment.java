/*
 * Supplies the prefs_eedomus XML resource id through getResource to the base fragment.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds.XmlRes;

public class EedomusPrefsFragment extends BoxPrefsFragment {

	@Override
	public int getResource() {
		return XmlRes.prefs_eedomus;
	}
}
