package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

/**
 * Base of every connector (a box, a cloud service or a data source). A connector instance is
 * identified by its unique id, which is also the name of its own SharedPreferences file; the
 * devices and groups it creates carry ids starting with mPrefix. IHMain creates the connectors
 * from the "pref_connectors" list, then asks each one for its groups and devices, and starts and
 * stops their periodic refresh.
 */
public abstract class IHConnector {
    private static final String TAG = "IH_IHConnector";

    /** Local requests that may fail before the connector switches to its remote address. */
    protected static final int MAX_LOCAL_TRIES = 3;

    /** Connection mode: 0 automatic (local when possible, remote fallback). */
    protected int mConnectionMode = 0;
    /** Local tries left before remote mode is used (see failedLocal / resetLocalFails). */
    protected int mLocalTry = MAX_LOCAL_TRIES;

    protected IHMain mIHm;
    protected String mUniqueId;
    protected String mPrefix = "";
    protected Class<?> prefFragmentClass = null;

    protected boolean mRefreshing = false;
    protected boolean mRefreshDisabled = false;
    protected boolean mShouldReload = true;

    private String mInstanceName = "";
    private boolean mActivated = true;
    private boolean mUseOwnSSID = false;
    private String mOwnSSID = "";
    private int mLastNbDevices = -1;
    /** Number of visible widgets showing a device of this connector. */
    private int mFocusCount = 0;

    /**
     * @param ihMain the application core
     * @param uniqueId the connector's id ("DE_Home"...), or null for a connector used only for
     *                 its static description
     */
    public IHConnector(IHMain ihMain, String uniqueId) {
        mIHm = ihMain;
        mUniqueId = uniqueId;
    }

    /* Members every connector gives */

    public abstract void clearCache();

    /**
     * @return the description of the connector kind: its CONN_DESCRIPTION string
     */
    public String getDescription() {
        Object res = classField("CONN_DESCRIPTION");
        return res instanceof Integer ? mIHm.getContext().getString((Integer) res) : getName();
    }

    /**
     * Creates the connector's devices and adds them to IHMain.
     * @param force reload even from caches
     */
    public abstract void getDevices(boolean force) throws ConnectorException;

    /**
     * Creates the connector's groups and adds them to IHMain. Runs before getDevices.
     */
    public abstract void getGroups(boolean force) throws ConnectorException;

