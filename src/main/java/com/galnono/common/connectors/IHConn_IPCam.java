/*
 * Exposes one network camera, configured by stream and snapshot URLs plus credentials, as a
 * connector and camera handler. The constructor loads these settings from the SharedPreferences
 * file named by the connector's unique id and derives an id prefix. getGroups creates the shared
 * "IC_G_IPCAMS" group, which getDevices requires before it adds the single DevCamera. The camera
 * queries then choose between local and remote URLs, using local ones only when isRemoteImpl() is
 * false and falling back to remote ones otherwise.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IPCamConfWizardActivity;
import com.galnono.common.conf.IPCamPrefsFragment;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.groups.IHGroup;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

public class IHConn_IPCam extends IHConnector implements ICameraHandler {
    static final String TAG = "IH_Conn_IPCam";
    static final String DID_IPCAM1 = "IPC_1";

    public static final String CONN_NAME = "MJPEG/h264/MPEG4 IP Camera";
    public static final String CONN_SHORTNAME = "IC";
    public static final int CONN_DESCRIPTION = R.string.pref_ipcam_description;
    public static final Class<?> CONN_WIZARD = IPCamConfWizardActivity.class;
    public static int CONN_ICON     = R.drawable.system_ipcam;
    public static int CONN_PREFRESOURCE = R.xml.prefs_ipcam;

    /**
     * Each setting defaults to an empty string, and the URL checks below treat "" as not
     * configured.
     */
    private String ipcLogin = "";
    private String ipcPassword = "";
    private String ipcStreamUrl = "";
    private String ipcRemoteStreamUrl = "";
    private String ipcImageUrl = "";
    private String ipcRemoteImageUrl = "";

    public IHConn_IPCam(IHMain ihm) {
        this(ihm, null);
    }

    public IHConn_IPCam(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);

        prefFragmentClass = IPCamPrefsFragment.class;

        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

        ipcLogin = prefs.getString("ipcam_login", "");
        ipcPassword = prefs.getString("ipcam_password", "");
        ipcStreamUrl = prefs.getString("ipcam_streamurl", "");
        ipcRemoteStreamUrl = prefs.getString("ipcam_remotestreamurl", "");
        ipcImageUrl  = prefs.getString("ipcam_imageurl", "");
        ipcRemoteImageUrl = prefs.getString("ipcam_remoteimageurl", "");

        setCommonParameters(prefs);

        // Avoids doubling the prefix: an id "IC_3" yields "IC_3_", while "cam" yields "IC_cam_".
        if (mUniqueId != null && mUniqueId.startsWith("IC_")) {
            mPrefix = mUniqueId+"_";
        } else {
            mPrefix = "IC_"+mUniqueId+"_";
        }
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }


    @Override
    public void getDevices(boolean forceAuthent) {
        IHUtils.logInfo(TAG, "Getting devices...");
        // Returns without adding a camera if getGroups has not yet created this group, leaving
        // mShouldReload unchanged.
        IHGroup g = mIHm.findGroupFromUniqueID("IC_G_IPCAMS");
        if (g==null) {
            return;
        }

        // With prefix "IC_3_" the device id becomes "IC_3_IPC_1", so ids differ per connector
        // instance.
        String devId = mPrefix+DID_IPCAM1;

        DevCamera dev = new DevCamera(this, devId);
        dev.setSystemName(getInstanceName());
        dev.setRawId(DID_IPCAM1);
        dev.setCapabilities(false, false);
        // The device always gets the local URLs here; getCameraURL and getCameraSnapshotURL pick
        // local or remote at request time.
        dev.setURL(ipcStreamUrl);
        dev.setSnapshotURL(ipcImageUrl);
        dev.setAuth(ipcLogin, ipcPassword);
        dev.addGroup(g);
        mIHm.addDevice(dev);

        // Counts every device registered under this connector in mIHm, not just the one added
        // above.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());

        mShouldReload=false;
    }

    @Override
    public void getGroups(boolean forceAuthent) {
        IHUtils.logInfo(TAG, "Getting groups...");
        mShouldReload=false;

        IHGroup g = mIHm.findGroupFromUniqueID("IC_G_IPCAMS");
        if (g==null) {
            // Created only when missing; later calls reuse the group found by its unique id.
            g = new IHGroup(mIHm, "IC_G_IPCAMS", this);
            g.setName(mIHm.getContext().getString(R.string.menu_ipcam));
            mIHm.addGroup(g);
        }
    }

    @Override
    public void clearCache() {
        // Nothing
    }

    /* Camera */

    @Override
    public boolean getCameraStreamCapability(DevCamera dev) {
        // dev is not consulted. For example, with isRemoteImpl() true, a local URL set and no
        // remote URL, this returns false.
        return (!isRemoteImpl() && !ipcStreamUrl.equals("")) || (!ipcRemoteStreamUrl.equals(""));
    }

    @Override
    public String getCameraURL(DevCamera dev) {
        // Same order as the capability check, so a true capability always matches a non-empty URL
        // here.
        if (!isRemoteImpl() && !ipcStreamUrl.equals("")) {
            return ipcStreamUrl;
        } else if (!ipcRemoteStreamUrl.equals("")){
            return ipcRemoteStreamUrl;
        } else {
            return "";
        }
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera dev) {
        return (!isRemoteImpl() && !ipcImageUrl.equals("")) || (!ipcRemoteImageUrl.equals(""));
    }

    @Override
    public HttpGet getCameraSnapshotURL(DevCamera dev) {
        if (!isRemoteImpl() && !ipcImageUrl.equals("")) {
            // new HttpGet throws on a malformed URI; the exception is logged and null is returned,
            // the same as when no URL is configured.
            HttpGet httpget = null;
            try {
                httpget = new HttpGet(ipcImageUrl);
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logError(TAG, "Error getting snapshotLocal url", e);
            }
            return httpget;
        } else if (!ipcRemoteImageUrl.equals("")){
            HttpGet httpget = null;
            try {
                httpget = new HttpGet(ipcRemoteImageUrl);
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logError(TAG, "Error getting snapshotRemote url", e);
            }
            return httpget;
        } else {
            return null;
        }
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera dev) {
        // No extra headers are supplied; the credentials set on the device in getDevices are not
        // added here.
        return null;
    }

}
