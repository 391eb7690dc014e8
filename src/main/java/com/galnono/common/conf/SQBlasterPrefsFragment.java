/*
 * Supplies this connector's preference XML resource to BoxPrefsFragment.
 */
package com.galnono.common.conf;

import com.galnono.common.XmlResIds;

public class SQBlasterPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getResource() {
        return XmlResIds.prefs_sqblaster;
    }
}