    /**
     * @return the connector's icon, made from getIconResource()
     */
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), getIconResource());
    }

    public abstract String getName();

    /**
     * @return the connector kind's short name: its CONN_SHORTNAME (prefix of the connector ids)
     */
    public String getShortName() {
        return (String) classField("CONN_SHORTNAME");
    }

    /**
     * @return the activity that configures the connector: its CONN_WIZARD
     */
    public Class<?> getWizardClass() {
        return (Class<?>) classField("CONN_WIZARD");
    }

    /**
     * Starts the periodic refresh of the devices' states. Connectors without one keep this.
     */
    public void startRefresh() {
    }

    public void stopRefresh() {
    }

    /* Overridable hooks */

    /**
     * Called when the user deletes this connector, before its preferences are cleared.
     */
    public void deleteConnector() {
    }

    /**
     * @return the connector's icon resource: its CONN_ICON
     */
    public int getIconResource() {
        Object res = classField("CONN_ICON");
        return res instanceof Integer ? (Integer) res : 0;
    }

    /** Static metadata field of the connector class (CONN_NAME, CONN_ICON…), or null. */
    private Object classField(String name) {
        try {
            return getClass().getField(name).get(null);
        } catch (Exception e) {
            IHUtils.logWarn(TAG, getClass().getSimpleName() + " has no " + name);
            return null;
        }
    }

    /**
     * Saves the connector's state in its preferences.
     */
    public void savePrefs() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putInt("pref_lastnbdevices", mLastNbDevices).commit();
        }
    }

    /**
     * Remote mode is used when local tries are exhausted, or when the phone is on a Wi-Fi
     * network other than the home ones (the connector's own SSID, or the common LOCAL_SSID and
     * the second LOCAL_SSID2), stored with or without the quotes that Wi-Fi gives.
     */
    protected boolean isRemoteImpl() {
        if (mLocalTry <= 0) {
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
        String homeSSID = (mUseOwnSSID ? mOwnSSID : prefs.getString("LOCAL_SSID", "")).replace("\"", "");
        String homeSSID2 = mUseOwnSSID ? "" : prefs.getString("LOCAL_SSID2", "").replace("\"", "");
        if (homeSSID.equals("") && homeSSID2.equals("")) {
            return false;
        }
        String curSSID = getCurrentSSID(mIHm.getContext());
        return curSSID == null || !(homeSSID.equals(curSSID) || homeSSID2.equals(curSSID));
    }

    /* Common state */

    /**
     * Reads the preferences common to every connector: the instance name, the activation flag,
     * the connector's own home Wi-Fi and the last known number of devices.
     */
    protected void setCommonParameters(SharedPreferences prefs) {
        mInstanceName = prefs.getString("pref_systemname", "");
        mActivated = prefs.getBoolean("pref_activated", true);
        mUseOwnSSID = prefs.getBoolean("USE_OWN_SSID", false);
        mOwnSSID = prefs.getString("LOCAL_SSID", "");
        mLastNbDevices = prefs.getInt("pref_lastnbdevices", -1);
    }

    /**
     * Reads a refresh-rate preference such as "5 seconds" or "1 minute".
     * @return the rate in milliseconds
     */
    protected int readRefreshPref(SharedPreferences prefs, String key, String defValue) {
        String value = prefs.getString(key, defValue);
        int rate = parseRefreshRate(value);
        if (rate <= 0) {
            IHUtils.logWarn(TAG, "Invalid refresh rate " + value + " for " + key);
            rate = parseRefreshRate(defValue);
        }
        return rate;
    }

    private static int parseRefreshRate(String value) {
        if (value == null) {
            return -1;
        }
        String[] parts = value.trim().split("\\s+");
        try {
            int number = Integer.parseInt(parts[0]);
            if (parts.length > 1 && parts[1].toLowerCase().startsWith("min")) {
                return number * 60000;
            }
            return number * 1000;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public SharedPreferences getSharedPreferences() {
        if (mUniqueId == null) {
            return null;
        }
        return mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
    }

    public IHMain getIHMain() {
        return mIHm;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getInstanceName() {
        return mInstanceName;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public Class<?> getPrefsFragmentClass() {
        return prefFragmentClass;
    }

    public int getLastNbDevices() {
        return mLastNbDevices;
    }

    protected void setLastNbDevices(int nbDevices) {
        mLastNbDevices = nbDevices;
    }

    public boolean shouldReload() {
        return mShouldReload;
    }

    /**
     * Asks for the devices to be loaded again: the current screen reloads the connectors.
     */
    public void setShouldReload(boolean shouldReload) {
        mShouldReload = shouldReload;
        if (shouldReload && mIHm.mRefreshNeededHdl != null) {
            mIHm.mRefreshNeededHdl.sendEmptyMessage(0);
        }
    }

    /* Local / remote */

    public boolean isRemote() {
        return isRemoteImpl();
    }

    /**
     * A local request failed: one try less before remote mode.
     */
    protected void failedLocal() {
        if (mLocalTry > 0) {
            mLocalTry--;
        }
    }

    public void resetLocalFails() {
        mLocalTry = MAX_LOCAL_TRIES;
    }

    /* Refresh throttling: while no widget shows a device of this connector, no refresh is needed */

    /** A connector that stopped refreshing while no widget needed it refreshes again. */
    public synchronized void increaseFocusCount() {
        mFocusCount++;
        if (mFocusCount == 1 && isActivated()) {
            startRefresh();
        }
    }

    public synchronized void decreaseFocusCount() {
        if (mFocusCount > 0) {
            mFocusCount--;
        }
    }

    /**
     * Refresh is allowed unless the dashboard tracks focus and no shown widget needs this
     * connector. Outside the dashboard (list view, services) every connector refreshes.
     */
    protected synchronized boolean focusCountAllowsRefresh() {
        return mFocusCount > 0 || !(mIHm.getCurrentIHDevActivity() instanceof DashboardActivity);
    }

    /* Helpers */

    /**
     * Reads a text file shipped in the app's assets.
     */
    protected String readFileToString(String path) {
        InputStream in = null;
        try {
            in = mIHm.getContext().getAssets().open(path);
            return IOUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Could not read " + path, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Shows an error to the user on the current screen.
     */
    protected void showErrorMessage(final String message) {
        IHUtils.logErrorMessage(TAG, getName() + " : " + message);
        final android.app.Activity activity = mIHm.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, getInstanceName() + " : " + message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private static String getCurrentSSID(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info == null || info.getSSID() == null) {
                return null;
            }
            return info.getSSID().replace("\"", "");
        } catch (Exception e) {
            return null;
        }
    }
}
