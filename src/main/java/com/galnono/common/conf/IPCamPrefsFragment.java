/*
 * Supplies the IP camera preference layout to the shared box preference fragment.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds.XmlRes;

public class IPCamPrefsFragment extends BoxPrefsFragment {

    @Override
    public int getResource() {
        return XmlRes.prefs_ipcam;
    }
}
