/*
 * Represents a web service device whose only own state is a URL, which starts as an empty string
 * and is shown as the "URL" entry of the device details.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.LinkedHashMap;

public class DevWeb extends IHDevice {

    private String mUrl;

    public DevWeb(IHConnector conn, String id) {
        super(conn, id);
        mUrl = "";
        // Always set a default type for better handling
        setType(DEVTYPE_SERVICE);
        setStatusUnknown(false);
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // The URL is appended after the parent's entries, unless the parent map already holds a
        // "URL" key, which then keeps its position.
        LinkedHashMap<String, String> details = super.getCustomDetails();
        details.put("URL", getURL());
        return details;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_WEB.list, 0);
    }

    public String getURL() {
        return mUrl;
    }

    public void setURL(String val) {
        mUrl = val;
    }
}
