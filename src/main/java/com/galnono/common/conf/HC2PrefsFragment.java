/*
 * Supplies the prefs_hc2 XML resource to BoxPrefsFragment through getResource.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class HC2PrefsFragment extends BoxPrefsFragment {

    public int getResource() {
        return ResourceIds.XmlRes.prefs_hc2;
    }

}
