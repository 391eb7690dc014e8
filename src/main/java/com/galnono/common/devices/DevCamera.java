/*
 * Models a network camera whose stream and snapshot addresses are stored with any user:password
 * part removed, and the removed part is kept as HTTP credentials. When the connector passes
 * checkConnector for ICameraHandler or ICameraPTZHandler, URL, capability and PTZ calls are
 * forwarded to it. Otherwise the stored URLs are returned, capabilities report false and PTZ moves
 * do nothing. setLastBitmap keeps a PNG copy of the latest image in a per-connector folder under
 * the app files directory. It rewrites that copy only when the file is missing or at least 30
 * minutes old and savingToDisk is false; the save task's onPreExecute sets that flag and its
 * onPostExecute clears it.
 */
package com.galnono.common.devices;

import android.graphics.Bitmap;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICameraPTZHandler;
import com.galnono.common.IHUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class DevCamera extends IHDevice {
    private static final String TAG = "IH_DevCamera";

    private String  mUrl            = "";
    private String  snapUrl         = "";
    private String  mLogin          = "";
    private String  mPassword       = "";
    private Boolean mNoRefresh      = false;
    private boolean capabilityPTZ    = false;
    private boolean capabilityPreset = false;

    /**
     * setLastBitmap checks this flag so that a second save task is not started while one is
     * already marked as running.
     */
    private boolean savingToDisk    = false;

    public DevCamera(IHConnector conn, String uniqueId) {
        super(conn, uniqueId);
        setType(DEVTYPE_CAMERA);
        setStatusUnknown(false);
    }

    private String decodeUrl(String rawUrl) {
        if(rawUrl == null || rawUrl.equals(""))
            return "";
        URL url = null;
        try {
            url = new URL(rawUrl);
            String userInfo = url.getUserInfo();
            if(userInfo != null) {
                // The limit of 2 keeps any further colons in the password, so "u:a:b" gives login
                // "u" and password "a:b". A lone "u" gives an empty password.
                String auth[] = userInfo.split(":", 2);
                if(auth.length == 1) {
                    setAuth(auth[0], "");
                } else if(auth.length > 1) {
                    setAuth(auth[0], auth[1]);
                }
            }
        } catch(Exception gex) {
            IHUtils.logWarn(TAG, "Could not parse url " + rawUrl);
            return "";
        }

        // A port of -1 means the URL has none, so no ":port" part is written; getFile keeps the
        // path and query but not a #fragment.
        if(url.getPort() == -1)
            return url.getProtocol() + "://" + url.getHost() + url.getFile();
        else
            return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + url.getFile();
    }

    /**
     * Each call builds a new task; the bitmap passed to launch is written to getDiskCacheFile on
     * the background side.
     */
    private IHAsyncTask<Bitmap, Void, Boolean> getSaveCacheTask() {
        return new IHAsyncTask<Bitmap, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Bitmap... params) {
                File file = getDiskCacheFile();
                Bitmap bitmap = params[0];
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so Android ignores the quality value 70 here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                    out.close();
                    IHUtils.logDebug(TAG, "Saved successfully to disk " + file.getName() + " - " + getName());
                } catch(Exception ex) {
                    IHUtils.logError(TAG, "Error while saving to disk " + getName(), ex);
                } finally {
                    // This closes the stream when compress or the first close threw; closing again
                    // after success does no harm.
                    if(out != null) {
                        try { out.close(); } catch(Exception ignored) {}
                    }
                }
                // The result is true whether or not the write succeeded, and onPostExecute only
                // logs and clears the flag.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                IHUtils.logDebug(TAG, "Finished saving camera image to disk. " + getName());
                savingToDisk = false;
            }

            @Override
            protected void onPreExecute() {
                IHUtils.logDebug(TAG, "Saving camera image to disk... " + getName());
                savingToDisk = true;
            }
        };
    }

    //region --------------- Getter ---------------
    @Override public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CAMERA.list, 0);
    }

    /**
     * Example path: <filesDir>/<connector id>/<device id>_cache.png. mkdir creates only the
     * connector folder, since getFilesDir already provides its parent. Returns null when the
     * device has no connector.
     */
    public File getDiskCacheFile() {
        if(mConn != null) {
            String path = mIHm.getContext().getApplicationContext().getFilesDir().getPath() + "/" + mConn.getUniqueId();
            File dir = new File(path);
            if(!dir.exists())
                dir.mkdir();
            File file = new File(dir, String.format("%s_cache.png", getUniqueId()));
            return file;
        }
        return null;
    }

    /**
     * Returns null while no login is set, for example when neither URL carried a user part;
     * otherwise returns login and password, and the password may be "".
     */
    public UsernamePasswordCredentials getHttpCredentials() {
        if(mLogin.equals(""))
            return null;
        else
            return new UsernamePasswordCredentials(mLogin, mPassword);
    }

    public Boolean getNoRefresh() {
        return mNoRefresh;
    }

    /**
     * Checks if the remote plugin/server/whatever is capable of taking a still snapshot of a video.
     * @return Boolean true if capable.
     */
    public boolean getSnapshotCapability() {
        if(checkConnector(ICameraHandler.class)) {
            return ((ICameraHandler)mConn).getCameraSnapshotCapability(this);
        } else {
            return false;
        }
    }

    /**
     * Builds a request from the stored snapshot URL. Returns null when none is stored, or when
     * HttpGet rejects the text as a URI, in which case the error is logged.
     */
    public HttpGet getSnapshotURL() {
        if(snapUrl == null || snapUrl.equalsIgnoreCase(""))
            return null;
        HttpGet httpget = null;
        try {
            httpget = new HttpGet(snapUrl);
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logWarnWithError(TAG, "Could not get snapshot url", e);
        }
        return httpget;
    }

    /**
     * Asks the camera handler for the request, and without one falls back to the stored snapshot
     * URL.
     */
    public HttpGet getSnapshotURL(boolean refresh) {
        if(checkConnector(ICameraHandler.class)) {
            return ((ICameraHandler)mConn).getCameraSnapshotURL(this);
        } else {
            return getSnapshotURL();
        }
    }

    public boolean getStreamCapability() {
        if(checkConnector(ICameraHandler.class)) {
            return ((ICameraHandler)mConn).getCameraStreamCapability(this);
        } else {
            return false;
        }
    }

    public String getURL() {
        return mUrl;
    }

    public String getURL(boolean refresh) {
        if(checkConnector(ICameraHandler.class))
            return ((ICameraHandler)mConn).getCameraURL(this);
        else
            return getURL();
    }

    public boolean isPTZCapable() {
        return capabilityPTZ;
    }

    public boolean isPresetsCapable() {
        return capabilityPreset;
    }

    public void movePTZCamera(int direction) {
        if(checkConnector(ICameraPTZHandler.class)) {
            ((ICameraPTZHandler)mConn).movePTZCamera(this, direction);
        }
    }

    public void movePTZPreset(int preset) {
        if(checkConnector(ICameraPTZHandler.class)) {
            ((ICameraPTZHandler)mConn).movePTZPreset(this, preset);
        }
    }
    //endregion

    //region --------------- Setter ---------------
    public void setAuth(String login, String password) {
        mLogin    = login;
        mPassword = password;
    }

    public void setCapabilities(boolean ptz, boolean preset) {
        capabilityPreset = preset;
        capabilityPTZ = ptz;
    }

    /**
     * Example: if the file was last written at 10:00, a call at 10:20 compares against 09:50 and
     * skips the save. A call at 10:30 or later saves, because a time equal to the cutoff is not
     * after it.
     */
    public void setLastBitmap(Bitmap bitmap) {
        File cacheFile = getDiskCacheFile();
        boolean storeFile = false;
        if(cacheFile.exists()) {
            Date lastModified = new Date(cacheFile.lastModified());
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, -30);
            Date thirtyMinutesAgo = c.getTime();
            storeFile = !lastModified.after(thirtyMinutesAgo);
        } else {
            storeFile = true;
        }
        if(storeFile && !savingToDisk) {   // disk file update is too old !
            getSaveCacheTask().launch(bitmap);
        }
    }

    public void setNoRefresh(Boolean noRefresh) {
        mNoRefresh = noRefresh;
    }

    /**
     * Credentials found in either URL replace those set before by setAuth or by the other URL
     * setter.
     */
    public void setSnapshotURL(String url) {
        snapUrl = decodeUrl(url);
    }

    public void setURL(String url) {
        mUrl = decodeUrl(url);
    }
    //endregion
}
