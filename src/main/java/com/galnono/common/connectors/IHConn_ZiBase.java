/*
 * Connects the app to a ZiBase box, either through the cloud host in ziServer or over HTTP to the
 * box's LAN address. The cloud path uses a device id and token fetched with the user's login.
 * getGroups and then getDevices turn the parsed device-description and camera XML into groups and
 * IHDevice objects whose ids all start with mPrefix. refreshDevicesStatus later finds those
 * devices again by rebuilding ids from the sensors XML, and a Handler-posted runnable repeats that
 * refresh on a background task. Commands go out as GET requests, a failed local request can retry
 * through the base class's local-try counters, and savePrefs caches downloaded XML in preferences.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ZibaseConfWizardActivity;
import com.galnono.common.conf.ZibasePrefsFragment;
import com.galnono.common.connectors.interfaces.IAckableAlertHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.zibase.ZiBaseDiscovered;
import com.galnono.common.connectors.zibase.ZiCamera;
import com.galnono.common.connectors.zibase.ZiCameras;
import com.galnono.common.connectors.zibase.ZiDevice;
import com.galnono.common.connectors.zibase.ZiDeviceDescription;
import com.galnono.common.connectors.zibase.ZiDeviceValues;
import com.galnono.common.connectors.zibase.ZiMacro;
import com.galnono.common.connectors.zibase.ZiSensors;
import com.galnono.common.connectors.zibase.ZiThermostat;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGasAlert;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.core.Persister;

/**
 * Zibase connector.
 */
