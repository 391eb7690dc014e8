/*
 * Supplies the prefs_iss XML preference screen to BoxPrefsFragment through getResource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class ISSPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        return R.xml.prefs_iss;
    }
}
