/*
 * Preference fragment that differs from its base only by loading the prefs_demo XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class DemoPrefsFragment extends BoxPrefsFragment {
    public DemoPrefsFragment() {
    }

    @Override
    public int getResource() { return R.xml.prefs_demo; }
}