public class IHConn_ZiBase extends IHConnector
        implements
            IAckableAlertHandler,
            IDimmerHandler,
            IGraphableHandler,
            ISceneHandler,
            IShutterPositionHandler,
            ISwitchHandler,
            IThermostatHandler,
            IThermostatModeHandler {

    private static final String TAG = "IH_Conn_Zibase";
    public static final String CONN_NAME = "ZiBase";
    public static final String CONN_SHORTNAME = "ZB";
    public static final int CONN_DESCRIPTION = R.string.pref_zibase_description;
    public static final Class<?> CONN_WIZARD = ZibaseConfWizardActivity.class;
    /**
     * Not final, unlike most CONN_ constants; getIconBitmap decodes whatever resource id it holds
     * at the moment it is called.
     */
    public static int CONN_ICON = R.drawable.system_zodianet;
    public static int CONN_PREFRESOURCE = R.xml.prefs_zibase;
     

    public String ziServer;
    /**
     * LAN address of the box. When it is empty, isRemoteImpl() always answers true, so no local
     * URL is ever built.
     */
    private String ziIp;
    private String ziLocalPort;
    private String ziLogin;
    private String ziPassword;
    /**
     * Cloud device id, sent with ziToken on every remote call and also built into mPrefix by the
     * constructor. getDeviceAndToken can replace it and clearCache sets it to null.
     */
    public String ziDevice;
    private String ziToken;
    /**
     * Delay in milliseconds between two refreshes, as passed to Handler.postDelayed. Rescheduling
     * only happens when it is at least 500, and remote polling overwrites it with 30000 once
     * remoteRefreshCounter runs out.
     */
    private int refreshRate;
    /**
     * When true, devices and macros with no directory go to the default group instead of being
     * skipped.
     */
    private boolean ziShowNoroom;
    /**
     * Parsed device description, null until getDevicesDescriptor succeeds. getDevices and
     * getGroups reload it only when it is null or a local reload is forced.
     */
    public ZiDeviceDescription ziDevDesc = null;
    private ZiSensors ziSensors = null;
    public ZiCameras ziCameras = null;
    /**
     * The three raw XML fields are set only when their document came over HTTP, never from the
     * preference cache, and savePrefs writes back only these.
     */
    private String ziDevDescXml = null;
    private String ziSensorsXml = null;
    private String ziCamerasXml = null;

    /**
     * Number of remote refresh rounds run at the configured rate before the rate is dropped to 30
     * seconds.
     */
    private static final int remoteRefreshCounterMax = 20;

    private int remoteRefreshCounter;

    // List of devices modified while handling sensor event
    private List<IHDevice> modifiedAck = null;

    // Refresh handler
    private Handler mRefreshHandler = null;
    /**
     * Each run starts one background refresh, which posts the runnable again when it ends, so at
     * most one refresh is in flight. refreshThread is the guard and is reset to null only in
     * onPostExecute.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            if (refreshThread != null) {
                // If already refreshing (rebound), skip this
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }
            // A refusal from the base class's focus check stops the whole cycle, not just this
            // round; refreshing resumes only when startRefresh is called again.
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Runs off the UI thread. Any exception becomes a false result, and the
                        // cycle continues whatever the result is.
                        refreshDevicesStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                        IHUtils.logError(TAG, "Error refreshing status", e);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPreExecute() {
                    // Paired with notifyEndAction in onPostExecute, so the notification brackets
                    // exactly one refresh.
                    mIHm.notifyStartAction();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    mIHm.notifyEndAction();

                    // mRefreshing is checked again here, so a stopRefresh made during a refresh
                    // prevents the next post even though removeCallbacks found nothing pending.
                    if (mRefreshing && (refreshRate >= 500)) {
                        // Continue refreshing after delay
                        if (isRemoteImpl()) {
                            // Example: the counter starts at 20, so the 20th remote round brings
                            // it to 0 and sets the rate to 30000. That same post, and every later
                            // one, then waits 30000 ms.
                            remoteRefreshCounter--;

                            // If we're refreshing remotely, slow down refresh (to 30 secs) once the counter expires
                            if (remoteRefreshCounter <= 0) {
                                IHUtils.logInfo(TAG, "Slowing down remote refresh to 30secs");
                                refreshRate = 30000;
                            }
                        }
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }

                    // Cleared only at the end of a refresh, so any run that fires before this
                    // point is skipped by the guard at the top.
                    refreshThread = null;
                }
            };

            refreshThread.launch();
        }
    };

    /**
     * Same as the two-argument constructor with a null unique id; the base class decides what a
     * null id means.
     */
    public IHConn_ZiBase(IHMain ihm) {
        this(ihm, null);
    }
    /**
     * Constructor
     * @param ihm
     */
    public IHConn_ZiBase(IHMain ihm, String uId) {
        super(ihm, uId);
        prefFragmentClass = ZibasePrefsFragment.class;
        remoteRefreshCounter = remoteRefreshCounterMax;
        modifiedAck = new ArrayList<IHDevice>();

        // Read specific settings
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        // Missing keys default to empty strings, so later code compares with equals("") instead of
        // checking for null. Only ziServer has a non-empty default, read from resources, and the
        // local port defaults to "80".
        ziLogin = prefs.getString("zibase_login", "");
        ziPassword = prefs.getString("zibase_password", "");
        ziDevice = prefs.getString("zibase_device", "");
        ziToken = prefs.getString("zibase_token", "");
        ziIp = prefs.getString("zibase_ip", "");
        ziServer = prefs.getString("zibase_server", getIHMain().getContext().getString(R.string.pref_zibase_server_default));
        ziLocalPort = prefs.getString("zibase_localport", "80");
        ziShowNoroom = prefs.getBoolean("zibase_shownoroom", true);
        
        setCommonParameters(prefs);
        
        // Every group, device and camera id this connector creates starts with this prefix, and
        // refreshDevicesStatus finds devices by rebuilding ids with it. It is computed once here
        // and is not rebuilt if getDeviceAndToken later changes ziDevice.
        mPrefix = "ZB_" + ziDevice + "_";
        
        // Sets refreshRate from the preferences already opened above. startRefresh calls it again,
        // so edits to the preference take effect the next time refreshing starts.
        reinitRefreshRate(prefs);
    }

    /**
     * Return the Zibase device and token from remote iphone server if needed
     * @return Flag of success
     */
    private boolean getDeviceAndToken(boolean force) throws ConnectorException
    {
        // A network lookup happens when either credential is null or empty, or when force is set;
        // otherwise the stored pair is kept and true is returned. After a lookup the method
        // returns false whatever the outcome, and no caller in this class uses the result.
        if (ziToken == null || ziToken.equals("")
                || ziDevice == null || ziDevice.equals("") || force)
        {
            IHHttpClient client = new IHHttpClient(6000, false, false);
            String deviceToken = "";
            try {
                // Get device and token
                HttpResponse response = client.execute("https://" + ziServer + "/m/get_iphone.php?"
                        + "login=" + URLEncoder.encode(ziLogin, "UTF-8")
                        + "&password=" + URLEncoder.encode(ziPassword, "UTF-8")
                );
                // Only a 200 response is read. Any other status leaves deviceToken empty, so the
                // stored device and token stay unchanged.
                if (response.getStatusLine().getStatusCode() == 200) {
                    deviceToken = EntityUtils.toString(response.getEntity());
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error translating device/token", e);
                // Network or encoding failures become a ConnectorException, which propagates out
                // of getDevicesDescriptor, getSensors and getCameras.
                throw new ConnectorException(this, "Error getting device/token");
            }
            finally {
                client.close();
            }

            // Check found Device / Token
            if (!deviceToken.equals("")) {
                // The body must be exactly "device:token". A body with no colon or with extra
                // colons gives a length other than 2 and is ignored without error.
                String[] fdAr = deviceToken.split(":");
                if (fdAr.length == 2) {
                    ziDevice = fdAr[0];
                    ziToken = fdAr[1];
                    // Persists the new pair right away, so later connector instances read it from
                    // preferences and skip this lookup.
                    saveSettings(); // Save as we retrieved new info
                    IHUtils.logDebug(TAG, "Found device");
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Return the ZiDeviceDescription Object
     * @return
     * @throws ConnectorException
     */
    private boolean getDevicesDescriptor(boolean force) throws ConnectorException {
        // A forced descriptor reload also forces a new device/token lookup, while a normal load
        // reuses the stored pair.
        getDeviceAndToken(force);

        boolean result = false;
        // Cleared first, so a failed cache parse and an empty download both leave it null, which
        // getDevices and getGroups treat as nothing to build.
        ziDevDesc = null;

        // Retrieve cache value, or get through http
        if (!force) {
            // The cache is the XML text that savePrefs stored under zibase_devdesc. An unparsable
            // cache is logged and falls through to the download instead of failing.
            String cachedDevDesXml = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).getString("zibase_devdesc", "");
            if (!cachedDevDesXml.equals("")) {
                IHUtils.logDebug(TAG, "Getting DevDesc from prefs...");
                try {
                    ziDevDesc = new Persister().read(ZiDeviceDescription.class, new StringReader(cachedDevDesXml), false);
                }
                catch (Exception e) {
                    IHUtils.logErrorMessage(TAG, "Error getting devdesc from preference");
                }
            }
        }

        // Cache didn't work or we're forcing refresh
        if (ziDevDesc == null)
        {
            IHHttpClient client = new IHHttpClient(10000, false, false);
            String xml;
            // Current time in whole seconds, sent as the time parameter. Example: a clock reading
            // of 1500 ms gives 1.
            long unixTime = new Date().getTime() / 1000;
            String url = "https://" + ziServer + "/m/get_xml.php?device=" + ziDevice + "&token=" + ziToken
                    + "&time=" + unixTime;
            IHUtils.logDebug(TAG, "Getting Devices " + stripZiBaseUrl(url));
            try {
                // An empty body leaves ziDevDesc null and result false without throwing. Only a
                // successful parse marks the result true and keeps the raw XML for savePrefs.
                xml = client.executeForResponse(url);
                if (!xml.equals("")) {
                    ziDevDesc = new Persister().read(ZiDeviceDescription.class, new StringReader(xml), false);
                    result = true;
                    ziDevDescXml = xml;
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error gerring device descriptors", e);
                e.printStackTrace();
                // Any failure, including a parse error, ends the load here, before the cameras are
                // fetched.
                throw new ConnectorException(this, "Could not access zibase device descriptors");
            } finally {
                client.close();
            }
        }

        // Get cameras and return
        getCameras(force);
        // getCameras has just filled ziCameras from cache or network. The result is true only when
        // the descriptor itself was downloaded and parsed in this call, and false when it came
        // from the cache.
        return result;
    }

    /**
     * Return the ZiSensors Object
     * @return
     * @throws Exception
     */
    private boolean getSensors(boolean force) throws Exception {
        boolean turnToRemote = false;
        boolean result = false;

        // Unlike getDevicesDescriptor, this never forces a new token lookup, even when force is
        // set.
        getDeviceAndToken(false);

        // refreshDevicesStatus always passes force=true, so polling always downloads. The
        // zibase_sensors copy is read only by callers that pass false.
        ziSensors = null;
        if (!force) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            String sensorsXml = prefs.getString("zibase_sensors", "");
            if (!sensorsXml.equals("")) {
                IHUtils.logDebug(TAG, "Getting Sensors from prefs...");
                try {
                    ziSensors = new Persister().read(ZiSensors.class, new StringReader(sensorsXml), false);
                }
                catch (Exception e) {
                    IHUtils.logErrorMessage(TAG, "Error getting sensors from preference");
                }
            }
        }

        if (ziSensors == null) {
            IHHttpClient client = new IHHttpClient(10000, false, false);
            long unixTime = new Date().getTime() / 1000;
            String url = "";
            // The remote endpoint needs the device id and token. The local box is asked for
            // sensors.xml on ziIp:ziLocalPort with only the time parameter.
            if (isRemoteImpl()) {
                url = "https://" + ziServer + "/m/get_xml_sensors.php?device=" + ziDevice + "&token=" + ziToken
                        + "&time=" + unixTime;
            }
            else {
                url = "http://" + ziIp + ":" + ziLocalPort + "/sensors.xml?" + "time=" + unixTime;
            }
            IHUtils.logDebug(TAG, "Getting Sensors from " + stripZiBaseUrl(url));

            String xml = "";
            try {
                xml = client.executeForResponse(url);
                // Remove anything before the XML declaration
                int xmlPos = xml.indexOf("<?xml");
                // If there is no declaration, indexOf returns -1 and substring throws, which lands
                // in the catch below like any other download failure.
                xml = xml.substring(xmlPos);
                if (!xml.equals("")) {
                    ziSensors = new Persister().read(ZiSensors.class, new StringReader(xml), false);
                    result = true;
                    ziSensorsXml = xml;
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting sensors", e);
                // A fallback is considered only for a local request while mLocalTry is positive
                // and mConnectionMode is 0. In every other case the error propagates with whatever
                // text was received.
                if (!isRemoteImpl() && mLocalTry > 0
                        && mConnectionMode == 0)
                {
                    // Local failure: retry, then fall back to remote
                    turnToRemote = true;
                }
                else
                {
                    // Otherwise, throw
                    throw new Exception("ZiBase : error getting sensors values " + xml);
                }
            } finally {
                client.close();
            }

            // The retry runs after the client is closed. failedLocal() updates the base class's
            // local-failure state, and the recursive call checks isRemoteImpl() again, so it may
            // go local again or switch to the cloud URL.
            if (turnToRemote) {
                failedLocal();
                IHUtils.logErrorMessage(TAG, "Failed local getSensors. Retrying " + mLocalTry + " times before going to remote mode");
                try {
                    return getSensors(force);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("ZiBase : error getting sensors values");
                }
            }
        }

        // True only when a fresh sensors document was downloaded and parsed, either in this call
        // or in its retry. refreshDevicesStatus does nothing when it is false.
        return result;
    }

    private void reinitRefreshRate(SharedPreferences p) {
        // Read specific settings
        SharedPreferences prefs = (p == null) ?
            mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE) :
            p;
        // readRefreshPref in the base class turns the stored "zibase_refresh" choice into the
        // delay, with "5 seconds" as the default. A null argument lets startRefresh reload the
        // value without holding a preferences object.
        refreshRate =
                readRefreshPref(prefs, "zibase_refresh", "5 seconds");
    }

    /**
     * Strips url from parameters to avoid logging user login info
     * @param url
     * @return
     */
    private static String stripZiBaseUrl(String url) {
        // Replaces only the first token= and the first device= value made of word characters.
        // Example: "device=AB12&token=xyz9" becomes "device=XXXXX&token=XXXXX".
        String res = url.replaceFirst("token=([\\w\\d]+)", "token=XXXXX");
        res = res.replaceFirst("device=([\\w\\d]+)", "device=XXXXX");
        return res;
    }

    /**
     * Test login and return name
     * @param login
     * @param password
     * @return
     */
    public static ZiBaseDiscovered testConnectionAndGetName2(String login, String password, String platform) {
        // Static, so it needs no connector instance. Returns null on any network failure or
        // unexpected body, otherwise a ZiBaseDiscovered holding the device, the token and the
        // platform host that answered.
        ZiBaseDiscovered zbDisc = null;
        IHHttpClient client = new IHHttpClient(6000, false, false);
        String deviceToken = null;
        try {
            // Get device and token
            String url = "https://" + platform + "/m/get_iphone.php?"
                    + "login=" + URLEncoder.encode(login, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            IHUtils.logDebug(TAG, "Getting DeviceToken url " + stripZiBaseUrl(url));
            HttpResponse response = client.execute(url);
            if (response.getStatusLine().getStatusCode() == 200) {
                deviceToken = EntityUtils.toString(response.getEntity());
            }
        }
        catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error devtoken in discovery");
            e.printStackTrace();
            return zbDisc;
        }
        finally {
            client.close();
        }

        // Check found Device / Token
        if (deviceToken != null && !deviceToken.equals("")) {
            String[] fdAr = deviceToken.split(":");
            if (fdAr.length == 2) {
                String device = fdAr[0];
                String token = fdAr[1];
                IHUtils.logInfo(TAG, "Found device " + device);
                zbDisc = new ZiBaseDiscovered();
                zbDisc.device = device;
                zbDisc.token = token;
                zbDisc.platform = platform;
            }
        }
        return zbDisc;
    }

    /**
     * Set new Thermostat value (and launch scene)
     * - Set the thermostat variable to the value
     * - Execute the thermostat scene
     * @param ziT
     * @param varId
     */
    private void thermoSetAndLaunch(ZiThermostat ziT, Integer varId, Integer newValue) {
        // Both requests run in order on one background task with one client: first the thermostat
        // variable is written, then the thermostat's macro is launched. If the first request
        // throws, the second is not sent.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                IHHttpClient client = new IHHttpClient(5000, false, false);
                // launch() hands the values back in the order ziT, varId, newValue; these locals
                // shadow the outer arguments of the same names.
                ZiThermostat ziT = (ZiThermostat)params[0];
                Integer varId = (Integer)params[1];
                Integer newValue = (Integer)params[2];
                try {
                    // val_thermostat is already in the variable's own units, for example 215 for
                    // 21.5 degrees as converted by setThermostatSetPoint.
                    String url1 = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                            + "&token=" + ziToken
                            + "&action=thermostat"
                            + "&type_thermostat=" + ziT.getThermostatType()
                            + "&val_thermostat=" + newValue
                            + "&id_thermostat=" + varId;
    
                    String url2 = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                            + "&token=" + ziToken
                            + "&action=comfort&actionComfort=macro"
                            + "&idMacro=" + ziT.getSceneId();
    
                    IHUtils.logDebug(TAG, "ActionThermostat1 " + stripZiBaseUrl(url1));
                    client.execute(url1);
    
                    IHUtils.logDebug(TAG, "ActionThermostat2 " + stripZiBaseUrl(url2));
                    client.execute(url2);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                finally {
                    client.close();
                }
                return true;
            }
        }.launch(ziT, varId, newValue);
    }

    /**
     * Discovery of ZiBase with cloud system. Try to get local IP
     * @param zbD
     * @return
     */
    public static String tryGetLocalIp(ZiBaseDiscovered zbD) {
        // Reads the photo/camera XML from the cloud with the discovered credentials and returns
        // its ipLan field. Returns an empty string when the body is empty or the status is not
        // 200, and null on any exception, including a parse error.
        IHHttpClient client = new IHHttpClient(6000, false, false);
        String cameraXml = "";
        String cameraIp = "";
        long unixTime = new Date().getTime() / 1000;
        try {
            String url = "https://" + zbD.platform + "/m/get_xml_photo.php?"
                + "device=" + URLEncoder.encode(zbD.device, "UTF-8")
                + "&token=" + URLEncoder.encode(zbD.token, "UTF-8")
                + "&time=" + unixTime;
            IHUtils.logInfo(TAG, "Getting Cameras url " + stripZiBaseUrl(url));
            HttpResponse response = client.execute(url);

            if (response.getStatusLine().getStatusCode() == 200) {
                cameraXml = EntityUtils.toString(response.getEntity());
            }

            if (!cameraXml.equals("")) {
                ZiCameras cams = new Persister().read(ZiCameras.class, new StringReader(cameraXml), false);
                cameraIp = new String(cams.ipLan);
            }
        }
        catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error getting cam2");
            return null;
        }
        finally {
            client.close();
        }

        if (!cameraIp.equals("")) {
            IHUtils.logDebug(TAG, "Found LanIP " + cameraIp);
        }
        return cameraIp;
    }

    private void updateDeviceStatus(String type, int row, int col, boolean val) {
        // Index 0 is a placeholder, so the rows 1 to 16 passed in by refreshDevicesStatus map
        // straight to letters A to P. Example: row 1, col 1 gives "A1", and row 16, col 16 gives
        // "P16".
        final String[] ihids = { "XX", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P" };

        // getDevices gives protocol "6" devices the "DZ_" prefix and others "D_", so an id rebuilt
        // here, such as mPrefix + "DZ_B3", only finds a device that getDevices created under that
        // exact id.
        String devType = "D_";
        if (type.equals("X10")) {
            devType = "D_";
        }
        else if (type.equals("ZWAVE")) {
            devType = "DZ_";
        }
        IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + devType + ihids[row] + col);

        // A position with no matching device is skipped without any message.
        if (dev != null) {
            // Only the on/off state is set here; the bit table carries no level, so a dimmer's
            // level is not touched.
            if (dev instanceof DevSwitch || dev instanceof DevDimmer) {
                ((DevSwitch)dev).setStatus(val);
                IHUtils.logDebug(TAG, "updateDeviceStatus : switch " + dev.getName() + " set to " + val);
            }
            else if (dev instanceof DevShutter) {
                DevShutter shutter = ((DevShutter)dev);
                // The inversion is applied before any position logic, so an inverted shutter is
                // treated as open when its bit is 0.
                if (shutter.isInverted()) {
                	val = !val;
                }
                IHUtils.logDebug(TAG, "updateDeviceStatus : shutter " + dev.getName() + " set to " + val);

                // At this step, shutter position has to be 0 or 100
                if (shutter.isDimCapable()) {
                    // A dim-capable shutter keeps a known intermediate position. When on, it is
                    // raised to 100 only from null or 0, and when off it is forced to 0 only from
                    // null or a positive value. Example: position 40 with the bit on stays 40, and
                    // with the bit off becomes 0.
                    if (val) {
                        // Set to 100 if device doesnt present an intermediary value
                        if (shutter.getPosition() == null || shutter.getPosition() == 0) {
                            shutter.setPosition(100);
                        }
                    }
                    else {
                        if (shutter.getPosition() == null || shutter.getPosition() > 0) {
                            shutter.setPosition(0);
                        }
                    }
                }
                else {
                    shutter.setPosition(val ? 100 : 0);
                }
            }
            else if (dev instanceof ASecuritySensor) {
                ASecuritySensor ds = ((ASecuritySensor)dev);
                ds.setTripped(val);
                dev.setStatusUnknown(false);
                // Recorded so the untrip pass in refreshDevicesStatus leaves this sensor alone;
                // that pass only resets DevMotion and DevDoor.
                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDeviceStatus : detector " + dev.getName() + " tripped to " + val);
            }
        }
    }

    /**
     * Converts one event's raw string fields into values on the matching device. Parse failures
     * throw to refreshDevicesStatus, which logs them and moves on to the next event.
     */
    private void updateDeviceValues(IHDevice dev, ZiDeviceValues zdv) {
        if (dev instanceof DevTempHygro) {
            // value1 is in tenths of a degree, so "215" becomes 21.5; value2 is used unscaled as
            // the humidity.
            double temp = Double.parseDouble(zdv.value1) / 10.;
            double hygro = Double.parseDouble(zdv.value2);
            ((DevTempHygro)dev).setTempValue(temp);
            ((DevTempHygro)dev).setHygroValue(hygro);
            IHUtils.logDebug(TAG, "updateDevValue - TempHygro - " + dev.getName() + " - " + temp + " / " + hygro);
        }
        else if (dev instanceof DevElectricity) {
            double power, conso;
            // Both branches divide value1 by 10 for the total; only the power factor differs.
            // Example: value1 "1234" and value2 "5" give a total of 123.4, and a power of 50 for a
            // "PZ" event or 500 otherwise.
            if (zdv.getPro().equals("PZ")) {
                conso = Double.parseDouble(zdv.value1) / 10.0;
                power = Double.parseDouble(zdv.value2) * 10.0;
            } else {
                conso = Double.parseDouble(zdv.value1) / 10.0;
                power = Double.parseDouble(zdv.value2) * 100.0;
            }
            ((DevElectricity)dev).setConsoTotal(conso);
            ((DevElectricity)dev).setCurPower(power);
            IHUtils.logDebug(TAG, "updateDevValue - Electricity - " + dev.getName() + " - " + conso + " / " + power);
        }
        else if (dev instanceof DevRain) {
            Double accuRain = Double.parseDouble(zdv.value1);
            Double instantRain = Double.parseDouble(zdv.value2);
            ((DevRain)dev).setAccuRain(accuRain);
            ((DevRain)dev).setInstantRain(instantRain);
            IHUtils.logDebug(TAG, "updateDevValue - Rain - " + dev.getName() + " - " + accuRain + " / " + instantRain);
        }
        else if (dev instanceof DevUV) {
            Double uv = Double.parseDouble(zdv.value1);
            ((DevUV)dev).setValue(uv);
            IHUtils.logDebug(TAG, "updateDevValue - UV - " + dev.getName() + " - " + uv);
        }
        else if (dev instanceof DevWind) {
            // Speed is stored divided by 10 and direction multiplied by 3. Example: value1 "52"
            // and value2 "30" give speed 5.2 and direction 90.
            Double speed = Double.parseDouble(zdv.value1);
            Double dir = Double.parseDouble(zdv.value2);
            if (dir != null) {
                dir *= 3;
            }
            ((DevWind)dev).setValue(speed / 10);
            ((DevWind)dev).setDirection(dir);
            IHUtils.logDebug(TAG, "updateDevValue - Wind - " + dev.getName() + " - " + speed + " / " + dir);
        }
        else if (dev instanceof DevMotion) {
            // For motion, door and smoke sensors, any event other than X10_OFF or ZW_OFF counts as
            // a trip. The event's gmt seconds are stored as milliseconds, and the device is added
            // to modifiedAck so the untrip pass keeps it tripped.
            if (zdv.getPro().equals("X10_OFF") || zdv.getPro().equals("ZW_OFF")) {
                // Off status. Not used anymore
            }
            else {
                ((DevMotion)dev).setStatusUnknown(false);
                ((DevMotion)dev).setTripped(true);
                ((DevMotion)dev).setLastTrip(Long.parseLong(zdv.gmt) * 1000);
                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDevValue - Motion - " + dev.getName());
            }
        }
        else if (dev instanceof DevDoor) {
            if (zdv.getPro().equals("X10_OFF") || zdv.getPro().equals("ZW_OFF")) {
                // Off status. Not used anymore
            }
            else {
                ((DevDoor)dev).setStatusUnknown(false);
                ((DevDoor)dev).setTripped(true);
                ((DevDoor)dev).setLastTrip(Long.parseLong(zdv.gmt) * 1000);
                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDevValue - Door - " + dev.getName());
            }
        }
        else if (dev instanceof DevSmoke) {
            if (zdv.getPro().equals("X10_OFF") || zdv.getPro().equals("ZW_OFF")) {
                // Off status. Not used anymore
            }
            else {
                ((DevSmoke)dev).setStatusUnknown(false);
                ((DevSmoke)dev).setTripped(true);
                ((DevSmoke)dev).setLastTrip(Long.parseLong(zdv.gmt) * 1000);
                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDevValue - Smoke - " + dev.getName());
            }
        }

        // Update "Last changed"
        try {
            // Runs for every device type that reaches here, including OFF events. A missing or
            // non-numeric gmt is swallowed, so the values set above are kept.
            dev.setLastChanged(Long.parseLong(zdv.gmt) * 1000);
        }
        catch (Exception e) {
            // NOP
        }
    }

    /**
     * Splits a numeric id into a house letter from the bits above the low four and a unit number
     * from the low four bits plus 1. Example: "35" gives 35 >> 4 = 2, which is "C", and 1 + (35 &
     * 15) = 4, so the result is "C4". A non-numeric id gives "".
     */
    private String x10IdToHouseUnit(String id) {
        final String[] ihids = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P" };
        int intId = 0;
        try {
            intId = Integer.parseInt(id);
        }
        catch (Exception e) {
            // In case parseInt fails
            return "";
        }
        int homeId = intId >> 4;
        int unitId = 1 + (intId & 0x0F);
        return ihids[homeId] + String.valueOf(unitId);
    }

    @Override
    public void clearCache() {
        // Drops the in-memory XML and the stored copies. It also sets ziDevice and ziToken to
        // null, so the next getDeviceAndToken call goes back to the cloud. zibase_token is removed
        // from preferences while zibase_device stays, and parsed objects such as ziDevDesc are
        // kept.
        ziDevDescXml = null;
        ziSensorsXml = null;
        ziCamerasXml = null;
        ziDevice = null;
        ziToken = null;

        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clear cached XML and token
        editor.remove("zibase_devdesc");
        editor.remove("zibase_sensors");
        editor.remove("zibase_cameras");
        editor.remove("zibase_token");
        editor.commit();
    }

    /**
     * Delete camera's photo
     * @param camdev
     * @param timeUnix
     */
    public void deleteCameraPhoto(DevCameraZiBase camdev, String timeUnix) {
        // The URL is built on the calling thread and sent on a background task. The method returns
        // before the server answers, and the outcome is not reported back.
        long unixTime = new Date().getTime() / 1000;
        String url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                + "&token=" + ziToken
                + "&action=photo&actionPhoto=delete&timePhoto=" + timeUnix
                + "&cameraId=" + camdev.getCamId1()
                + "&cameraId2=" + camdev.getCamId2()
                + "&time=" + unixTime;

        new IHAsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                IHHttpClient client = new IHHttpClient(5000, false, false);
                String url = params[0];
                IHUtils.logDebug(TAG, "DeletePhoto " + stripZiBaseUrl(url));
                try {
                    client.execute(url);
                }
                catch (Exception e) {
                    return false;
                }
                finally {
                    client.close();
                }
                return true;
            }
        }.launch(url);
    }

    public String getCameraPhotoURL(DevCameraZiBase camdev, String timeUnix) {
        // Only builds a plain http URL, with no token; nothing is requested here.
        String url = "http://" + ziServer + "/zodianet/zhandler/cameraGet.php?device=" + ziDevice
                + "&camid=" + camdev.getCamId1()
                + "&camid2=" + camdev.getCamId2()
                + "&time=" + timeUnix
                + "&download=1";
        return url;
    }
    /**
     * Return the list of cameras of ziBase
     * @param force flag indicating cache should be ignored
     * @return
     * @throws ConnectorException
     */
    public boolean getCameras(boolean force) throws ConnectorException {
        boolean result = false;

        // Same cache-then-download pattern as getDevicesDescriptor, keyed on zibase_cameras, but
        // the token lookup is never forced. getDevicesDescriptor calls it at the end of every load
        // that does not throw.
        getDeviceAndToken(false);

        // Reset first; an empty download leaves it null, which getDevices treats as having no
        // cameras.
        ziCameras = null;
        if (!force) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            String cameraXml = prefs.getString("zibase_cameras", "");
            if (!cameraXml.equals("")) {
                IHUtils.logDebug(TAG, "Getting Cameras from prefs...");
                try {
                    ziCameras = new Persister().read(ZiCameras.class, new StringReader(cameraXml), false);
                }
                catch (Exception e) {
                    IHUtils.logErrorMessage(TAG, "Error getting cameras from preference");
                }
            }
        }

        if (ziCameras == null) {
            IHHttpClient client = new IHHttpClient(10000, false, false);
            String cameraXml = "";
            long unixTime = new Date().getTime() / 1000;
            String url = "https://" + ziServer + "/m/get_xml_photo.php?device=" + ziDevice + "&token=" + ziToken
                    + "&time=" + unixTime;
            IHUtils.logDebug(TAG, "Getting Cameras from " + stripZiBaseUrl(url));
            try {
                cameraXml = client.executeForResponse(url);
                if (!cameraXml.equals("")) {
                    ziCameras = new Persister().read(ZiCameras.class, new StringReader(cameraXml), false);
                    result = true;
                    ziCamerasXml = cameraXml;
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting cam desc", e);
                e.printStackTrace();
                throw new ConnectorException(this, "Error getting Camera description");
            } finally {
                client.close();
            }
        }

        return result;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public void getDevices(boolean forceLocal) throws ConnectorException {
        // A forced reload first resets the base class's local-failure counters, then downloads the
        // descriptor, the token and the camera list again.
        if (forceLocal) {
            resetLocalFails();
        }

        if (ziDevDesc == null || forceLocal) {
            getDevicesDescriptor(forceLocal);
        }

        // Still null means neither the cache nor the download gave anything usable. No devices are
        // added and the device count is not updated.
        if (ziDevDesc == null) {
            return;
        }

        // Group-Device mapping
        if (ziDevDesc.zidevices != null) {
            for (ZiDevice device : ziDevDesc.zidevices) {
                IHGroup group = null;

                // Groups are only looked up here, never created, so getGroups must have run first
                // for devices with a directory to be attached. A directory with no matching group
                // drops the device.
                if (device.directory != null &&   // Check <room-less devices
                        !device.directory.equals("")) {
                    group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + device.directory);
                }
                else if (ziShowNoroom) {
                    group = mIHm.getOrCreateDefaultGroup();
                }

                // Tests done to exclude roomless devices
                if (group != null && !device.name.startsWith("_")) {
                    // Create device according to type
                    if (device.type.equals("receiverXDom"))
                    {
                        // Protocol "6" devices get the "DZ_" id prefix, which updateDeviceStatus
                        // rebuilds from the ZWAVE bit table; all others get "D_", as the X10 table
                        // expects.
                        String prefix = "D_";
                        if (device.protocol != null && device.protocol.equals("6")) {
                            prefix = "DZ_";
                        }

                        // The image file name decides between shutter and switch, and it is
                        // checked before the dimmer test. A Chacon_dim roller shutter therefore
                        // becomes a dim-capable DevShutter rather than a DevDimmer.
                        if (device.image.equals("logotype_VoletsRoulants.png") || device.image.equals("logotype_Stores.png")) {
                            // Tag device as shutter not switch
                            DevShutter shutter = new DevShutter(this, mPrefix + prefix + device.devid);
                            // Dimmable when m2 is Chacon_dim
                            if (device.m2 != null && device.m2.equals("Chacon_dim")) {
                                shutter.setDimCapable(true);
                            }
                            else {
                                shutter.setDimCapable(false);
                            }
                            // No stop or pulse support
                            shutter.setStopCapable(false);
                            shutter.setPulseCapable(false);
                            shutter.setSystemName(device.name);
                            shutter.setRawId(String.valueOf(device.devid));
                            // The ZiDevice is kept as custom data because setSwitchStatus,
                            // setDimmerValue, setShutterPosition and the COMMANDE2 check in
                            // refreshDevicesStatus read its protocol, type and c1/c2 fields back.
                            shutter.setCustomData(device);
                            shutter.addGroup(group);
                            shutter.setAntiFlipFlop(true);

                            mIHm.addDevice(shutter);
                        }
                        else if (device.m2 != null && device.m2.equals("Chacon_dim")) {
                            // Check for dimmable as well
                            DevDimmer dimmer = new DevDimmer(this, mPrefix + prefix + device.devid);
                            dimmer.setSystemName(device.name);
                            dimmer.setRawId(String.valueOf(device.devid));
                            dimmer.setCustomData(device);
                            dimmer.addGroup(group);
                            dimmer.setAntiFlipFlop(true);
                            mIHm.addDevice(dimmer);
                        }
                        else {
                            DevSwitch ds = new DevSwitch(this, mPrefix + prefix + device.devid);
                            ds.setSystemName(device.name);
                            ds.setRawId(String.valueOf(device.devid));
                            ds.setCustomData(device);
                            ds.addGroup(group);
                            ds.setAntiFlipFlop(true);
                            mIHm.addDevice(ds);
                        }
                    }

                    else if (device.type.equals("COMMANDE2")) {
                        // These entries have their id built from the absolute value of the name's
                        // hash instead of devid, so renaming such a device in the box gives it a
                        // new id.
                        DevSwitch ds = new DevSwitch(this, mPrefix + "D_" + String.valueOf(Math.abs(device.name.hashCode())));
                        ds.setSystemName(device.name);
                        ds.setRawId(String.valueOf(Math.abs(device.name.hashCode())));
                        ds.setCustomData(device);
                        ds.addGroup(group);
                        ds.setAntiFlipFlop(true);
                        mIHm.addDevice(ds);
                    }

                    else if (device.type.equals("transmitter")) {
                        IHDevice dev = null;
                        // Order matters: the first matching substring of the image name wins, and
                        // anything not recognised becomes a DevDoor.
                        if (device.image.contains("Presence")) {
                            // Presence sensor
                            dev = new DevMotion(this, mPrefix + "D_" + device.devid);
                        }
                        else if (device.image.contains("Fumee")) {
                            // Smoke sensor
                            dev = new DevSmoke(this, mPrefix + "D_" + device.devid);
                        }
                        else if (device.image.contains("Eau")) {
                            // Flood sensor
                            dev = new DevFlood(this, mPrefix + "D_" + device.devid);
                        }
                        else if (device.image.contains("Gaz")) {
                            // Gas sensor
                            dev = new DevGasAlert(this, mPrefix + "D_" + device.devid);
                        }
                        else if (device.image.contains("CO2")) {
                            // CO2 sensor
                            dev = new DevCO2Alert(this, mPrefix + "D_" + device.devid);
                        }
                        else {
                            // Door Sensor as default
                            dev = new DevDoor(this, mPrefix + "D_" + device.devid);
                        }

                        // All devices are security devices in Zibase
                        ((ASecuritySensor)dev).setArmed(true);
                        ((ASecuritySensor)dev).setAckable(true);

                        // setArmed and setAckable above go through an ASecuritySensor cast, so
                        // every class chosen in this branch has to be an ASecuritySensor.
                        dev.setCustomData(device);
                        dev.setSystemName(device.name);
                        dev.setRawId(String.valueOf(device.devid));
                        dev.addGroup(group);
                        mIHm.addDevice(dev);
                    }

                    // Sensors
                    else if (device.type.equals("temperature")) {
                        // Sensor types get no custom data; refreshDevicesStatus finds them by id
                        // alone. Each registers a generic graph series and a ZIBASE_GRAPH series,
                        // whose data getGraphableValues reads from one CSV.
                        DevTempHygro dev = new DevTempHygro(this, mPrefix + "D_" + device.devid);
                        dev.setSystemName(device.name);
                        dev.setRawId(String.valueOf(device.devid));
                        dev.addGroup(group);
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.ZIBASE_GRAPH, Unit.DATA_TYPE_TEMPHUM));
                        mIHm.addDevice(dev);
                    }
                    else if (device.type.equals("power")) {
                        DevElectricity dev = new DevElectricity(this, mPrefix + "D_" + device.devid);
                        dev.setSystemName(device.name);
                        dev.setRawId(String.valueOf(device.devid));
                        dev.addGroup(group);
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITY, true));
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.ZIBASE_GRAPH, Unit.DATA_TYPE_ELECTRICITY));
                        mIHm.addDevice(dev);
                    }
                    else if (device.type.equals("rain")) {
                        DevRain dev = new DevRain(this, mPrefix + "D_" + device.devid);
                        dev.setSystemName(device.name);
                        dev.setRawId(String.valueOf(device.devid));
                        dev.addGroup(group);
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_RAINACC, true));
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.ZIBASE_GRAPH, Unit.DATA_TYPE_RAINACC));
                        mIHm.addDevice(dev);
                    }
                    else if (device.type.equals("light")) {
                        DevUV dev = new DevUV(this, mPrefix + "D_" + device.devid);
                        dev.setSystemName(device.name);
                        dev.setRawId(String.valueOf(device.devid));
                        dev.addGroup(group);
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_UV, true));
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.ZIBASE_GRAPH, Unit.DATA_TYPE_UV));
                        dev.updateUnitFromBox(Unit.DATA_TYPE_UV, " UV");
                        mIHm.addDevice(dev);
                    }
                    else if (device.type.equals("wind")) {
                        DevWind dev = new DevWind(this, mPrefix + "D_" + device.devid);
                        dev.setSystemName(device.name);
                        dev.setRawId(String.valueOf(device.devid));
                        dev.addGroup(group);
                        dev.updateUnitFromBox(Unit.DATA_TYPE_WIND, "m/s");
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_WIND, true));
                        dev.addGraphDimension(new GraphDimension(dev, GraphDimension.ZIBASE_GRAPH, Unit.DATA_TYPE_WIND));
                        mIHm.addDevice(dev);
                    }
                    else {
                        IHUtils.logWarn(TAG, "Ignoring unimplemented device type '" + device.type + "'");
                    }
                }
            }
        }

        // Scenes
        if (ziDevDesc.zimacros != null) {
            for (ZiMacro macro : ziDevDesc.zimacros) {
                IHGroup group = null;

                if (macro.directory != null && !macro.directory.equals("")) {
                    group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + macro.directory);
                }
                else if (ziShowNoroom) {
                    group = mIHm.getOrCreateDefaultGroup();
                }

                // Tests done to exclude roomless devices
                if (group != null && !macro.name.startsWith("_")) {
                    // Scene ids use "D_" plus the macro id, in the same namespace as devices, and
                    // launchScene sends the raw id as the macro id.
                    DevScene ds = new DevScene(this, mPrefix + "D_" + macro.id);
                    ds.setSystemName(macro.name);
                    ds.setRawId(String.valueOf(macro.id));
                    ds.addGroup(group);
                    mIHm.addDevice(ds);
                }
            }
        }

        // Thermostats
        if (ziDevDesc.zithermos != null) {
            // Thermostats ignore directories and all go to the default group, which is fetched
            // once for the whole loop.
            IHGroup th_group = mIHm.getOrCreateDefaultGroup();

            for (ZiThermostat zidev : ziDevDesc.zithermos) {
                if (th_group != null) {
                    // Build new Thermostat device
                    DevThermostat thermo = new DevThermostat(this, mPrefix + "T_" + String.valueOf(zidev.getName().hashCode()));
                    thermo.setStep(0.5);
                    thermo.setSystemName(zidev.getName());
                    thermo.setRawId(zidev.getName());
                    thermo.setModeCapable(true);
                    thermo.setFanCapable(false);
                    thermo.setEnergyCapable(false);
                    thermo.setDualSetPointsCapable(true);

                    // Create new modes
                    thermo.addAvailableMode("0", "Auto");
                    // Mode ids are the numbers written to the thermostat's mode variable:
                    // setThermostatMode parses the chosen id back to an integer, and refresh
                    // compares the variable's value with these ids through setMode.
                    thermo.addAvailableMode("5", "Arrêt");
                    thermo.addAvailableMode("6", "Hors gel");
                    thermo.addAvailableMode("16", "Jour");
                    thermo.addAvailableMode("32", "Jour tmp");
                    thermo.addAvailableMode("48", "Nuit");
                    thermo.addAvailableMode("64", "Nuit tmp");

                    thermo.setCustomData(zidev);
                    thermo.setAntiFlipFlop(true);
                    thermo.addGroup(th_group);
                    mIHm.addDevice(thermo);
                }
            }
        }

        // Cameras
        if (ziCameras != null && ziCameras.cameras != null) {
            for (ZiCamera camera : ziCameras.cameras){
                // Cameras without a directory are filed under "NoGroup", so they are skipped
                // unless a group with the id mPrefix + "G_NoGroup" exists.
                if (camera.directory == null || camera.directory.equals(""))
                    camera.directory = "NoGroup";

                IHGroup group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + camera.directory);
                if (group == null) {
                    continue;
                }

                DevCameraZiBase camdev = new DevCameraZiBase(this, mPrefix + "C_" + camera.num);
                camdev.setSystemName("Camera "+camera.num);
                camdev.setRawId(camera.num);
                camdev.setCamIds(camera.cameraId, camera.cameraId2);
                try {
                    // A missing or non-numeric camip leaves the camera IP unset without failing
                    // the load.
                    camdev.setCamIP(Long.parseLong(camera.camip));
                }
                catch (Exception e) {
                    // NOP
                }
                camdev.addGroup(group);
                mIHm.addDevice(camdev);
            }
        }

        // Records how many devices this connector now owns and clears mShouldReload; both are
        // fields of the base class.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int deviceGraphId, Date startDate, Date endDate) {
        // Downloads the whole CSV history of all sensors in one request, ignoring startDate and
        // endDate, then keeps only rows for this device's raw id. Returns null if the download
        // fails.
        IHHttpClient client = new IHHttpClient(6000, false, false);

        // Get raw data. No time selector in the request
        String url = "https://" + ziServer + "/m/temperature_csv.php?device=" + ziDevice + "&token=" + ziToken;
        IHUtils.logDebug(TAG, "GetStats " + stripZiBaseUrl(url));

        BufferedReader bListData = null;
        try {
            HttpResponse response = client.execute(url);
            bListData = new BufferedReader(new StringReader(EntityUtils.toString(response.getEntity(), "UTF-8")));
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            client.close();
        }

        // Retrieve only the data matching the device
        IHUtils.logDebug(TAG, "Looking for graph data for id " + dev.getRawId());
        String line;
        List<Map.Entry<Long, Double>> points = new ArrayList<Map.Entry<Long, Double>>();

        try {
            while ( (line = bListData.readLine()) != null) {
                // Not of interest
                if (line.contains("Data registered during the two last days")) {
                    continue;
                }

                // Stop at this point
                else if (line.contains("Data registered during the current month")) {
                    // Rows after this marker are not read, so only the section before it is
                    // graphed.
                    return points;
                }

                // Rows have at least five ';'-separated fields, each wrapped in one quote
                // character that substring(1, length - 1) strips. Field 0 is the sensor id, field
                // 2 the time in seconds, and fields 3 and 4 the values.
                String[] points_t = line.split(";");
                if (points_t.length < 5) {
                    continue;
                }
                if (!points_t[0].substring(1, points_t[0].length() - 1).equals(dev.getRawId())) {
                    continue;
                }

                // Example: a row with time "100", field 3 "215" and field 4 "45" gives the key
                // 100000 ms. The value is 215 by default and for RAINACC, 45 for HYGROMETRY and
                // RAIN, and 45000 for ELECTRICITY.
                try {
                    Long key = Long.parseLong(points_t[2].substring(1, points_t[2].length() - 1)) * 1000;
                    Double val1 = Double.parseDouble(points_t[3].substring(1, points_t[3].length() - 1));
                    Double val2 = val1;
                    // Depending on required dim, select proper value
                    if (deviceGraphId == Unit.DATA_TYPE_HYGROMETRY) {
                        val2 = Double.parseDouble(points_t[4].substring(1, points_t[4].length() - 1));
                    }
                    else if (deviceGraphId == Unit.DATA_TYPE_ELECTRICITY) {
                        val2 = Double.parseDouble(points_t[4].substring(1, points_t[4].length() - 1)) * 1000;
                    }
                    else if (deviceGraphId == Unit.DATA_TYPE_RAIN) {
                        val2 = Double.parseDouble(points_t[4].substring(1, points_t[4].length() - 1));
                    }
                    else if (deviceGraphId == Unit.DATA_TYPE_RAINACC) {
                        val2 = Double.parseDouble(points_t[3].substring(1, points_t[3].length() - 1));
                    }
                    points.add(new AbstractMap.SimpleEntry<Long, Double>(key, val2));
                }
                catch (Exception e) {
                    // A bad row is skipped and reading continues; an error reading the stream ends
                    // the loop and returns the points gathered so far.
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return points;
    }

    @Override
    public void getGroups(boolean forceLocal) throws ConnectorException {
        if (forceLocal) {
            resetLocalFails();
        }

        // Shares the descriptor with getDevices. Whichever runs first with a null descriptor loads
        // it, and the other reuses it unless forceLocal is set.
        if (ziDevDesc == null || forceLocal) {
            getDevicesDescriptor(forceLocal);
        }

        if (ziDevDesc == null) {
            return;
        }

        // Groups
        if (ziDevDesc.zidevices != null) {
            for (ZiDevice device : ziDevDesc.zidevices) {
                if (device.directory != null && !device.directory.equals("")) {
                    // Existing groups are kept, so repeated calls and devices sharing a directory
                    // create each group only once. The directory string is both the id suffix and
                    // the display name.
                    if (mIHm.findGroupFromUniqueID(mPrefix + "G_" + device.directory) == null) {
                        IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + device.directory, this);
                        group.setName(device.directory);
                        mIHm.addGroup(group);
                    }
                }
            }
        }

        // Macros may have groups which are not linked to any device ..
        if (ziDevDesc.zimacros != null) {
            for (ZiMacro macro : ziDevDesc.zimacros) {
                // Without this pass, scenes in a directory that no device uses would find no group
                // and be dropped by getDevices.
                if (macro.directory != null && !macro.directory.equals("")) {
                    if (mIHm.findGroupFromUniqueID(mPrefix + "G_" + macro.directory) == null) {
                        IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + macro.directory, this);
                        group.setName(macro.directory);
                        mIHm.addGroup(group);
                    }
                }
            }
        }

    }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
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
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    /**
     * Forces remote implementation when there's no local ip
     */
    @Override
    protected boolean isRemoteImpl() {
        // ziIp is never null here because the constructor defaults it to "". Only a non-empty
        // address lets the base class choose between local and remote.
        if (ziIp.equals("")) {
            return true;
        }
        return super.isRemoteImpl();
    }

    /**
     * Launch scene
     */
    @Override
    public boolean launchScene(DevScene scene) {
        // Runs synchronously on the caller's thread, unlike the switch, dimmer and shutter
        // commands, which use background tasks.
        boolean turnToRemote = false;
        boolean result = true;
 
        // Remote implementation
        IHHttpClient client = new IHHttpClient(7000, false, false);

        String url = "";
        if (isRemoteImpl()) {
            url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken
                    + "&action=comfort&actionComfort=macro"
                    + "&idMacro=" + scene.getRawId();
        }
        // Local implementation
        else {
            String cmd = "";
            try {
                // The local command text is "LM <id>", URL-encoded, so id 12 gives "LM+12". If
                // encoding fails, cmd stays empty and the request is still sent.
                cmd = URLEncoder.encode("LM " + scene.getRawId(), "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            long unixTime = new Date().getTime() / 1000;
            url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + cmd + "&time=" + unixTime;
        }

        IHUtils.logDebug(TAG, "ActionScene " + stripZiBaseUrl(url));
        try {
            client.execute(url);
        }
        catch (Exception e) {
            // Ignore ProtocolException: we know no response is returned
            if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                IHUtils.logDebug(TAG, "Ignored empty http response");
            }
            else {
                e.printStackTrace();
                result = false;
                // Only a local attempt with mLocalTry above 0 and mConnectionMode 0 triggers the
                // retry; a remote failure simply returns false.
                if (!isRemoteImpl() && mLocalTry > 0
                        && mConnectionMode == 0)
                {
                    turnToRemote = true;
                }
            }
        }
        finally {
            client.close();
        }

        if (turnToRemote) {
            failedLocal();
            IHUtils.logDebug(TAG, "Failed local launchScene. Retrying " + mLocalTry + " times");
            // The retry calls the whole method again after this client is closed, so it checks
            // isRemoteImpl() again after failedLocal() has run.
            result = launchScene(scene);
        }

        return result;
    }

    /**
     * Refresh devices status
     * @throws Exception
     */
    public void refreshDevicesStatus() throws Exception {
        // Get values
        if (getSensors(true)) {
            // X10 status
            modifiedAck.clear();
            // x10tab and zwtab each hold 16 entries of four hex digits, one per house letter. The
            // two bytes are swapped before parsing: "0180" becomes "8001" = 0x8001, which sets
            // bits 0 and 15 and marks units 1 and 16 of that letter as on.
            if (ziSensors.x10tab != null) {
                for (int i = 0; i <= 0x0F; i++) {
                    // Each entry is two bytes, low byte first
                    String strVal = ziSensors.x10tab.substring((i * 4) + 2, (i * 4) + 4)
                            + ziSensors.x10tab.substring((i * 4), (i * 4) + 2);
                    Integer intVal = Integer.parseInt(strVal, 16);
                    for (int j = 0; j <= 0x0F; j++) {
                        boolean b = (((intVal >> j) & 0x01) == 1);
                        try {
                            // Each bit is handled on its own, so one failing update is logged
                            // without stopping the remaining positions.
                            updateDeviceStatus("X10", i + 1, j + 1, b);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            IHUtils.logWarn(TAG, "Could not updatex10 " + (i + 1) + " - " + (j + 1));
                        }
                    }
                }
            }
            // ZWAVE status
            if (ziSensors.zwtab != null) {
                for (int i = 0; i <= 0x0F; i++) {
                    String strVal = ziSensors.zwtab.substring((i * 4) + 2, (i * 4) + 4)
                            + ziSensors.zwtab.substring((i * 4), (i * 4) + 2);
                    Integer intVal = Integer.parseInt(strVal, 16);
                    for (int j = 0; j <= 0x0F; j++) {
                        boolean b = (((intVal >> j) & 0x01) == 1);
                        try {
                            updateDeviceStatus("ZWAVE", i + 1, j + 1, b);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            IHUtils.logWarn(TAG, "Could not updateZW " + (i + 1) + " - " + (j + 1));
                        }
                    }
                }
            }

            // Get sensors values
            for (ZiDeviceValues zdv : ziSensors.evs) {
                // Rebuilds the device id from the event. "PZ" gives "D_PZ" plus the house/unit
                // form of the id, so id "35" gives "D_PZC4". ZW_ON and ZW_OFF give "D_Z" plus that
                // form, and any other protocol gives "D_" + protocol + raw id.
                String type = zdv.getPro();
                String uniqueId;
                if (type.equals("PZ"))
                    uniqueId = mPrefix + "D_PZ" + x10IdToHouseUnit(zdv.id);
                else if ((type.equals("ZW_ON")) || (type.equals("ZW_OFF")))
                    uniqueId = mPrefix + "D_Z"+ x10IdToHouseUnit(zdv.id);
                else
                    uniqueId = mPrefix + "D_" + type + zdv.id;

                IHDevice dev = mIHm.findDeviceFromUniqueID(uniqueId);
                if (dev != null) {
                    IHUtils.logDebug(TAG, "ZiSensor upd "+type+zdv.id+" - "+zdv.value1+" - "+dev.getName());
                    try {
                        updateDeviceValues(dev, zdv);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        IHUtils.logWarn(TAG, "Could not updateSensor");
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "ZiSensor upd failed. not found : " + type+zdv.id);
                }

                // Some devices might act as scenes or recorders. Get them
                type = type + zdv.id;
                // Every event is also compared with the c1 and c2 codes of each COMMANDE2 switch
                // of this connector. The protocol followed by the id, for example "PZ35", turns
                // the switch on when it equals c1 and off when it equals c2. The ZiDevice cast
                // relies on the custom data that getDevices sets on the switches it creates.
                for (IHDevice d : mIHm.getDevices()) {
                    if (d.getConnector() == this
                            && d instanceof DevSwitch) {
                        ZiDevice zd = (ZiDevice)d.getCustomData();
                        if (zd.type.equals("COMMANDE2")) {
                            long gmt = 0, lastchange = 0;
                            try {
                                // Get gmt time
                                gmt = Long.parseLong(zdv.gmt) * 1000;
                                // Only update if last change is older than event time
                                lastchange = (d.getLastChanged() != null) ? d.getLastChanged().getTime() : 0;
                            }
                            catch (Exception e) {
                                IHUtils.logWarnWithError(TAG, "error checking last change date", e);
                            }
                            // Only events newer than the switch's last change apply, so an old
                            // event still listed in a later sensors document cannot undo a newer
                            // change. A gmt that fails to parse stays 0 and is never applied.
                            if (gmt > lastchange) {
                                String tp = type;
                                if (tp.equals(zd.c1)) {
                                    ((DevSwitch)d).setStatus(true);
                                    d.setLastChanged(gmt);
                                    IHUtils.logDebug(TAG, "ZiCommande upd " + zd.name + " - "+tp+" TRUE");
                                }
                                else if (tp.equals(zd.c2)) {
                                    ((DevSwitch)d).setStatus(false);
                                    d.setLastChanged(gmt);
                                    IHUtils.logDebug(TAG, "ZiCommande upd " + zd.name + " - "+tp+" FALSE");
                                }
                            }
                        }
                    }
                }
            }

            // Untrip sensors that were not modified by this refresh
            for (IHDevice d : mIHm.getDevices()) {
                if (d.getConnector() != this) {
                    continue;
                }

                // Motion and door sensors that no bit or event tripped in this document are reset
                // to untripped, with no last-trip time; other security sensor classes are not
                // reset here.
                if (d instanceof DevMotion) {
                    if (!modifiedAck.contains(d)) {
                        ((DevMotion)d).setStatusUnknown(false);
                        ((DevMotion)d).setTripped(false);
                        ((DevMotion)d).setLastTrip(0);
                    }
                }
                else if (d instanceof DevDoor) {
                    if (!modifiedAck.contains(d)) {
                        ((DevDoor)d).setStatusUnknown(false);
                        ((DevDoor)d).setTripped(false);
                        ((DevDoor)d).setLastTrip(0);
                    }
                }
            }
            modifiedAck.clear();

            // Update thermostats
            for (IHDevice d : mIHm.getDevices()) {
                if (d.getConnector() != this) {
                    continue;
                }

                if (d instanceof DevThermostat) {
                    ZiThermostat zt = (ZiThermostat)d.getCustomData();
                    DevThermostat th = (DevThermostat)d;

                    // Curtemp
                    try {
                        // Variable values are in tenths, so "195" gives 19.5. A result outside
                        // -1000 to 1000 is ignored and the previous reading stays. Each block has
                        // its own try, so one unreadable variable does not stop the others.
                        Double d_val = Double.parseDouble(ziSensors.getVariableValue(zt.getCurTempVar()));
                        d_val = d_val / 10d;
                        if (d_val > -1000 && d_val < 1000) {
                            th.setCurTemp(d_val);
                        }
                    }
                    catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not read thermostat curtemp", e);
                    }

                    // SetPoints
                    try {
                        Double d_val = Double.parseDouble(ziSensors.getVariableValue(zt.getSetPoint1Var()));
                        d_val = d_val / 10d;
                        if (d_val > -1000 && d_val < 1000) {
                            th.setSetPoint(0, d_val);
                        }

                        d_val = Double.parseDouble(ziSensors.getVariableValue(zt.getSetPoint2Var()));
                        d_val = d_val / 10d;
                        if (d_val > -1000 && d_val < 1000) {
                            th.setSetPoint(1, d_val);
                        }
                    }
                    catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not read thermostat setpoints", e);
                    }

                    // Mode
                    try {
                        String s_val = ziSensors.getVariableValue(zt.getModeVar());
                        th.setMode(s_val);
                    }
                    catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not read thermostat mode", e);
                    }

                    // CurSetPointIndex
                    try {
                        // Setpoint index 1 is chosen when the internal variable is non-zero and
                        // equal to the raw value of setpoint 2's variable, both in tenths;
                        // otherwise the index is 0.
                        Double d_val = Double.parseDouble(ziSensors.getVariableValue(zt.getInternalVar()));
                        if (!d_val.equals(0.) && d_val.equals(Double.parseDouble(ziSensors.getVariableValue(zt.getSetPoint2Var())))) {
                            th.setCurSetPointIndex(1);
                        } else {
                            th.setCurSetPointIndex(0);
                        }
                    }
                    catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not read thermostat cusetpointidx", e);
                    }
                }
            }
        }
    }

    @Override
    public void savePrefs() {
        super.savePrefs();

        // Save metadata that have been received
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        // A document is stored only when its XML was downloaded since construction or the last
        // clearCache, because the *Xml fields are set only on download.
        if (ziDevDesc != null && ziDevDescXml != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("zibase_devdesc", ziDevDescXml);
            editor.commit();
        }

        if (ziSensors != null && ziSensorsXml != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("zibase_sensors", ziSensorsXml);
            editor.commit();
        }

        if (ziCameras != null && ziCamerasXml != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("zibase_cameras", ziCamerasXml);
            editor.commit();
        }
    }

    /**
     * Stores only the device id and token; getDeviceAndToken calls it after a successful lookup.
     */
    public void saveSettings() {
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("zibase_device", ziDevice);
        editor.putString("zibase_token", ziToken);
        editor.commit();
    }

    /**
     * Ack tripped sensor
     */
    @Override
    public boolean sendAckAlert(IHDevice dev) {
        // The request runs in the background and true is returned before the outcome is known. The
        // alert id sent is the device's raw id.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                IHHttpClient client = new IHHttpClient(5000, false, false);
                IHDevice dev = (IHDevice)params[0];

                String url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                        + "&token=" + ziToken
                        + "&action=alert"
                        + "&idAlert=" + dev.getRawId();
                IHUtils.logDebug(TAG, "AckAlert " + stripZiBaseUrl(url));

                try {
                    client.execute(url);
                }
                catch (Exception e) {
                    return false;
                }
                finally {
                    client.close();
                }
                return true;
            }
        }.launch(dev);
        return true;
    }

    @Override
    public boolean setDimmerValue(IDimmableDevice dev, int val) {
        // Returns true at once; the background task's result is not passed back to the caller.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                boolean turnToRemote = false;
                boolean result = true;
                IHHttpClient client = new IHHttpClient(5000, false, false);
                // Casts to DevSwitch, so the IDimmableDevice passed in must also be a DevSwitch
                // whose custom data is the ZiDevice set by getDevices.
                DevSwitch ds = (DevSwitch)params[0];
                Integer val = (Integer)params[1];
                ZiDevice zd = (ZiDevice)ds.getCustomData();

                String url = "";
                if (isRemoteImpl()) {
                    // The remote value packs level, protocol and a command code as level * 65536 +
                    // protocol * 256 + 2. Example: level 50 with protocol "6" gives 3276800 + 1536
                    // + 2 = 3278338. A non-numeric protocol just drops the middle term.
                    int value = val * 65536 + 2;
                    try {
                        value += Integer.parseInt(zd.protocol) * 256;
                    }
                    catch (Exception e) {
                        // nop
                    }

                    url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                            + "&token=" + ziToken
                            + "&action=comfort&actionComfort=module"
                            + "&actionType=receiverXDom"
                            + "&idModule=" + ds.getRawId()
                            + "&actionModule=" + value;
                }
                else {
                    String cmd = "";
                    try {
                        // The local command is "DIM <rawId> P<protocol> <level>", URL-encoded. If
                        // encoding fails, cmd stays empty and the request is still sent.
                        cmd = URLEncoder.encode("DIM " + ds.getRawId() + " P" + zd.protocol + " " + val, "UTF-8");
                    }
                    catch (Exception e) {
                    }
                    long unixTime = new Date().getTime() / 1000;
                    url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + cmd + "&time=" + unixTime;
                }
                IHUtils.logDebug(TAG, "ActionDim " + stripZiBaseUrl(url));
                try {
                    client.execute(url);
                }
                catch (Exception e) {
                    // Ignore ProtocolException: we know no response is returned
                    if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                        IHUtils.logDebug(TAG, "Ignored empty http response");
                    }
                    else {
                        result = false;
                        if (!isRemoteImpl() && mLocalTry > 0
                                && mConnectionMode == 0)
                        {
                            turnToRemote = true;
                        }
                    }
                }
                finally {
                    client.close();
                }

                if (turnToRemote) {
                    failedLocal();
                    IHUtils.logDebug(TAG, "Failed local setDimmerValue. Retrying " + mLocalTry + " times");
                    // Retries by calling doInBackground again, on the same background thread with
                    // the same parameters, after failedLocal() has updated the local-try state.
                    result = doInBackground(params);
                }
                return result;
            }
        }.launch(dev, val);
        return true;
    }

    @Override
    public boolean setShutterPosition(DevShutter dev, Integer val) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                boolean turnToRemote = false;
                boolean result = true;
                IHHttpClient client = new IHHttpClient(5000, false, false);
                DevShutter shutter = (DevShutter)params[0];
                Integer val = (Integer)params[1];
                ZiDevice zd = (ZiDevice)shutter.getCustomData();

                // If shutter is inverted, inverse control value
                if (shutter.isInverted()) {
                	// Example: 30 requested on an inverted shutter is sent as 70;
                	// updateDeviceStatus undoes the same inversion when the status is read back.
                	val = 100 - val;
                }

                String url = "";
                // Dimmer should be used
                if (shutter.isDimCapable() && (val > 0 && val < 100)) {
                    // Remote implementation
                    if (isRemoteImpl()) {
                        int value = val * 65536 + 2;
                        try {
                            value += Integer.parseInt(zd.protocol) * 256;
                        }
                        catch (Exception e) {
                            // nop
                        }
                        url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                                + "&token=" + ziToken
                                + "&action=comfort&actionComfort=module"
                                + "&actionType=receiverXDom"
                                + "&idModule=" + shutter.getRawId()
                                + "&actionModule=" + value;
                    }
                    // Local implementation
                    else {
                        String cmd = "";
                        try {
                            cmd = URLEncoder.encode("DIM " + shutter.getRawId() + " P" + zd.protocol + " " + val, "UTF-8");
                        }
                        catch (Exception e) {
                        }
                        long unixTime = new Date().getTime() / 1000;
                        url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + cmd + "&time=" + unixTime;
                    }
                    IHUtils.logDebug(TAG, "ActionShutterDim " + stripZiBaseUrl(url));
                }
                // Regular ON/OFF should be used
                else {
                    // Remote implementation
                    if (isRemoteImpl()) {
                        // The on/off remote value is 0 or 1 plus protocol * 256, so "on" with
                        // protocol "6" is 1537.
                        int value = (val == 0 ? 0 : 1);
                        try {
                            value += Integer.parseInt(zd.protocol) * 256;
                        }
                        catch (Exception e) {
                            // nop
                        }
                        url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                                + "&token=" + ziToken
                                + "&action=comfort&actionType=receiverXDom&actionComfort=module"
                                + "&idModule=" + shutter.getRawId()
                                + "&actionModule=" + String.valueOf(value);
                    }
                    // Local Implementation
                    else {
                        String cmd = "";
                        try {
                            cmd = URLEncoder.encode((val == 0 ? "OFF" : "ON") + " " + shutter.getRawId() + " P" + zd.protocol,
                                    "UTF-8");
                        }
                        catch (Exception e) {
                        }
                        long unixTime = new Date().getTime() / 1000;
                        url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + cmd + "&time=" + unixTime;
                    }
                    IHUtils.logDebug(TAG, "ActionShutter " + stripZiBaseUrl(url));
                }

                try {
                    client.execute(url);
                }
                catch (Exception e) {
                    // Ignore ProtocolException: we know no response is returned
                    if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                        IHUtils.logDebug(TAG, "Ignored empty http response");
                    }
                    else {
                        e.printStackTrace();
                        result = false;
                        if (!isRemoteImpl() && mLocalTry > 0
                                && mConnectionMode == 0)
                        {
                            turnToRemote = true;
                        }
                    }
                }
                finally {
                    client.close();
                }

                if (turnToRemote) {
                    failedLocal();
                    IHUtils.logDebug(TAG, "Failed local setShutterPos. Retrying " + mLocalTry + " times");
                    result = doInBackground(params);
                }

                return result;
            }
        }.launch(dev, val);
        return true;
    }

    @Override
    public boolean setSwitchStatus(DevSwitch sw, boolean status) {
        // Non-COMMANDE2 switches send an on/off module command, locally or remotely. COMMANDE2
        // switches always use the cloud to run their c1 or c2 telecommand, with no local path and
        // no fallback.
        ZiDevice zd = (ZiDevice)sw.getCustomData();
        if (!zd.type.equals("COMMANDE2")) {
            new IHAsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    boolean turnToRemote = false;
                    boolean result = true;
                    IHHttpClient client = new IHHttpClient(5000, false, false);
                    DevSwitch ds = (DevSwitch)params[0];
                    Boolean status = (Boolean)params[1];
                    ZiDevice zd = (ZiDevice)ds.getCustomData();

                    String url = "";
                    // Remote implementation
                    if (isRemoteImpl()) {
                        // Same encoding as the shutter's on/off path: off with protocol "0" is 0,
                        // and on with protocol "6" is 1537.
                        int value = (status ? 1 : 0);
                        try {
                            value += Integer.parseInt(zd.protocol) * 256;
                        }
                        catch (Exception e) {
                            // nop
                        }
                        url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                                + "&token=" + ziToken
                                + "&action=comfort&actionType=receiverXDom&actionComfort=module"
                                + "&idModule=" + ds.getRawId()
                                + "&actionModule=" + String.valueOf(value);
                    }
                    // Local Implementation
                    else {
                        String cmd = "";
                        try {
                            // The local command text is "ON <rawId> P<protocol>" or "OFF ..."; if
                            // encoding fails, cmd stays empty and the request is still sent.
                            cmd = URLEncoder.encode((status ? "ON" : "OFF") + " " + ds.getRawId() + " P" + zd.protocol, "UTF-8");
                        }
                        catch (Exception e) {
                        }
                        long unixTime = new Date().getTime() / 1000;
                        url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + cmd + "&time=" + unixTime;
                    }
                    IHUtils.logDebug(TAG, "ActionSwitch " + stripZiBaseUrl(url));
                    try {
                        client.execute(url);
                    }
                    catch (Exception e) {
                        // Ignore ProtocolException: we know no response is returned
                        if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                            IHUtils.logDebug(TAG, "Ignored empty http response");
                        }
                        else {
                            e.printStackTrace();
                            result = false;
                            if (!isRemoteImpl() && mLocalTry > 0
                                    && mConnectionMode == 0)
                            {
                                turnToRemote = true;
                            }

                        }
                    }
                    finally {
                        client.close();
                    }

                    if (turnToRemote) {
                        failedLocal();
                        IHUtils.logDebug(TAG, "Failed local setSwitchStatus. Retrying " + mLocalTry + " times");
                        result = doInBackground(params);
                    }
                    return result;
                }

            }.launch(sw, status);
        }
        else if (zd.type.equals("COMMANDE2")) {
            new IHAsyncTask<Object, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    IHHttpClient client = new IHHttpClient(5000, false, false);
                    String url = "";

                    DevSwitch ds = (DevSwitch)params[0];
                    Boolean status = (Boolean)params[1];
                    ZiDevice zd = (ZiDevice)ds.getCustomData();

                    // Telecommand to run
                    String scene = (status ? zd.c1 : zd.c2);
                    url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice
                            + "&token=" + ziToken
                            + "&action=comfort&actionType=telecommand&actionComfort=module"
                            + "&idModule=" + scene;

                    IHUtils.logDebug(TAG, "ActionSwitch (Telec) " + stripZiBaseUrl(url));
                    try {
                        client.execute(url);
                    }
                    catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not execute command", e);
                        return false;
                    }
                    finally {
                        client.close();
                    }
                    return true;
                }
            }.launch(sw, status);
        }

        // Returns true in every case, since both branches only start background tasks.
        return true;
    }

    @Override
    public boolean setThermostatMode(DevThermostat dev, CustomAction ca) {
        // Get Zibase Thermostat, Mode Var and Mode to set
        ZiThermostat ziT = (ZiThermostat)dev.getCustomData();
        // A non-numeric action id is logged and mode 0 is sent instead.
        Integer modeId = 0;
        try {
            modeId = Integer.parseInt(ca.getId());
        }
        catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Problem reading mode Id");
        }

        thermoSetAndLaunch(ziT, ziT.getModeVar(), modeId);
        // Returns false even though the change has been queued; the displayed mode is updated when
        // the next refresh reads the mode variable.
        return false;
    }

    @Override
    public boolean setThermostatSetPoint(DevThermostat dev, int index, Double temp) {
        // Get Zibase Thermostat and SetPoint Variable
        ZiThermostat ziT = (ZiThermostat)dev.getCustomData();
        Integer varId = null;
        
        if (index == 0) {
            varId = ziT.getSetPoint1Var();
        }
        else if (index == 1) {
            varId = ziT.getSetPoint2Var();
        }
        else {
            return false;
        }

        // The setpoint is written in tenths, rounded: 21.5 gives 215, and 21.46 also gives 215. An
        // index other than 0 or 1 returns false above without any request.
        thermoSetAndLaunch(ziT, varId, Long.valueOf(Math.round(temp * 10)).intValue());
        return false;
    }

    @Override
    public void startRefresh() {
        // Calling it while already refreshing does nothing, so the rate and counter are reset only
        // after a stopRefresh.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                // The Handler binds to the looper of the thread that first calls startRefresh, and
                // every later post goes through it.
                mRefreshHandler = new Handler();
            }

            reinitRefreshRate(null);
            // Start in 500ms
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            // Resetting the counter gives remote polling another 20 rounds at the configured rate;
            // reinitRefreshRate above also undoes an earlier drop to 30000.
            remoteRefreshCounter = remoteRefreshCounterMax;
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            // Removes a pending post only. A refresh already running finishes, and its
            // onPostExecute sees mRefreshing false and does not post again.
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    /**
     * Trigger picture from camera
     * @param dev
     * @return Unix time of photo
     */
    public String takeCameraPhoto(DevCameraZiBase dev) {
        // Runs synchronously in two steps: a capture request whose body must be an integer, then
        // up to 15 polls of the ready request, one second apart while the answer is "0". It can
        // block for about 15 seconds plus request time.
        IHHttpClient client = new IHHttpClient(5000, false, false);
        String timeUnix = "";
        String url = "https://" + ziServer + "/m/set_iphone.php?"
                + "action=photo&actionPhoto=capture"
                + "&cameraId=" + dev.getCamId1()
                + "&cameraId2=" + dev.getCamId2()
                + "&token=" + ziToken
                + "&device=" + ziDevice;
        IHUtils.logDebug(TAG, "TakePhoto " + stripZiBaseUrl(url));

        try {
            timeUnix = client.executeForResponse(url);
            // Parsing only checks the body; a non-integer answer returns null.
            Integer.parseInt(timeUnix);
        }
        catch (Exception e) {
            client.close();
            return null;
        }

        IHUtils.logInfo(TAG, "Photo timeUnix = " + timeUnix);

        url = "https://" + ziServer + "/m/set_iphone.php?"
                + "action=photo&actionPhoto=ready"
                + "&timeUnix=" + timeUnix
                + "&cameraId=" + dev.getCamId1()
                + "&cameraId2=" + dev.getCamId2()
                + "&token=" + ziToken
                + "&device=" + ziDevice;

        String res = "0";
        // A non-zero integer answer ends polling and is returned. A non-integer answer or a
        // request error returns null, and so do 15 answers of "0".
        for (int i = 0; i < 15; i++) {
            try {
                res = client.executeForResponse(url);
                if (res.equals("0")) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    Integer.parseInt(res);
                    break;
                }
            }
            catch (Exception e) {
                client.close();
                return null;
            }
        }
        client.close();

        if (!res.equals("0")) {
            return res;
        }
        return null;
    }
}
