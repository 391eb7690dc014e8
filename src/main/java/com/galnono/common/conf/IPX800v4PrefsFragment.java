/*
 * Supplies the prefs_ipx800v4 XML preference screen to BoxPrefsFragment through getResource.
 */
package com.galnono.common.conf;

import com.galnono.common.R;

public class IPX800v4PrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        return R.xml.prefs_ipx800v4;
    }
}
