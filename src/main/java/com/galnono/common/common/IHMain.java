/*
 * Holds the app's single shared state: the constructor records itself as the instance that
 * getInstance and the static icon lookups read, applies the language and display preferences, sets
 * up the image cache and the background thread pool, and may start the local API server.
 * performIHMainReload rebuilds the connector objects from the preferences and empties the device
 * and group registries; performConnectorsReload then asks each active connector that needs it for
 * its groups and devices. That order matters, because the second call only works on connectors
 * created by the first. The device and group lists are synchronized collections whose compound
 * updates lock the list itself, and every loop over the connectors locks mConnectors. The display
 * preferences choose a theme and an icon set, whose drawable ids for each state are resolved by
 * resource name.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galnono.common.ChangeLog;
import com.galnono.common.ConnectorCatalog;
import com.galnono.common.IHConfig;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.InterstitialAdManager;
import com.galnono.common.LocationHelper;
import com.galnono.common.R;
import com.galnono.common.activities.AboutActivity;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.activities.NavDrawerActivity;
import com.galnono.common.api.IHActionService;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.conf.icons.DefaultIconsTableNew;
import com.galnono.common.conf.icons.DefaultIconsTableNewBW;
import com.galnono.common.conf.icons.DefaultIconsTableOld;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.ConnectorError;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_UbiwizzJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.login.LoginActivity;
import com.galnono.common.smartwatch.Sw2List;
import com.galnono.common.widgets.WidgetManager;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The core of the app, created once by GalnoNoApplication. It loads the connectors listed in the
 * "pref_connectors" preference (each with its own preferences file named after its id), keeps
 * the registry of their devices and groups, runs their refresh, and holds the current theme,
 * icon set, account tokens and the few services the screens share (location, sounds, NFC, the
 * local API server, the kiosk white-list).
 */
public class IHMain {
    private static final String TAG = "IH_IHMain";

    /** Id of the group that collects devices without a group. */
    public static final String DEFAULT_GROUP_ID = "IH_1_G_0";
    /** Id of the favourites group. */
    public static final String FAVORITES_GROUP_ID = "IH_1_G_1";

    /** Icon sets that can be chosen in the settings (APP_ICONSET values). */
    public static final List<String> availableIconsets = Collections.unmodifiableList(
            java.util.Arrays.asList("NEW", "NEWBW", "OLD"));
    /** Icon index of the current set → drawables of its states (list view). */
    public static Map<Integer, int[]> defaultListIcons = new TreeMap<Integer, int[]>();
    /** Icon index of the current set → drawables of its states (dashboard). */
    public static Map<Integer, int[]> defaultDashIcons = new TreeMap<Integer, int[]>();
    /** Number of states (off, on, other) each icon has. */
    private static final int ICON_STATES = 3;

    /**
     * Set by the constructor; getInstance and the static icon lookups depend on it, so IHMain must
     * be constructed before they are used.
     */
    private static IHMain instance = null;
    /**
     * Starts as true, so a fresh process reports that a reload is needed; it changes only through
     * setPrefsDirty.
     */
    private static boolean prefsDirty = true;

    /**
     * The application context, so that the long-lived singleton does not keep an activity alive.
     */
    private final Context mContext;

    public ChangeLog cl;
    public ThemeBase mCurTheme;
    public DefaultIconsTable mCurIcons;
    public boolean isCustomIconsHighQuality = false;
    /**
     * Limited to 40 entries by the constructor, least recently used first out.
     */
    public Map<String, Drawable> imgCache;
    /**
     * initializeThreadPool replaces it and shuts the old pool down, so callers should read the
     * field each time rather than keep a reference.
     */
    public ThreadPoolExecutor mIhExecutor;
    public Handler mRefreshNeededHdl = null;
    public IHDevActivity mDetailedHAActivity = null;
    public InterstitialAdManager ihInterstitialAd = null;
    public ArrayList<Sw2List> sw2lists = new ArrayList<Sw2List>();

    /** 0 no network, 1 local network, 2 remote. */
    public int mCurConnState = 0;
    public boolean mConfirmScene = false;
    /**
     * Set when performIHMainReload deactivates a connector over the licence limit; nothing in this
     * class sets them back to false.
     */
    public boolean didLimitObject = false;
    public boolean didLimitData = false;

    private final ArrayList<IHConnector> mConnectors = new ArrayList<IHConnector>();
    private final List<IHDevice> mDevices = Collections.synchronizedList(new ArrayList<IHDevice>());
    /**
     * An index by unique id kept in step with mDevices; addDevice, delDevice and
     * removeConnectorObjects change both under the mDevices lock.
     */
    private final Map<String, IHDevice> mDevicesById = Collections.synchronizedMap(new HashMap<String, IHDevice>());
    private final List<IHGroup> mGroups = Collections.synchronizedList(new ArrayList<IHGroup>());
    /**
     * False until the first performIHMainReload; while it is false, shouldReloadIHMain returns
     * true.
     */
    private boolean mConnectorsLoaded = false;

    private Activity mCurrentActivity = null;
    private IHDevActivity mCurrentIHDevActivity = null;
    /**
     * The number of running device actions, guarded by this object's lock; notifyEndAction never
     * lets it fall below zero.
     */
    private int mActionsInProgress = 0;
    private LocationHelper mLocation = null;
    private Picasso mDashPicasso = null;
    /**
     * Non-null while the API server is listening; starting and stopping are both synchronized on
     * this instance.
     */
    private ServerSocket mApiServer = null;

    public IHMain(Context context) {
        mContext = context.getApplicationContext();
        // Recorded before the rest of the setup, so the static helpers that read the instance work
        // as soon as construction begins.
        instance = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        IHUtils.applyLanguagePref(mContext, prefs);
        cl = new ChangeLog(mContext, prefs);
        imgCache = Collections.synchronizedMap(new LruMap(40));
        // Four threads when the preference has never been set.
        initializeThreadPool(prefs.getString("THREADING_LEVEL", "4"));
        applyDisplayPrefs(prefs);
        // Whether the device has an NFC adapter is checked once, here.
        IHConfig.nfcAvailable = NfcAdapter.getDefaultAdapter(mContext) != null;
        // NFC tag entries of the scene and virtual rows
        LockPrefs.lockChecked = IHConfig.nfcAvailable;
        if (!LicenseManager.getInstance().isLicensed()) {
            // Ads of the free edition, at most every 10 minutes
            ihInterstitialAd = new InterstitialAdManager(mContext, 10 * 60 * 1000, false);
        }
        // This preference only decides whether the server starts now; startApiHTTPServer itself
        // still refuses to run without a licence.
        if (prefs.getBoolean("APIHTTPSERVER_ENABLE", false)) {
            startApiHTTPServer();
        }
    }

