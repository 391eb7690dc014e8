/*
 * Supplies the NexusNero settings screen by handing BoxPrefsFragment the prefs_nexusnero XML
 * resource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class NexusNeroPrefsFragment extends BoxPrefsFragment {

    @Override
    public int getResource() {
        return R.XmlRes.prefs_nexusnero;
    }
}
