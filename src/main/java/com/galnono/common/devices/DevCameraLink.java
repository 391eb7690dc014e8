/*
 * Camera-type device with the generic camera icon that only carries a link URL, which stays null
 * until setLinkURL and is returned exactly as stored; it has none of DevCamera's connector calls
 * or credential handling.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevCameraLink extends IHDevice {
    private static final String TAG = "IH_DevCameraLink";

    private String mLinkUrl = null;

    public DevCameraLink(IHConnector conn, String uniqueId) {
        super(conn, uniqueId);
        setType(DEVTYPE_CAMERA);
        setStatusUnknown(false);
    }

    @Override public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CAMERA.list, 0);
    }

    public String getLinkURL() { return mLinkUrl; }

    /**
     * Note that the link URL is not decoded in any way here.
     */
    public void setLinkURL(String url) { mLinkUrl = url; }
}
