package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class NetatmoThermPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        // Points the shared BoxPrefsFragment at the Netatmo thermostat preferences XML resource.
        return ResourceIds.XmlRes.prefs_netatmotherm;
    }
}
