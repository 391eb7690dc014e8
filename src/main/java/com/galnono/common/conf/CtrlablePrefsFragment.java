/*
 * Preference fragment that differs from its base only by loading the prefs_ctrlable XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class CtrlablePrefsFragment extends BoxPrefsFragment {
    public CtrlablePrefsFragment() {
    }

    @Override
    public int getResource() { return R.xml.prefs_ctrlable; }
}
