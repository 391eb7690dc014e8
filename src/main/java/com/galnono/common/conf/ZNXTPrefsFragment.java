/*
 * Preference screen for the ZNXT connector, inflated from the prefs_znxt XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class ZNXTPrefsFragment extends BoxPrefsFragment {

    @Override
    public int getResource() { return R.xml.prefs_znxt; }

}
