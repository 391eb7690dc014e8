package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class MyFoxPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        // Points the shared BoxPrefsFragment at the Myfox preferences XML resource.
        return ResourceIds.XmlRes.prefs_myfox;
    }
}
