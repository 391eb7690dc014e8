package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.HashMap;

/**
 * Open data device showing an image downloaded from a path (URL), with optional HTTP headers.
 */
public class DevOpenDataImage extends IHDevice {

    private String mPath = null;
    private HashMap<String, String> mHeaders = null;

    public DevOpenDataImage(IHConnector ihconn, String did) {
        super(ihconn, did);
        setType(DEVTYPE_SERVICE);
        setStatusUnknown(false);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_OPEN_DATA.list, 0);
    }

    /**
     * @return HTTP headers to send with the image request, or null if none.
     */
    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * @return Image path (URL), or null if not set yet.
     */
    public String getPath() {
        return mPath;
    }

    public void setHeaders(HashMap<String, String> headers) {
        mHeaders = headers;
    }

    /**
     * Set image path; observers are told when it changes.
     */
    public void setPath(String path) {
        if (path == null ? mPath != null : !path.equals(mPath)) {
            mPath = path;
            setChanged();
        }

        if (hasChanged()) {
            notifyObservers();
        }
    }
}