    public static IHMain getInstance() {
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    /* ---------------------------------------------------------------------------------------
     * Preferences, theme, icons
     * --------------------------------------------------------------------------------------- */

    /**
     * Marks the app preferences as changed (or applied): the next screen resume reloads IHMain.
     */
    public static void setPrefsDirty(boolean dirty, Context ctx) {
        prefsDirty = dirty;
    }

    /**
     * Any APP_THEME value not matched below, including the default "DARKCARD", gives the dark card
     * theme.
     */
    private void applyDisplayPrefs(SharedPreferences prefs) {
        String theme = prefs.getString("APP_THEME", "DARKCARD");
        if (theme.equals("LIGHTCARD")) {
            mCurTheme = new LightCardTheme(mContext);
        } else if (theme.equals("NOBORDER")) {
            mCurTheme = new NoBorderTheme(mContext);
        } else if (theme.equals("DEFAULT")) {
            mCurTheme = new ThemeBase(mContext);
        } else {
            mCurTheme = new DarkCardTheme(mContext);
        }
        // When unset, the first set of the list, "NEW", is used.
        setIconSet(prefs.getString("APP_ICONSET", availableIconsets.get(0)));
        mConfirmScene = prefs.getBoolean("CONFIRM_SCENE", false);
        isCustomIconsHighQuality = prefs.getBoolean("CUSTOMICONS_HQ", false);
    }

    /**
     * Chooses the icon set (APP_ICONSET value) and fills the icon tables from it.
     */
    public void setIconSet(String iconSet) {
        // Any value other than "OLD" and "NEWBW", including "NEW" and unknown values, chooses the
        // new set.
        if ("OLD".equals(iconSet)) {
            mCurIcons = new DefaultIconsTableOld();
        } else if ("NEWBW".equals(iconSet)) {
            mCurIcons = new DefaultIconsTableNewBW();
        } else {
            mCurIcons = new DefaultIconsTableNew();
        }
        Map<Integer, int[]> listIcons = new TreeMap<Integer, int[]>();
        Map<Integer, int[]> dashIcons = new TreeMap<Integer, int[]>();
        // Reflection walks the fields declared on the DefaultIconsTable base class and reads them
        // from the chosen set's instance, so only the icons declared there are preloaded; any
        // other index is resolved later, on first use, by icon.
        for (Field f : DefaultIconsTable.class.getDeclaredFields()) {
            if (f.getType() != DefaultIconsTable.DefaultIcon.class) {
                continue;
            }
            try {
                DefaultIconsTable.DefaultIcon icon = (DefaultIconsTable.DefaultIcon) f.get(mCurIcons);
                if (icon != null) {
                    // Each icon adds its list index and its dashboard index; two icons sharing an
                    // index just store the same states again.
                    listIcons.put(icon.list, iconStates(icon.list));
                    dashIcons.put(icon.dash, iconStates(icon.dash));
                }
            } catch (IllegalAccessException e) {
                IHUtils.logWarnWithError(TAG, "Could not read icon " + f.getName(), e);
            }
        }
        // The new tables are built aside and assigned at the end, so a reader finds either the old
        // table or the complete new one, never a half-filled one.
        defaultListIcons = listIcons;
        defaultDashIcons = dashIcons;
    }

    /**
     * The drawables of an icon index: icon_&lt;index in hex&gt;_&lt;state&gt;; a state without its own
     * drawable shows the previous state's.
     */
    private int[] iconStates(int iconIdx) {
        int[] res = new int[ICON_STATES];
        for (int state = 0; state < ICON_STATES; state++) {
            // For example, index 26 in state 1 looks up the drawable "icon_1a_1"; Locale.ROOT
            // keeps the hex digits ASCII whatever the device language.
            res[state] = mContext.getResources().getIdentifier(
                    String.format(Locale.ROOT, "icon_%02x_%d", iconIdx, state), "drawable", mContext.getPackageName());
            if (res[state] == 0) {
                // For example, if icon_1a_0 exists but icon_1a_1 and icon_1a_2 do not, all three
                // states use icon_1a_0; if even state 0 is missing, icon_default is used and
                // carried forward to the later states.
                res[state] = state > 0 ? res[state - 1] : R.drawable.icon_default;
            }
        }
        return res;
    }

    private static int icon(Map<Integer, int[]> table, int iconIdx, int state) {
        // An index that was not preloaded is resolved on first use and cached in the table; this
        // goes through instance, so IHMain must already exist.
        int[] states = table.get(iconIdx);
        if (states == null) {
            states = instance.iconStates(iconIdx);
            table.put(iconIdx, states);
        }
        // The state is clamped to 0..2, so -1 gives the first drawable and 5 the third.
        return states[Math.max(0, Math.min(state, ICON_STATES - 1))];
    }

    /**
     * @return the drawable of an icon index of the current set, in the given state, for lists
     */
    public static int listIcon(int iconIdx, int state) {
        return icon(defaultListIcons, iconIdx, state);
    }

    /**
     * @return the drawable of an icon index of the current set, in the given state, for the
     *         dashboard
     */
    public static int dashIcon(int iconIdx, int state) {
        return icon(defaultDashIcons, iconIdx, state);
    }

    /**
     * Picasso instance that loads the dashboard's icons (custom icon files, thumbnails).
     */
    public Picasso getDashIconsPicassoDownloader() {
        // The dashboard's icons share one Picasso instance with its other images instead of
        // building a second one.
        return getDashPicassoDownloader();
    }

    /**
     * Picasso instance of the dashboard's images (camera snapshots, backgrounds), fetched by
     * HttpDownloader: user:pass@ logins and ::HDR:: headers of camera addresses.
     */
    public synchronized Picasso getDashPicassoDownloader() {
        // Created on first use and kept for the life of this IHMain; the method is synchronized,
        // so two threads calling it at the same time still build only one.
        if (mDashPicasso == null) {
            mDashPicasso = new Picasso.Builder(mContext).downloader(new HttpDownloader(mContext)).build();
        }
        return mDashPicasso;
    }

    public WidgetManager getWidgetManager(Context context) {
        return WidgetManager.getWidgetManager(context);
    }

    /**
     * Widgets of the free edition: all of them. The speech widget needs a speech recogniser,
     * which WidgetManager already checks.
     */
    public ArrayList<Class<?>> filterWidgets(ArrayList<Class<?>> widgets) {
        // Returns the given list unchanged.
        return widgets;
    }

    /**
     * Rebuilds the thread pool of background actions.
     * @param level THREADING_LEVEL value: the number of threads
     */
    public void initializeThreadPool(String level) {
        int nbThreads = 4;
        try {
            // Values below 1 are raised to 1, so "0" gives one thread; a non-numeric value keeps
            // the default of 4 and logs a warning.
            nbThreads = Math.max(1, Integer.parseInt(level));
        } catch (NumberFormatException e) {
            IHUtils.logWarn(TAG, "Bad threading level " + level);
        }
        ThreadPoolExecutor old = mIhExecutor;
        // The core and maximum sizes are equal and the queue is unbounded, so the pool runs
        // exactly nbThreads threads and queues any further tasks; the 30-second keep-alive only
        // applies to threads above the core size, of which there are none.
        mIhExecutor = new ThreadPoolExecutor(nbThreads, nbThreads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        if (old != null) {
            // The old pool is shut down only after the swap; shutdown lets its queued tasks finish
            // but refuses new ones.
            old.shutdown();
        }
    }

    /**
     * Values given with the build (API client ids, token URIs...): the strings named
     * "internal_" + name, which the builder fills in res/values/internal_params.xml.
     */
    public String getInternalParam(String name) {
        // A missing resource has id 0, which returns null with a warning instead of throwing.
        int id = mContext.getResources().getIdentifier("internal_" + name, "string", mContext.getPackageName());
        if (id == 0) {
            IHUtils.logWarn(TAG, "No internal parameter " + name);
            return null;
        }
        return mContext.getString(id);
    }

    public boolean isChangelogEnabled() {
        return true;
    }

    public boolean isNetworkPopupEnabled() {
        return true;
    }

    public boolean showDeviceDetailsPopup() {
        return true;
    }

    /**
     * Operations of the very first start: the settings screens' default values.
     */
    public void doFirstRunOperations(GalnoNoApplication app) {
        // The third argument, true, reads each screen's defaults again even if this was done
        // before; setting defaults never overwrites a value the user already has.
        PreferenceManager.setDefaultValues(app, R.xml.prefs_main, true);
        PreferenceManager.setDefaultValues(app, R.xml.prefs_usage, true);
        PreferenceManager.setDefaultValues(app, R.xml.prefs_dashboard, true);
        // The display preferences are read again now that their defaults exist.
        applyDisplayPrefs(PreferenceManager.getDefaultSharedPreferences(app));
    }

    /* ---------------------------------------------------------------------------------------
     * Activities
     * --------------------------------------------------------------------------------------- */

    public void activityResumed(BaseActivity activity) {
        // The screen resumed most recently becomes the current one.
        mCurrentActivity = activity;
    }

    public void activityPaused(BaseActivity activity) {
        // Only the screen that is current can clear it, so a pause that arrives after another
        // screen's resume does not wipe out the newer screen.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    public Activity getCurrentActivity() {
        // Falls back to the device screen when no screen is resumed.
        return mCurrentActivity != null ? mCurrentActivity : mCurrentIHDevActivity;
    }

    public IHDevActivity getCurrentIHDevActivity() {
        return mCurrentIHDevActivity;
    }

    public void setCurrentIHDevActivity(IHDevActivity activity) {
        mCurrentIHDevActivity = activity;
        mCurrentActivity = activity;
    }

    /**
     * A device action starts: the current screen shows its progress spinner.
     */
    public void notifyStartAction() {
        final IHDevActivity activity = mCurrentIHDevActivity;
        if (activity != null) {
            // The screen's spinner counter changes on the UI thread, while the shared count below
            // changes under this object's lock from whatever thread calls.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.increaseInProgressActions();
                }
            });
        }
        synchronized (this) {
            mActionsInProgress++;
        }
    }

    public void notifyEndAction() {
        synchronized (this) {
            // An end with no matching start is ignored, and the screen's counter is left alone as
            // well.
            if (mActionsInProgress == 0) {
                return;
            }
            mActionsInProgress--;
        }
        // The field is read once into a local, so a screen change between the null check and the
        // post cannot turn it to null.
        final IHDevActivity activity = mCurrentIHDevActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.decreaseInProgressActions();
                }
            });
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Connectors
     * --------------------------------------------------------------------------------------- */

    public boolean shouldReloadIHMain() {
        // True after setPrefsDirty(true) or before the first performIHMainReload.
        return prefsDirty || !mConnectorsLoaded;
    }

    public boolean shouldReloadConnectors() {
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                // A deactivated connector never triggers a reload.
                if (conn.isActivated() && conn.shouldReload()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the connectors from the preferences: every id of "pref_connectors" becomes an
     * instance of the connector class of its short name ("DE_Home" → Demo). Connectors beyond
     * the licence's limits stay deactivated (didLimitObject / didLimitData tell the screen).
     * Devices and groups are created later by performConnectorsReload.
     */
    public void performIHMainReload() {
        IHUtils.logInfo(TAG, "Reloading IHMain");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Refresh is stopped on the old connectors before the list is cleared, so none keeps
        // refreshing after it has been dropped.
        stopRefreshConnectors();
        applyDisplayPrefs(prefs);
        synchronized (mConnectors) {
            mConnectors.clear();
        }
        mDevices.clear();
        mDevicesById.clear();
        mGroups.clear();
        // The favourites group is added first, so it exists even when no connector loads.
        createFavoritesGroup();

        int nbObject = 0;
        int nbData = 0;
        LicenseManager lic = LicenseManager.getInstance();
        // "pref_connectors" holds ids separated by commas; empty entries, from an empty preference
        // or doubled commas, are skipped.
        for (String connId : prefs.getString("pref_connectors", "").split(",")) {
            if (connId.equals("")) {
                continue;
            }
            String shortName = IHUtils.extractConnectorCode(connId);
            Class<?> connClass = findConnectorClass(shortName);
            if (connClass == null) {
                IHUtils.logErrorMessage(TAG, "Unknown connector " + connId);
                continue;
            }
            SharedPreferences connPrefs = mContext.getSharedPreferences(connId, Context.MODE_PRIVATE);
            // Connectors are counted in list order, so when the licence allows N of a kind, the
            // first N activated ones of that kind stay active and later ones are switched off;
            // with a limit of one object connector and two activated, the second is deactivated
            // and didLimitObject is set.
            if (connPrefs.getBoolean("pref_activated", true)) {
                boolean data = isDataConnector(shortName);
                boolean allowed = data ? nbData < lic.getMaxDataConnections() : nbObject < lic.getMaxConnections();
                if (!allowed) {
                    // Over the licence's limit: the connector is kept but deactivated
                    connPrefs.edit().putBoolean("pref_activated", false).commit();
                    if (data) {
                        didLimitData = true;
                    } else {
                        didLimitObject = true;
                    }
                } else if (data) {
                    nbData++;
                } else {
                    nbObject++;
                }
            }
            // Deactivated and over-limit connectors are still instantiated and kept in the list;
            // each class needs a public constructor taking (IHMain, String), and any failure is
            // logged and that id skipped.
            try {
                Constructor<?> ctor = connClass.getConstructor(IHMain.class, String.class);
                IHConnector conn = (IHConnector) ctor.newInstance(this, connId);
                synchronized (mConnectors) {
                    mConnectors.add(conn);
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Could not create connector " + connId, e);
            }
        }
        // Set even when some connectors could not be created.
        mConnectorsLoaded = true;
    }

    /**
     * Asks the active connectors that need it (or all, when forced) for their groups and
     * devices.
     * @return the errors met, empty when none
     */
    public ConnectorErrors performConnectorsReload() {
        return performConnectorsReload(false);
    }

    public ConnectorErrors performConnectorsReload(Boolean force) {
        ConnectorErrors errors = new ConnectorErrors();
        ArrayList<IHConnector> connectors;
        synchronized (mConnectors) {
            // A copy is iterated, so the mConnectors lock is not held while each connector loads.
            connectors = new ArrayList<IHConnector>(mConnectors);
        }
        for (IHConnector conn : connectors) {
            // Skips deactivated connectors, and, unless forced, those that do not ask for a
            // reload.
            if (!conn.isActivated() || !(force || conn.shouldReload())) {
                continue;
            }
            // The connector's old objects are removed before it loads, so a failed load leaves it
            // with no devices or groups rather than stale ones.
            removeConnectorObjects(conn);
            try {
                // A forced reload also clears the connector's cache before asking it again.
                if (force) {
                    conn.clearCache();
                }
                conn.getGroups(force);
                conn.getDevices(force);
            } catch (ConnectorException e) {
                IHUtils.logWarnWithError(TAG, "Error loading " + conn.getUniqueId(), e);
                // A connector exception carries its own error; any other exception is wrapped with
                // the connector's names and its message, or its text when it has no message.
                errors.add(e.getConnectorError());
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error loading " + conn.getUniqueId(), e);
                errors.add(new ConnectorError(conn.getName(), conn.getUniqueId(), conn.getInstanceName(),
                        e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        // The connection state is recomputed after every reload, whether or not anything loaded.
        updateConnState();
        return errors;
    }

    private void removeConnectorObjects(IHConnector conn) {
        synchronized (mDevices) {
            // A copy is iterated, so removing from the list inside the loop is allowed.
            for (IHDevice dev : new ArrayList<IHDevice>(mDevices)) {
                if (dev.getConnector() == conn) {
                    mDevices.remove(dev);
                    mDevicesById.remove(dev.getUniqueId());
                }
            }
        }
        synchronized (mGroups) {
            for (IHGroup group : new ArrayList<IHGroup>(mGroups)) {
                if (group.getConnector() == conn) {
                    mGroups.remove(group);
                }
            }
        }
    }

    public void startRefreshConnectors() {
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                if (conn.isActivated()) {
                    // Only activated connectors start refreshing, while stopRefreshConnectors
                    // stops every one.
                    conn.startRefresh();
                }
            }
        }
    }

    public void stopRefreshConnectors() {
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                conn.stopRefresh();
            }
        }
    }

    public void saveConnectorsPrefs() {
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                conn.savePrefs();
            }
        }
    }

    public void resetConnectorsLocalFails() {
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                conn.resetLocalFails();
            }
        }
    }

    public ArrayList<IHConnector> getIHConnectors() {
        // Returns the live list, not a copy; code that iterates it should hold its lock, as this
        // class does.
        return mConnectors;
    }

    /**
     * Deletes a connector: its entry of "pref_connectors", its preferences and its objects.
     */
    public void deleteSystem(String connId) {
        IHConnector conn = null;
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                if (connId.equals(c.getUniqueId())) {
                    conn = c;
                }
            }
        }
        // An id with no loaded connector is still removed from the preferences.
        if (conn != null) {
            conn.stopRefresh();
            conn.deleteConnector();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        StringBuilder kept = new StringBuilder();
        // Rebuilds the list without the id and without empty entries; removing "B" from "A,B,C"
        // gives "A,C".
        for (String id : prefs.getString("pref_connectors", "").split(",")) {
            if (!id.equals("") && !id.equals(connId)) {
                if (kept.length() > 0) {
                    kept.append(',');
                }
                kept.append(id);
            }
        }
        prefs.edit().putString("pref_connectors", kept.toString()).commit();
        // A clear() would tell the open settings screen of the system that a null key changed
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            // deleteSharedPreferences, added in API 24, removes the file itself; older versions
            // can only empty it.
            mContext.deleteSharedPreferences(connId);
        } else {
            mContext.getSharedPreferences(connId, Context.MODE_PRIVATE).edit().clear().commit();
        }
        setPrefsDirty(true, mContext);
        // The reload empties every device and group list, so performConnectorsReload must run
        // afterwards to load the remaining connectors' objects.
        performIHMainReload();
    }

    /**
     * @return the connector class of a short name ("DE" → IHConn_Demo), or null
     */
    public static Class<?> findConnectorClass(String shortName) {
        // Object connectors are searched first, so a short name present in both catalogues
        // resolves to the object connector.
        Class<?> c = objectConnectors().get(shortName);
        return c != null ? c : dataConnectors().get(shortName);
    }

    /**
     * Built on first use and kept for the life of the process; only the static synchronized
     * getters below touch them.
     */
    private static Map<String, Class<?>> sObjectConnectors = null;
    private static Map<String, Class<?>> sDataConnectors = null;

    /** The catalogue's object connectors (boxes) by short name, read once. */
    private static synchronized Map<String, Class<?>> objectConnectors() {
        if (sObjectConnectors == null) {
            sObjectConnectors = byShortName(ConnectorCatalog.createConnectorMap());
        }
        return sObjectConnectors;
    }

    /** The catalogue's data connectors (smart city, weather…) by short name, read once. */
    private static synchronized Map<String, Class<?>> dataConnectors() {
        if (sDataConnectors == null) {
            sDataConnectors = byShortName(ConnectorCatalog.createOpenDataConnectorMap());
        }
        return sDataConnectors;
    }

    private static Map<String, Class<?>> byShortName(Map<String, Class<?>> catalog) {
        Map<String, Class<?>> res = new HashMap<String, Class<?>>();
        for (Class<?> c : catalog.values()) {
            try {
                // Each class needs a public static CONN_SHORTNAME string; a class without one is
                // logged and left out, so findConnectorClass returns null for its short name; when
                // two classes share a short name, the later one in the catalogue's order wins.
                res.put((String) c.getField("CONN_SHORTNAME").get(null), c);
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "No short name in " + c.getName(), e);
            }
        }
        return res;
    }

    public boolean isDataConnector(String shortName) {
        // Decides which licence limit a connector counts against in performIHMainReload.
        return dataConnectors().containsKey(shortName);
    }

    public boolean isObjectConnector(String shortName) {
        return objectConnectors().containsKey(shortName);
    }

    /**
     * Connectors that the lists of configured systems don't show: none in this build.
     */
    public boolean isConnectorInvisible(String shortName) {
        return false;
    }

    public boolean isConnectorDeletable(String shortName) {
        return true;
    }

    public LinkedList<Class> getObjectConnectorsToDisplay() {
        // A new list from a fresh catalogue map on each call, in that map's order.
        return new LinkedList<Class>(ConnectorCatalog.createConnectorMap().values());
    }

    public LinkedList<Class> getDataConnectorsToDisplay() {
        return new LinkedList<Class>(ConnectorCatalog.createOpenDataConnectorMap().values());
    }

    /**
     * Called before the wizard of a new connector opens.
     * @return true when the wizard may open
     */
    public boolean prepareAddConnector(Context ctx, Class connClass) {
        return true;
    }

    private int countConnectors(boolean data, boolean activeOnly) {
        int nb = 0;
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                // A connector counts as an object connector whenever its short name is not in the
                // data catalogue, including short names found in neither catalogue.
                if ((!activeOnly || conn.isActivated()) && isDataConnector(conn.getShortName()) == data) {
                    nb++;
                }
            }
        }
        return nb;
    }

    public int getObjectConnectorsCount() {
        return countConnectors(false, false);
    }

    public int getDataConnectorsCount() {
        return countConnectors(true, false);
    }

    public int getActiveObjectConnectorsCount() {
        return countConnectors(false, true);
    }

    public int getActiveDataConnectorsCount() {
        return countConnectors(true, true);
    }

    /**
     * @return the number of configured connectors
     */
    public int getConfConnectorNumber() {
        // Deactivated connectors are counted too.
        return mConnectors.size();
    }

    /**
     * @return the short names of the configured connectors, comma separated
     */
    public String getConfConnectorStr() {
        StringBuilder sb = new StringBuilder();
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(conn.getShortName());
            }
        }
        return sb.toString();
    }

    /* ---------------------------------------------------------------------------------------
     * Network state
     * --------------------------------------------------------------------------------------- */

    /**
     * @return true when the phone is away from the home network (any active connector in
     *         remote mode)
     */
    public boolean isRemote() {
        synchronized (mConnectors) {
            for (IHConnector conn : mConnectors) {
                // One activated connector in remote mode is enough.
                if (conn.isActivated() && conn.isRemote()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateConnState() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connectivity service or no connected network the state is 0, whatever the
        // connectors report.
        if (info == null || !info.isConnected()) {
            mCurConnState = 0;
        } else {
            mCurConnState = isRemote() ? 2 : 1;
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Devices and groups
     * --------------------------------------------------------------------------------------- */

    /**
     * Adds a device, or replaces the one with the same unique id.
     */
    public void addDevice(IHDevice device) {
        synchronized (mDevices) {
            // put returns the device previously stored under the id, which is then taken out of
            // the list so each id appears once; the new device goes at the end of the list, not at
            // the old one's position.
            IHDevice old = mDevicesById.put(device.getUniqueId(), device);
            if (old != null) {
                mDevices.remove(old);
            }
            mDevices.add(device);
        }
    }

    public boolean delDevice(IHDevice device) {
        synchronized (mDevices) {
            mDevicesById.remove(device.getUniqueId());
            // Returns false when the device was not in the list; its id entry is removed either
            // way.
            return mDevices.remove(device);
        }
    }

    public IHDevice findDeviceFromUniqueID(String uniqueId) {
        // A null id returns null without a lookup.
        return uniqueId == null ? null : mDevicesById.get(uniqueId);
    }

    public List<IHDevice> getDevices() {
        // The live synchronized list; iterate it while holding its lock.
        return mDevices;
    }

    public List<IHDevice> getDevicesFromConnector(IHConnector conn) {
        List<IHDevice> res = new ArrayList<IHDevice>();
        synchronized (mDevices) {
            for (IHDevice dev : mDevices) {
                if (dev.getConnector() == conn) {
                    res.add(dev);
                }
            }
        }
        return res;
    }

    /**
     * @param type IHDevice.DEVTYPE_* value
     */
    public List<IHDevice> getDevicesByType(int type, boolean includeHidden) {
        List<IHDevice> res = new ArrayList<IHDevice>();
        synchronized (mDevices) {
            for (IHDevice dev : mDevices) {
                if (dev.getType() == type && (includeHidden || !dev.isHidden())) {
                    res.add(dev);
                }
            }
        }
        return res;
    }

    /**
     * Adds a group, or replaces the one with the same unique id.
     */
    public void addGroup(IHGroup group) {
        synchronized (mGroups) {
            // findGroupFromUniqueID takes the same lock again, which Java allows because the lock
            // is reentrant; the new group goes at the end of the list.
            IHGroup old = findGroupFromUniqueID(group.getUniqueId());
            if (old != null) {
                mGroups.remove(old);
            }
            mGroups.add(group);
        }
    }

    public IHGroup findGroupFromUniqueID(String uniqueId) {
        synchronized (mGroups) {
            for (IHGroup group : mGroups) {
                // A null id matches no group, so the search returns null.
                if (group.getUniqueId().equals(uniqueId)) {
                    return group;
                }
            }
        }
        return null;
    }

    public List<IHGroup> getGroups() {
        return mGroups;
    }

    /**
     * @return the groups the list view shows: not hidden and holding a visible device, the
     *         favourites first, then by name (DISPLAY_ORDER "NAME") or as the connectors gave
     *         them; FIRST_GROUP, when set, comes first
     */
    public List<IHGroup> getGroupsToDisplay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        List<IHGroup> res = new ArrayList<IHGroup>();
        synchronized (mGroups) {
            for (IHGroup group : mGroups) {
                // Hidden groups, and groups whose getDevices(false) is empty, are left out.
                if (!group.isHidden() && group.getDevices(false).size() > 0) {
                    res.add(group);
                }
            }
        }
        // Any other DISPLAY_ORDER value keeps the order in which the groups were added.
        if ("NAME".equals(prefs.getString("DISPLAY_ORDER", "DEFAULT"))) {
            Collections.sort(res, new java.util.Comparator<IHGroup>() {
                @Override
                public int compare(IHGroup g1, IHGroup g2) {
                    return g1.getName().compareToIgnoreCase(g2.getName());
                }
            });
        }
        // When FIRST_GROUP names no known group, the favourites group takes the first place
        // instead.
        String first = prefs.getString("FIRST_GROUP", "LAST_ONE");
        IHGroup firstGroup = findGroupFromUniqueID(first);
        if (firstGroup == null) {
            firstGroup = findGroupFromUniqueID(FAVORITES_GROUP_ID);
        }
        // remove returns false when the group was filtered out above, so a hidden or empty group
        // is not put back at the front.
        if (firstGroup != null && res.remove(firstGroup)) {
            res.add(0, firstGroup);
        }
        return res;
    }

    private void createFavoritesGroup() {
        // Created with a null connector, so removeConnectorObjects, which matches groups by
        // connector, leaves it in place.
        IHGroup fav = new IHGroup(this, FAVORITES_GROUP_ID, null);
        fav.setName(mContext.getString(R.string.menu_favdevice));
        addGroup(fav);
    }

    public IHGroup getOrCreateDefaultGroup() {
        // The lock makes the lookup and the creation one step, so two callers cannot add two
        // default groups.
        synchronized (mGroups) {
            IHGroup group = findGroupFromUniqueID(DEFAULT_GROUP_ID);
            if (group == null) {
                group = new IHGroup(this, DEFAULT_GROUP_ID, null);
                group.setName(mContext.getString(R.string.devgroup_nogroup));
                addGroup(group);
            }
            return group;
        }
    }

    /**
     * Saves a device's custom name (empty: back to the box's name).
     */
    public boolean renameDeviceHandler(IHDevice device, String name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        if (name == null || name.equals("")) {
            // Stored under the device's unique id followed by "_CUSTOM_NAME" in the default
            // preferences; a null or empty name removes that key and clears the custom name.
            editor.remove(device.getUniqueId() + "_CUSTOM_NAME");
            device.setCustomName(null);
        } else {
            editor.putString(device.getUniqueId() + "_CUSTOM_NAME", name);
            device.setCustomName(name);
        }
        editor.commit();
        // Always returns true.
        return true;
    }

    /**
     * Devices that can be unpaired: those of a pairing gateway (Ubiwizz).
     */
    public boolean isDeviceDeletable(IHDevice device) {
        return device.getConnector() instanceof IHConn_UbiwizzJS;
    }

    /**
     * Asks the device's gateway to forget it.
     */
    public Boolean unPairDevice(IHDevice device) {
        if (!isDeviceDeletable(device)) {
            return false;
        }
        // The function "unpairDevice" is called in the connector's script with the device's raw
        // id; a result whose text is "true", in any case, counts as success and also removes the
        // device here.
        A_IHConn_Javascript conn = (A_IHConn_Javascript) device.getConnector();
        Object res = conn.callStaticFunction("unpairDevice", new Object[]{device.getRawId()});
        boolean ok = res != null && Boolean.parseBoolean(res.toString());
        if (ok) {
            delDevice(device);
        }
        return ok;
    }

    /**
     * Lists the scenes; a tap launches one.
     */
    public void displaySceneActivity(NavDrawerActivity activity) {
        // Hidden scenes are left out of the list.
        final List<IHDevice> scenes = getDevicesByType(IHDevice.DEVTYPE_SCENE, false);
        // Names are taken in the list's order, so the tapped position indexes the same scene.
        String[] names = new String[scenes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = scenes.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_scene)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DevScene) scenes.get(which)).launchSceneFromUI();
                    }
                })
                .setNegativeButton(R.string.menu_close, null)
                .show();
    }

    /* ---------------------------------------------------------------------------------------
     * Location, sounds, kiosk
     * --------------------------------------------------------------------------------------- */

    public LocationHelper getLocation() {
        return mLocation;
    }

    public void setLocation(LocationHelper location) {
        mLocation = location;
    }

    /**
     * Plays the alarm sound.
     * @param soundType RingtoneManager.TYPE_* of the sound
     * @param volume 0..100, null for the current volume
     * @param duration milliseconds before it stops
     */
    public MediaPlayer playSound(int soundType, Integer volume, int duration) {
        // The default sound of the given ringtone type, played on the alarm stream and looped
        // until the delayed stop.
        Uri uri = RingtoneManager.getDefaultUri(soundType);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mContext, uri);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            if (volume != null) {
                // For example, a volume of 50 gives 0.5 on both channels, relative to the alarm
                // stream's own volume.
                player.setVolume(volume / 100f, volume / 100f);
            }
            player.prepare();
            player.start();
            // The stop is posted to the main looper, so it runs even when this is called from a
            // worker thread; a duration of 30000 stops the sound after 30 seconds, and the
            // returned player lets a caller stop it sooner.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopPlaying(player);
                }
            }, duration);
        } catch (Exception e) {
            // On failure the player is still returned, and stopPlaying can release it.
            IHUtils.logWarnWithError(TAG, "Could not play sound", e);
        }
        return player;
    }

    public void stopPlaying(MediaPlayer player) {
        try {
            // Accepts null; a player that was already released throws IllegalStateException, which
            // is ignored, so both the delayed stop and an earlier manual stop may run.
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.release();
            }
        } catch (IllegalStateException e) {
            // already released
        }
    }

    private Set<String> kioskWhitelist() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read from the preferences on each call; the stored list becomes a set, which drops
        // duplicates.
        return new HashSet<String>(IHUtils.loadStringList(mContext, prefs, "KIOSK_WHITELIST"));
    }

    /**
     * Lets an app launched from the dashboard run in kiosk mode.
     */
    public void kioskAddWhitelist(String packageName) {
        Set<String> list = kioskWhitelist();
        // Saves only when the package was not listed yet.
        if (list.add(packageName)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            IHUtils.saveStringList(mContext, prefs, "KIOSK_WHITELIST", new ArrayList<String>(list));
        }
    }

    public boolean kioskIsPackageWhitelisted(String packageName) {
        // The app itself and the catalogue's ignored packages always pass without being stored.
        return packageName.equals(mContext.getPackageName())
                || ConnectorCatalog.ignoredPackages.contains(packageName)
                || kioskWhitelist().contains(packageName);
    }

    /* ---------------------------------------------------------------------------------------
     * NFC tags: an Android application record and a URI telling the action and its target
     * --------------------------------------------------------------------------------------- */

    private boolean writeNfc(Tag tag, String type, String uid) throws Exception {
        NdefRecord uri = NdefRecord.createUri(Uri.parse(mContext.getPackageName() + "://" + type + "/" + Uri.encode(uid)));
        // The URI record comes first and the application record second.
        NdefMessage msg = new NdefMessage(new NdefRecord[]{uri, NdefRecord.createApplicationRecord(mContext.getPackageName())});
        Ndef ndef = Ndef.get(tag);
        // A tag without NDEF support is rejected with the write-error message.
        if (ndef == null) {
            throw new Exception(mContext.getString(R.string.nfc_write_error));
        }
        ndef.connect();
        try {
            // A read-only tag, or one too small for the encoded message, fails with the same
            // message.
            if (!ndef.isWritable() || ndef.getMaxSize() < msg.toByteArray().length) {
                throw new Exception(mContext.getString(R.string.nfc_write_error));
            }
            ndef.writeNdefMessage(msg);
        } finally {
            // The connection is closed whether the write worked or threw.
            ndef.close();
        }
        // Returns true whenever it returns; any failure arrives as an exception.
        return true;
    }

    public boolean writeNfcScene(Tag tag, DevScene scene) throws Exception {
        return writeNfc(tag, "scene", scene.getUniqueId());
    }

    public boolean writeNfcCamera(Tag tag, DevCamera camera) throws Exception {
        return writeNfc(tag, "camera", camera.getUniqueId());
    }

    public boolean writeNfcGroup(Tag tag, IHGroup group) throws Exception {
        return writeNfc(tag, "group", group.getUniqueId());
    }

    /* ---------------------------------------------------------------------------------------
     * Local HTTP API: GET /ACTION?DEVICE_ID=..&PARAM=.. runs the intent API's action
     * (LAUNCH_SCENE, TURN_ON, TURN_OFF, OPEN, CLOSE, DIMMER, COLOR) through IHActionService
     * --------------------------------------------------------------------------------------- */

    public synchronized void startApiHTTPServer() {
        // Starting it again while it runs does nothing.
        if (mApiServer != null) {
            return;
        }
        if (!LicenseManager.getInstance().isLicensed()) {
            IHUtils.logInfo(TAG, "API server is a premium feature: not started");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int port;
        try {
            // An unparsable port falls back to 8080.
            port = Integer.parseInt(prefs.getString("APIHTTPSERVER_PORT", "8080"));
        } catch (NumberFormatException e) {
            port = 8080;
        }
        try {
            // If opening fails, mApiServer stays null, so a later call can try again.
            mApiServer = new ServerSocket(port);
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Could not start API server on " + port, e);
            return;
        }
        final ServerSocket server = mApiServer;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One thread accepts and handles requests one at a time; closing the socket in
                // stopApiHTTPServer makes accept throw, and that exception is not logged because
                // the server is already closed.
                while (!server.isClosed()) {
                    try {
                        handleApiRequest(server.accept());
                    } catch (Exception e) {
                        if (!server.isClosed()) {
                            IHUtils.logWarnWithError(TAG, "API request failed", e);
                        }
                    }
                }
            }
        }, "IH-ApiServer");
        // A daemon thread does not keep the process's VM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopApiHTTPServer() {
        if (mApiServer != null) {
            try {
                mApiServer.close();
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Could not stop API server", e);
            }
            // Cleared so that startApiHTTPServer can open a new socket.
            mApiServer = null;
        }
    }

    private void handleApiRequest(Socket socket) throws Exception {
        try {
            // A client that sends nothing must not hold the single accept thread
            socket.setSoTimeout(10 * 1000);
            // Only the request line is read; headers and body are ignored.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line = in.readLine();
            int status = 400;
            if (line != null && line.startsWith("GET /")) {
                // For example, "GET /TURN_ON?DEVICE_ID=ab12&PARAM=1 HTTP/1.0" gives the target
                // "TURN_ON?DEVICE_ID=ab12&PARAM=1" and the action "TURN_ON".
                String target = line.split(" ")[1].substring(1);
                String action = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
                Map<String, String> params = new HashMap<String, String>();
                if (target.contains("?")) {
                    for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                        // The split limit of 2 keeps an "=" inside a value; a key without "=" maps
                        // to an empty string; only values are URL-decoded, and a repeated key
                        // keeps its last value.
                        String[] p = kv.split("=", 2);
                        params.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                    }
                }
                // The action must be exactly one of the listed names and DEVICE_ID must name a
                // loaded device, or the answer is 404; a line that is empty or not a GET keeps
                // 400.
                if (action.matches("LAUNCH_SCENE|TURN_ON|TURN_OFF|OPEN|CLOSE|DIMMER|COLOR")
                        && findDeviceFromUniqueID(params.get("DEVICE_ID")) != null) {
                    Intent intent = new Intent(mContext, IHActionService.class);
                    intent.setAction("com.galnono.common.api.action." + action);
                    intent.putExtra("com.galnono.common.api.extra.DEVICE_ID", params.get("DEVICE_ID"));
                    // PARAM is null when the request has none.
                    intent.putExtra("com.galnono.common.api.extra.PARAM", params.get("PARAM"));
                    mContext.startService(intent);
                    // 200 means the service was started, not that the device has acted.
                    status = 200;
                } else {
                    status = 404;
                }
            }
            OutputStream out = socket.getOutputStream();
            String body = status == 200 ? "OK" : "ERROR";
            // Content-Length uses the character count, which equals the byte count for these ASCII
            // bodies.
            out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(Charset.forName("UTF-8")));
            out.flush();
        } finally {
            // The socket is closed on every path, including a read that times out.
            socket.close();
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Account (configuration server)
     * --------------------------------------------------------------------------------------- */

    private SharedPreferences accountPrefs() {
        // The account is kept in its own private "IH_ACCOUNT" preferences file, apart from the
        // default preferences.
        return mContext.getSharedPreferences("IH_ACCOUNT", Context.MODE_PRIVATE);
    }

    public String getHeimaToken() {
        return accountPrefs().getString("TOKEN", null);
    }

    public void setHeimaToken(String token) {
        accountPrefs().edit().putString("TOKEN", token).commit();
    }

    public void setHeimaISSToken(String token) {
        accountPrefs().edit().putString("ISS_TOKEN", token).commit();
    }

    public CharSequence getEmail() {
        return accountPrefs().getString("EMAIL", "");
    }

    public void setEmail(String email) {
        accountPrefs().edit().putString("EMAIL", email).commit();
    }

    /**
     * @return true when the configuration server may be used (an account is signed in)
     */
    public static boolean isHeimaCompatible(Context ctx) {
        // Static, so it needs no instance; it reads the same file and key as getHeimaToken.
        return ctx.getSharedPreferences("IH_ACCOUNT", Context.MODE_PRIVATE).getString("TOKEN", null) != null;
    }

    /**
     * Signs out of the account and opens the sign-in screen.
     */
    public void menuLogout(NavDrawerActivity activity) {
        // Clears every account value: the token, the ISS token and the email.
        accountPrefs().edit().clear().commit();
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP removes the screens above the sign-in screen when it is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Sends the account's information to the server, then reloads the connectors.
     */
    public void menuSynchronize(NavDrawerActivity activity) {
        IHUtils.syncUserInfoWithServer(activity);
        // Marking the preferences dirty makes shouldReloadIHMain return true for the refresh that
        // follows.
        setPrefsDirty(true, mContext);
        activity.refreshIHMain();
    }

    /* The installer (HAPI) variant: this build has no installer server */

    public String getHAPIHostname() {
        return null;
    }

    public void startUpdateHAPIInfos() {
        // Only logs; nothing is sent.
        updateHAPIInfos(mContext, LicenseManager.getInstance().getDeviceHapiId(), null, "");
    }

    public static void updateHAPIInfos(Context ctx, String hapiId, String registrationId, String extra) {
        IHUtils.logInfo(TAG, "No installer server: HAPI infos of " + hapiId + " not sent");
    }

    /* ---------------------------------------------------------------------------------------
     * Branding: about screen, store, licence texts
     * --------------------------------------------------------------------------------------- */

    public int aboutScreen_getImageResource() {
        return R.drawable.logo_ih;
    }

    public int aboutScreen_getWebsite1Resource() {
        return R.string.about_website;
    }

    public int aboutScreen_getWebsite2Resource() {
        // 0 means there is no second website.
        return 0;
    }

    public int aboutScreen_getOnlineHelpResource() {
        return R.string.about_help_url;
    }

    public int aboutScreen_getShareSubjectResource() {
        return R.string.msg_share_title;
    }

    public int aboutScreen_getShareContentResource() {
        return R.string.about_share_content;
    }

    public int aboutScreen_getTwitterAccountResource() {
        return R.string.about_twitter_account;
    }

    /**
     * null means there is no such link.
     */
    public String aboutScreen_getOtherLink1() {
        return null;
    }

    public String aboutScreen_getOtherLink2() {
        return null;
    }

    public String aboutScreen_getOtherLink3() {
        return null;
    }

    public boolean aboutScreen_showNewsLetter() {
        return true;
    }

    public boolean aboutScreen_showRateLink() {
        return true;
    }

    public boolean displaySocialInAbout() {
        return true;
    }

    public int licencePopup_getEulaRawResource() {
        return R.raw.eula;
    }

    public int betaPopup_getTextResource() {
        return R.string.betapopup_title;
    }

    public int betaExpired_getTextResource() {
        return R.string.betapopup_title;
    }

    public int licenseExpired_getTextResource() {
        return R.string.licensepopup_title;
    }

    /**
     * Key of the store's in-app billing, given with the build (internal parameter app_public_key).
     */
    public String getAppPublicKey() {
        return getInternalParam("app_public_key");
    }

    public String getPremiumSKU() {
        return "premium";
    }

    public String getOldPremiumSKU() {
        return "pro";
    }

    public String getTestSKU() {
        return "android.test.purchased";
    }

    /**
     * Turns on the debug options of the settings (DEBUG_MODE).
     */
    public void showDeveloperMode(AboutActivity activity) {
        // Stored in the default preferences, so it lasts until changed there.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("DEBUG_MODE", true).commit();
        Toast.makeText(activity, "Developer mode", Toast.LENGTH_SHORT).show();
    }

    /** A small LRU map for the camera images. */
    private static class LruMap extends java.util.LinkedHashMap<String, Drawable> {
        private static final long serialVersionUID = 1L;
        private final int max;

        LruMap(int max) {
            // Access order, the third argument, makes get move an entry to the newest end, so
            // eviction removes the least recently used entry.
            super(16, 0.75f, true);
            this.max = max;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
            // Checked after each insertion; with max 40, adding a 41st entry drops the eldest.
            return size() > max;
        }
    }
}
