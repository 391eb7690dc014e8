/*
 * Preference fragment that differs from its base only by loading the prefs_ctrlableui6 XML
 * resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class CtrlableUI6PrefsFragment extends BoxPrefsFragment {
    public CtrlableUI6PrefsFragment() {
    }

    @Override
    public int getResource() { return R.xml.prefs_ctrlableui6; }
}
