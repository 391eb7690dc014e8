/*
 * Supplies the LightManager preferences XML resource to the shared BoxPrefsFragment screen.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class LightManagerPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        return ResourceIds.XmlRes.prefs_lightmanager;
    }
}
