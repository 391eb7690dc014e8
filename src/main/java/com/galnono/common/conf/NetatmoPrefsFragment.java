package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class NetatmoPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        // Points the shared BoxPrefsFragment at the Netatmo preferences XML resource.
        return ResourceIds.XmlRes.prefs_netatmo;
    }
}
