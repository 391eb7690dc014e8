/*
 * Connects the app's device model to the Myfox cloud API for a single configured site. The
 * connector keeps OAuth access and refresh tokens, loads the site's device lists, turns each
 * listed item into an app device, and sends commands and status polls back over HTTPS. The
 * constructor restores tokens, the site and the refresh rate from the connector's
 * SharedPreferences. getGroups must run before getDevices, because getDevices attaches every
 * device to the site group that getGroups registers and builds nothing when that group is missing.
 * Device lists are kept in the mfAllDevices field and in the mf_alldevices preference, and a
 * Handler-driven runnable repeats refreshDevicesStatus on a background task while refresh is on.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.MyFoxConfWizardActivity;
import com.galnono.common.conf.MyFoxPrefsFragment;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPilotWireHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.myfox.AuthTokens;
import com.galnono.common.connectors.myfox.MyFoxAllDevices;
import com.galnono.common.connectors.myfox.MyFoxCamera;
import com.galnono.common.connectors.myfox.MyFoxCamerasResponse;
import com.galnono.common.connectors.myfox.MyFoxDataCollectionResponse;
import com.galnono.common.connectors.myfox.MyFoxDataRecord;
import com.galnono.common.connectors.myfox.MyFoxDevice;
import com.galnono.common.connectors.myfox.MyFoxElectricGroup;
import com.galnono.common.connectors.myfox.MyFoxElectricGroupsResponse;
import com.galnono.common.connectors.myfox.MyFoxError;
import com.galnono.common.connectors.myfox.MyFoxGate;
import com.galnono.common.connectors.myfox.MyFoxGatesResponse;
import com.galnono.common.connectors.myfox.MyFoxGroup;
import com.galnono.common.connectors.myfox.MyFoxHeater;
import com.galnono.common.connectors.myfox.MyFoxHeatersResponse;
import com.galnono.common.connectors.myfox.MyFoxItem;
import com.galnono.common.connectors.myfox.MyFoxLight;
import com.galnono.common.connectors.myfox.MyFoxLightsResponse;
import com.galnono.common.connectors.myfox.MyFoxOther;
import com.galnono.common.connectors.myfox.MyFoxOthersResponse;
import com.galnono.common.connectors.myfox.MyFoxResponse;
import com.galnono.common.connectors.myfox.MyFoxScenariosResponse;
import com.galnono.common.connectors.myfox.MyFoxScene;
import com.galnono.common.connectors.myfox.MyFoxSecurityResponse;
import com.galnono.common.connectors.myfox.MyFoxShutter;
import com.galnono.common.connectors.myfox.MyFoxShutterGroup;
import com.galnono.common.connectors.myfox.MyFoxShutterGroupsResponse;
import com.galnono.common.connectors.myfox.MyFoxShuttersResponse;
import com.galnono.common.connectors.myfox.MyFoxSite;
import com.galnono.common.connectors.myfox.MyFoxSitesPayload;
import com.galnono.common.connectors.myfox.MyFoxSitesResponse;
import com.galnono.common.connectors.myfox.MyFoxSocket;
import com.galnono.common.connectors.myfox.MyFoxSocketsResponse;
import com.galnono.common.connectors.myfox.MyFoxState;
import com.galnono.common.connectors.myfox.MyFoxStatesResponse;
import com.galnono.common.connectors.myfox.MyFoxTemperatureSensor;
import com.galnono.common.connectors.myfox.MyFoxTemperatureSensorsResponse;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGasAlert;
import com.galnono.common.devices.DevGenAlert;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.XmlRes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each implemented handler interface lets the app route one kind of device action back here:
 * alarm, camera, graph, multi-switch, pilot wire, scene, shutter and switch. The device's
 * customData holds the Myfox item it was built from, and most handlers dispatch on that item's
 * class.
 */
public class IHConn_MyFox extends IHConnector
        implements IAlarmStateHandler, ICameraHandler, IGraphableHandler, IMultiSwitchHandler, IPilotWireHandler, ISceneHandler, IShutterPositionHandler, ISwitchHandler {

    /**
     * These static descriptors are what getName, getShortName, getDescription, getWizardClass and
     * getIconBitmap return, so they can be read without an instance.
     */
    public static final String CONN_NAME                = "Myfox";
    public static final String CONN_SHORTNAME           = "MF";
    public static final int CONN_DESCRIPTION            = StringIds.pref_myfox_description;
    public static final Class<?> CONN_WIZARD            = MyFoxConfWizardActivity.class;
    public static int CONN_ICON                         = DrawableRes.system_myfox;
    public static int CONN_PREFRESOURCE                 = XmlRes.prefs_myfox;
    /**
     * Built once when the class loads. Both pilotWireToMyfoxWire and myfoxWireToPilotWire scan
     * this map in opposite directions, so each key and each value must be unique.
     */
    public static final HashMap<String, String> HEATER_PILOT_STATES = createHeaterPilotStates();

    static final String TAG                             = "IH_Conn_MyFox";

    /**
     * Created on the first startRefresh call, not at construction, so it binds to the Looper of
     * the thread that starts refresh.
     */
    private Handler mRefreshHandler                     = null;
    /**
     * Null until the first successful load. refreshDevicesStatus reads its lists to decide which
     * categories to poll, so a load must happen before polling.
     */
    private MyFoxAllDevices mfAllDevices                = null;
    /**
     * Deserialized from the myfox_site preference. Its siteId fills every {siteId} placeholder and
     * forms mPrefix.
     */
    private MyFoxSite mfSite                            = null;
    private String mfAccessToken;
    private String mfRefreshToken;
    /**
     * Absolute expiry of the access token, in epoch milliseconds. Zero counts as already expired,
     * so the first checkRefreshToken call renews the tokens.
     */
    private long mfExpireTime;
    /**
     * Delay between the end of one status poll and the next. It is passed straight to
     * Handler.postDelayed, so it is in milliseconds.
     */
    private int refreshRate;

    /*************************************************************
     *                      Constructor
     ************************************************************/

    public IHConn_MyFox(IHMain ihm) {
        // With a null ID the other constructor reads no preferences, so tokens, site, refresh rate
        // and mPrefix all stay unset.
        this(ihm, null);
    }

    public IHConn_MyFox(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);

        prefFragmentClass = MyFoxPrefsFragment.class;

        if (uniqueId != null) {
            // Each connector instance has its own preference file named after its unique ID. The
            // same file is reopened later to save refreshed tokens and the device cache.
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

            mfAccessToken = prefs.getString("myfox_accesstoken", "");
            mfRefreshToken = prefs.getString("myfox_refreshtoken", "");
            // The expiry may have been stored as a long or as a string. If the long read fails or
            // yields 0, the next step reads the string form and parses it.
            try {
                mfExpireTime = prefs.getLong("myfox_expiretime", 0L);
            } catch (Exception err) {};
            if (mfExpireTime == 0)
                mfExpireTime = Long.valueOf(prefs.getString("myfox_expiretime", "0"));
            // The site was stored as JSON. If it cannot be parsed, the error is logged and mfSite
            // stays null.
            String siteStr = prefs.getString("myfox_site", "");
            try {
                ObjectMapper mapper = IHUtils.createMapper();
                mfSite = mapper.readValue(siteStr, MyFoxSite.class);
            }
            catch (Exception err) {
                IHUtils.logWarnWithError(TAG, "Could not deserialize MyFox site", err);
            }

            // "10 seconds" is the default when the myfox_refresh preference is absent. The result
            // later feeds postDelayed.
            refreshRate = readRefreshPref(prefs, "myfox_refresh", "10 seconds");

            setCommonParameters(prefs);

            // Every device and group ID from this connector starts with this prefix. For example,
            // siteId "42" gives "MF_42_", so a socket with deviceId "7" becomes "MF_42_D_7".
            mPrefix = "MF_" + mfSite.siteId + "_";
        }
    }

    /*************************************************************
     *            Internal only METHODS / UTILS
     ************************************************************/

    private void checkRefreshToken() throws ConnectorException {
        // Renews the tokens only when the current time is past mfExpireTime. Otherwise it does
        // nothing, which makes it cheap enough to call before each device load and each status
        // poll.
        Date currentDate = new Date();
        IHUtils.logDebug(TAG, "Checking refresh " + currentDate.getTime() + " >? " + mfExpireTime);
        if (currentDate.getTime() > mfExpireTime) {
            IHUtils.logWarn(TAG, "Refreshing token !");
            AuthTokens newTokens;
            try {
                // getRefreshTokens is static and builds its ConnectorException with no connector.
                // This step attaches this instance before rethrowing, so the stopRefresh and
                // reconfigRequired flags reach the caller unchanged.
                newTokens = getRefreshTokens(mIHm, mfRefreshToken);
            } catch (ConnectorException err) {
                err.setConnector(this);
                throw err;
            } catch (Exception err) {
                // Any other failure, such as a network or parse error, becomes a generic
                // ConnectorException. The original message is dropped and no stop or reconfigure
                // flag is set.
                throw new ConnectorException(this, "Error refreshing tokens");
            }
            IHUtils.logWarn(TAG, "REFRESH TOKEN renewed");

            mfAccessToken = newTokens.access_token;
            mfRefreshToken = newTokens.refresh_token;
            // expires_in is in seconds. For example, expires_in 3600 sets the expiry to the
            // current time plus 3,600,000 ms.
            mfExpireTime = currentDate.getTime() + (newTokens.expires_in * 1000L);

            // The new tokens are committed at once so a restart uses them. The refresh token may
            // have changed, so the old one should not be reused.
            SharedPreferences.Editor prefeditor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE)
                    .edit();
            prefeditor.putString("myfox_accesstoken", mfAccessToken);
            prefeditor.putString("myfox_refreshtoken", mfRefreshToken);
            prefeditor.putLong("myfox_expiretime", mfExpireTime);
            prefeditor.commit();
        }
    }

    private static HashMap<String, String> createHeaterPilotStates() {
        // A LinkedHashMap keeps insertion order, so both helpers scan the keys as 1, 3, 2, 4. Keys
        // are the app's pilot-wire codes; values are the words the API expects after /heater/.
        HashMap<String,String> states = new LinkedHashMap<String, String>();
        states.put("1", "on");
        states.put("3", "off");
        states.put("2", "eco");
        states.put("4", "frost");

        return states;
    }

    /**
     * Turns the raw token response from the authorization step into tokens, lists the sites that
     * the access token can reach, and returns them with the tokens attached so the caller can
     * store both. Any failure is logged and rethrown.
     */
    public static MyFoxSitesPayload discoverMyfox(String myfoxAuthentCode) throws Exception {
        MyFoxSitesPayload sites = null;

        try {
            // getTokenFromStr throws on an error response or when there is no access_token, so
            // after it returns the tokens hold an access token.
            AuthTokens tokens = IHConn_MyFox.getTokenFromStr(myfoxAuthentCode);

            if (tokens.access_token != null) {
                sites = getSitesListStatic(tokens.access_token);
                if (sites == null)
                    throw new Exception("Myfox : Could not read sites list");
                // The tokens travel with the site list, so one result carries everything needed to
                // configure the connector.
                sites.tokens = tokens;
            }
        }
        catch (Exception err) {
            IHUtils.logWarnWithError(TAG, "Error discovering Myfox", err);
            throw err;
        }

        return sites;
    }

    private static String executeMyFoxAPICallImpl(String authentToken, String apiRequest, String method)
            throws UnsupportedEncodingException {
        // A new client is made for every call and closed in the finally block, so no connection is
        // shared between calls.
        IHHttpClient con = new IHHttpClient(20000, false, false);
        try {
            StringBuilder sb = new StringBuilder();
            // The access token is always sent as a query parameter. "/site/42/security" becomes
            // "/v2/site/42/security?access_token=…", while a request that already has
            // "?dateFrom=…" gets "&access_token=…" appended instead.
            sb.append("https://api.myfox.me/v2").append(apiRequest)
                    .append(apiRequest.contains("?") ? "&" : "?").append("access_token=")
                    .append(URLEncoder.encode(authentToken, "UTF-8"));

            // Only the masked form of the URL is logged, so the token does not appear in logs.
            IHUtils.logDebug(TAG, "Getting API " + stripMyfoxUrl(sb.toString()));
            String result;
            // Any method string other than "POST" is sent as a GET. POSTs carry a null entity,
            // because every command is encoded in the path.
            if (method.equals("POST")) {
                result = con.executePostForResponse(sb.toString(), (HttpEntity)null);
            }
            else {
                result = con.executeForResponse(sb.toString());
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            con.close();
        }
    }

    /**
     * Fills in the site ID and sends the current access token. For example,
     * "/site/{siteId}/device/7/heater/on" with siteId "42" becomes "/site/42/device/7/heater/on".
     * It does not check token expiry itself.
     */
    private String executeMyFoxAPIGet(String apiRequest) throws UnsupportedEncodingException {
        String req = apiRequest.replaceAll("\\{siteId\\}", mfSite.siteId);
        return executeMyFoxAPICallImpl(mfAccessToken, req, "GET");
    }

    private String executeMyFoxAPIPost(String apiRequest) throws UnsupportedEncodingException {
        String req = apiRequest.replaceAll("\\{siteId\\}", mfSite.siteId);
        return executeMyFoxAPICallImpl(mfAccessToken, req, "POST");
    }

    private void getDevicesFromApi(boolean forceReload) throws ConnectorException {
        // Loads only when nothing is held yet or a reload is forced. Otherwise the lists already
        // in memory are reused.
        if ((mfAllDevices == null) || forceReload) {
            try {
                mfAllDevices = getDevicesListAndCache(forceReload);
            }
            catch (Exception err) {
                IHUtils.logWarnWithError(TAG, "Error retrieving Myfox devices", err);
            }

            // A failed load is logged inside the try block. This null check is what turns it into
            // a ConnectorException for the caller.
            if (mfAllDevices == null)
                throw new ConnectorException(this, "Myfox : Could not get devices infos");
        }

        // Cleared even when the in-memory lists were reused, which marks the connector as up to
        // date.
        mShouldReload = false;
    }

    /**
     * Returns the site's devices from the preference cache when allowed, or else from 13 API list
     * calls. The result is also stored in mfAllDevices.
     */
    private MyFoxAllDevices getDevicesListAndCache(boolean forceReload) throws Exception {
        MyFoxAllDevices allDevices = null;
        // Unknown JSON fields are ignored, so extra fields in API responses do not break parsing
        // into the MyFox model classes.
        ObjectMapper mapper = new ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The cache is consulted only when no reload is forced. An empty or unreadable cache falls
        // through to the network path below.
        if (!forceReload) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            String savedDevices = prefs.getString("mf_alldevices", "");
            if (!savedDevices.equals("")) {
                IHUtils.logDebug(TAG, "Getting devices from prefs...");
                try {
                    allDevices = mapper.readValue(savedDevices, MyFoxAllDevices.class);
                }
                catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Error getting devs from preference", e);
                }
            }
        }

        // Tokens are checked only on the network path; a load served from the cache makes no
        // request.
        if (allDevices == null) {
            checkRefreshToken();

            // Each category below follows the same pattern. A non-"ok" status only logs a warning
            // and leaves that list null, while any exception aborts the whole load, so a partial
            // result is never returned.
            allDevices = new MyFoxAllDevices();
            // Get sockets
            try {
                String sockets = executeMyFoxAPIGet("/site/{siteId}/device/socket/items");
                MyFoxSocketsResponse tmpObj = mapper.readValue(sockets, MyFoxSocketsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.sockets = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox sockets");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting Devices list", e);
                throw new Exception("Myfox : Error during myfox sockets retrieval 2");
            }

            // Get heaters
            try {
                String heaters = executeMyFoxAPIGet("/site/{siteId}/device/heater/items");
                MyFoxHeatersResponse tmpObj = mapper.readValue(heaters, MyFoxHeatersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.heaters = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox heaters");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting heaters list", e);
                throw new Exception("Myfox : Error during myfox heaters retrieval 2");
            }

            // Get heaters with thermostat
            try {
                // Heaters with a thermostat are fetched separately from plain heaters and kept in
                // their own list. getDevices turns them into multi-switches instead of switches.
                String heaters = executeMyFoxAPIGet("/site/{siteId}/device/heater/items/withthermostat");
                MyFoxHeatersResponse tmpObj = mapper.readValue(heaters, MyFoxHeatersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.heatersthermo = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox thermostats");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting thermostats list", e);
                throw new Exception("Myfox : Error during myfox thermostats retrieval 2");
            }

            // Get shutters
            try {
                String heaters = executeMyFoxAPIGet("/site/{siteId}/device/shutter/items");
                MyFoxShuttersResponse tmpObj = mapper.readValue(heaters, MyFoxShuttersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.shutters = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox shutters");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting shutters list", e);
                throw new Exception("Myfox : Error during myfox shutters retrieval");
            }

            // Get elec groups
            try {
                String groups = executeMyFoxAPIGet("/site/{siteId}/group/electric/items");
                MyFoxElectricGroupsResponse tmpObj = mapper.readValue(groups, MyFoxElectricGroupsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.egroups = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox electric groups");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting electric groups list", e);
                throw new Exception("Myfox : Error during myfox electric groups retrieval");
            }

            // Get shutter groups
            try {
                String groups = executeMyFoxAPIGet("/site/{siteId}/group/shutter/items");
                MyFoxShutterGroupsResponse tmpObj = mapper.readValue(groups, MyFoxShutterGroupsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.sgroups = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox shutter groups");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting shutter groups list", e);
                throw new Exception("Myfox : Error during myfox shutter groups retrieval");
            }

            // Get scenes
            try {
                String scenes = executeMyFoxAPIGet("/site/{siteId}/scenario/items");
                MyFoxScenariosResponse tmpObj = mapper.readValue(scenes, MyFoxScenariosResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.scenes = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox scenes");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting scenes list", e);
                throw new Exception("Myfox : Error during myfox scenes retrieval");
            }

            // Get cameras
            try {
                String cams = executeMyFoxAPIGet("/site/{siteId}/device/camera/items");
                MyFoxCamerasResponse tmpObj = mapper.readValue(cams, MyFoxCamerasResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.cameras = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox cameras");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting cameras list", e);
                throw new Exception("Myfox : Error during myfox cameras retrieval");
            }

            // Get temperature sensors
            try {
                String temps = executeMyFoxAPIGet("/site/{siteId}/device/data/temperature/items");
                MyFoxTemperatureSensorsResponse tmpObj = mapper.readValue(temps, MyFoxTemperatureSensorsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.temperaturesensors = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox temp sensors");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting temp sensors list", e);
                throw new Exception("Myfox : Error during myfox temp sensors retrieval");
            }

            // Get light sensors
            try {
                String temps = executeMyFoxAPIGet("/site/{siteId}/device/data/light/items");
                MyFoxLightsResponse tmpObj = mapper.readValue(temps, MyFoxLightsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.lightsensors = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox temp sensors");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting temp sensors list", e);
                throw new Exception("Myfox : Error during myfox temp sensors retrieval");
            }

            // Get other sensors (smoke, flood, gas)
            try {
                // This list mixes several sensor kinds. getDevices later picks a device class from
                // each item's modelId.
                String others = executeMyFoxAPIGet("/site/{siteId}/device/data/other/items");
                MyFoxOthersResponse tmpObj = mapper.readValue(others, MyFoxOthersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.othersensors = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox others sensors");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting other sensors list", e);
                throw new Exception("Myfox : Error during myfox other sensors retrieval");
            }

            // Get states sensors (doors/windows)
            try {
                String states = executeMyFoxAPIGet("/site/{siteId}/device/data/state/items");
                MyFoxStatesResponse tmpObj = mapper.readValue(states, MyFoxStatesResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.statesensors = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox state sensors");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting state sensors list", e);
                throw new Exception("Myfox : Error during myfox state sensors retrieval");
            }

            // Get gate
            try {
                // Gates are stored as devices, and getDevices turns each one into two scene
                // devices.
                String gate = executeMyFoxAPIGet("/site/{siteId}/device/gate/items");
                MyFoxGatesResponse tmpObj = mapper.readValue(gate, MyFoxGatesResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    allDevices.gates = tmpObj.payload.items;
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox gate");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting gates", e);
                throw new Exception("Myfox : Error during myfox gates retrieval");
            }
        }

        // allDevices cannot be null here, because every failure above throws, so this branch
        // always refreshes the in-memory copy.
        if (allDevices != null) {
            mfAllDevices = allDevices;
        }

        return allDevices;
    }

    /**
     * Exchanges a refresh token for new tokens with an OAuth refresh_token grant. It authenticates
     * the client with HTTP Basic credentials taken from the app's internal parameters and parses
     * the reply with getTokenFromStr.
     */
    private static AuthTokens getRefreshTokens(IHMain theIHMain, String refreshToken) throws Exception {
        // With no refresh token there is nothing to send. The exception carries stopRefresh and
        // reconfigRequired, so the refresh loop stops and the user is asked to re-authenticate.
        if ((refreshToken == null) || refreshToken.equals("")) {
            ConnectorException ex = new ConnectorException(null, "No valid refresh token available", 53);
            ex.getConnectorError().stopRefresh = true;
            ex.getConnectorError().reconfigRequired = true;
            throw ex;
        }

        IHHttpClient con = new IHHttpClient(10000, false, false);

        // The token endpoint, client ID and client secret come from getInternalParam, not from
        // constants in this class.
        String apiRequest = theIHMain.getInternalParam("myfox_token_uri");

        IHUtils.logDebug(TAG, "Refreshing tokens " + stripMyfoxUrl(apiRequest));
        HttpPost post = new HttpPost(apiRequest);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
        nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));

        // Basic authentication joins the client ID and secret with a colon and Base64-encodes the
        // pair. NO_WRAP keeps the header value free of line breaks.
        String authString = theIHMain.getInternalParam("myfox_client_id") + ":"
                + theIHMain.getInternalParam("myfox_client_secret");
        byte[] authBytes;
        try {
            authBytes = authString.getBytes("UTF-8");

            String authStringEnc = Base64.encodeToString(authBytes, Base64.NO_WRAP);
            post.addHeader("Authorization", "Basic " + authStringEnc);

            // Encode into post
            try {
                // The grant type and refresh token go in a form-encoded body.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }
            catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Could not pass post data", e);
                throw new Exception("Error passing authentication parameters");
            }

            String myfoxAuthentCode;

            try {
                // The connection is closed in the finally block whether the request succeeds or
                // not.
                myfoxAuthentCode = con.executeForResponse(post);
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error during myfox auth", e);
                throw new Exception("Error authenticating to Myfox API. Could not request API.");
            }
            finally {
                con.close();
            }

            // The reply is checked for an API error before the tokens are read, so an invalid or
            // revoked token surfaces as a flagged ConnectorException.
            return getTokenFromStr(myfoxAuthentCode);
        }
        catch (Exception err) {
            throw err;
        }
    }

    /**
     * Lists the client's sites using an explicit token, without needing an instance. Any failure,
     * including a parse error, becomes a single generic exception.
     */
    private static MyFoxSitesPayload getSitesListStatic(String accessToken) throws Exception {
        try {
            String sites = executeMyFoxAPICallImpl(accessToken, "/client/site/items", "GET");
            MyFoxSitesPayload sitesList = readSitesStr(sites);
            return sitesList;
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error getting Devices list", e);
            throw new Exception("Myfox : Error during myfox devices retrieval 1");
        }
    }

    /**
     * Parses a token endpoint response. It first tries to read it as an error object and throws if
     * an error field is present, then reads it as tokens and requires an access_token.
     */
    private static AuthTokens getTokenFromStr(String myfoxAuthentCode) throws Exception {
        ObjectMapper mapper = new ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        MyFoxError errorObj = null;
        try {
            // A body that does not parse as an error object is ignored here and handled by the
            // token parse below.
            errorObj = mapper.readValue(myfoxAuthentCode, MyFoxError.class);
        }
        catch (Exception err) {}

        // error_description is preferred over the bare error code when both are present.
        if ((errorObj != null) && (errorObj.error != null)) {
            String errorDescr = (errorObj.error_description != null) ? errorObj.error_description : errorObj.error;
            // Descriptions containing "blacklist" or "invalid" stop refresh. Only the
            // non-blacklist case also asks for reconfiguration: "invalid_grant" sets both flags,
            // while a blacklist message sets only stopRefresh. Any other error becomes a plain
            // Exception that carries no flags.
            if (errorDescr.toLowerCase().contains("blacklist") || errorDescr.toLowerCase().contains("invalid")) {
                ConnectorException ex = new ConnectorException(null, "Error authenticating to Myfox API : " + errorDescr, 52);
                ex.getConnectorError().stopRefresh = true;
                if (!errorDescr.toLowerCase().contains("blacklist"))
                    ex.getConnectorError().reconfigRequired = true;
                throw ex;
            }
            else
                throw new Exception("Error authenticating to Myfox API : " + errorDescr);
        }

        AuthTokens tokens = null;
        try {
            tokens = mapper.readValue(myfoxAuthentCode, AuthTokens.class);
        } catch (Exception err) {
            IHUtils.logError(TAG, "Error reading tokens", err);
            throw new Exception("Error authenticating to Myfox API. Invalid API response.");
        }

        // A response that parses but has no access_token is treated as a failure, not returned.
        if ((tokens != null) && (tokens.access_token != null)) {
            IHUtils.logDebug(TAG, "Got Myfox accessToken");
            return tokens;
        } else {
            throw new Exception("Error authenticating to Myfox API. No access token.");
        }
    }

    /**
     * Reverse lookup from an API heater state to the app's code. For example, "eco" returns "2". A
     * state not in the map returns "".
     */
    private static String myfoxWireToPilotWire(String myfoxWire) {
        for (String key : HEATER_PILOT_STATES.keySet()) {
            if (HEATER_PILOT_STATES.get(key).equals(myfoxWire))
                return key;
        }

        return "";
    }

    /**
     * Sends a command synchronously and returns true only when the response status is "ok". Every
     * failure, including network and parse errors, is logged and reported as false.
     */
    private boolean performMyfoxHttpPost(String url) {
        try {
            String action = executeMyFoxAPIPost(url);
            ObjectMapper mapper = IHUtils.createMapper();

            MyFoxResponse tmpObj = mapper.readValue(action, MyFoxResponse.class);
            return tmpObj.status.equalsIgnoreCase("ok");
        }
        catch (Exception err) {
            IHUtils.logWarnWithError(TAG, "Problem sending command " + url, err);
            return false;
        }
    }

    /**
     * Forward lookup from the app's pilot-wire code to the API word. For example, "4" returns
     * "frost", and an unknown code returns "".
     */
    private static String pilotWireToMyfoxWire(String pilotWire) {
        for (String key : HEATER_PILOT_STATES.keySet()) {
            if (key.equals(pilotWire))
                return HEATER_PILOT_STATES.get(key);
        }

        return "";
    }

    /**
     * Returns the payload only when the response status is "ok", and null otherwise. Parse errors
     * are logged and rethrown.
     */
    private static MyFoxSitesPayload readSitesStr(String sitesJsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            MyFoxSitesResponse tmpObj = mapper.readValue(sitesJsonString, MyFoxSitesResponse.class);
            if (tmpObj.status.equalsIgnoreCase("ok")) {
                return tmpObj.payload;
            } else {
                return null;
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error reading sites json", e);
            throw e;
        }
    }

    private static String stripMyfoxUrl(String url) {
        // Masks only the first access_token value before logging. For example,
        // "…?x=1&access_token=abc&y=2" becomes "…?x=1&access_token=XXXXX&y=2".
        return url.replaceFirst("access_token=([^&]+)", "access_token=XXXXX");
    }

    /*************************************************************
     *                    METHODS BUILDING DEVICES
     ************************************************************/

    protected void addTheNewDevice(IHDevice theDevice, IHGroup myfoxGroup, MyFoxItem item) {
        // Fills only the fields that are still empty, so anything the device constructor or caller
        // already set is kept. For example, the gate clones carry their own labels.
        if (theDevice != null) {
            theDevice.setAntiFlipFlop(true);
            if (theDevice.getSystemName().equals(""))
                theDevice.setSystemName(item.label);
            // The raw ID is the API identifier that commands later put in URLs. Groups use
            // groupId, devices use deviceId and scenarios use scenarioId, and the group check
            // comes first.
            if (theDevice.getRawId().equals("")) {
                if (item instanceof MyFoxGroup)
                    theDevice.setRawId(((MyFoxGroup) item).groupId);
                else if (item instanceof MyFoxDevice)
                    theDevice.setRawId(((MyFoxDevice) item).deviceId);
                else if (item instanceof MyFoxScene)
                    theDevice.setRawId(((MyFoxScene) item).scenarioId);
            }
            // A device gets the site group only when it has no group yet.
            if (theDevice.getGroups().size() == 0)
                theDevice.addGroup(myfoxGroup);
            // The Myfox item stored here is what the command handlers and getGraphableValues later
            // read to choose an endpoint.
            if (theDevice.getCustomData() == null)
                theDevice.setCustomData(item);

            mIHm.addDevice(theDevice);
        }
    }

    /*************************************************************
     *                     PUBLIC METHODS
     ************************************************************/

    @Override
    public void clearCache() {
        // Removing the cached JSON makes the next non-forced getDevicesListAndCache call go back
        // to the API.
        SharedPreferences.Editor prefeditor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE)
                .edit();
        prefeditor.remove("mf_alldevices");
        prefeditor.commit();
    }

    @Override
    public boolean commandPilotWire(DevPilotWire device, String mode) {
        // The app's mode code is converted to the API word. For example, mode "2" posts to
        // "/site/{siteId}/device/<raw>/heater/eco", and an unknown mode leaves the path ending in
        // "/heater/".
        String url = "/site/{siteId}/device/" + device.getRawId() + "/heater/" + pilotWireToMyfoxWire(mode);
        MyFoxAsyncHttpPost iface = new MyFoxAsyncHttpPost();
        iface.launch(url, null);

        // Returns true as soon as the task is launched. The POST result is not waited for, and no
        // callback is passed.
        return true;
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera dev) {
        // Snapshots are the only camera capability offered; streaming returns false and
        // getCameraURL returns null.
        return true;
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera dev) {
        return null;
    }

    @Override
    public HttpGet getCameraSnapshotURL(DevCamera dev) {
        try {
            // The full URL is built directly with the site, the device raw ID and the URL-encoded
            // access token. It does not go through executeMyFoxAPICallImpl and does not check
            // token expiry.
            HttpGet get = new HttpGet("https://api.myfox.me/v2/site/" + mfSite.siteId +
                    "/device/" + dev.getRawId() + "/camera/preview/take?access_token=" +
                    URLEncoder.encode(mfAccessToken, "UTF-8"));

            return get;
        }
        catch (Exception err) {
            IHUtils.logError(TAG, "Error building snapshot url", err);
        }
        return null;
    }

    @Override
    public boolean getCameraStreamCapability(DevCamera dev) {
        return false;
    }

    @Override
    public java.lang.String getCameraURL(DevCamera dev) {
        return null;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public void getDevices(boolean forceReload) throws ConnectorException {
        IHUtils.logInfo(TAG, "Getting devices...");
        getDevicesFromApi(forceReload);
        // The site group comes from getGroups. If it has not been registered, no devices are built
        // and the device count is not updated.
        IHGroup theGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_" + mfSite.siteId);
        if (theGroup == null) {
            return;
        }

        // Build Sockets
        if (mfAllDevices.sockets != null) {
            // Sockets become non-toggle switches whose status is not set from the UI, so it
            // changes only after a poll.
            for (MyFoxSocket sock : mfAllDevices.sockets) {
                DevSwitch newDevice = new DevSwitch(this, mPrefix + "D_" + sock.deviceId);
                newDevice.setToggle(false);
                newDevice.setSetStatusOnUI(false);
                addTheNewDevice(newDevice, theGroup, sock);
            }
        }

        // Build heaters
        if (mfAllDevices.heaters != null) {
            for (MyFoxHeater dev : mfAllDevices.heaters) {
                // Only heaters in "wired" or "boiler" mode get a device, as a pilot wire or a
                // switch. Heaters in any other mode are skipped.
                if ((dev.modeLabel != null) && dev.modeLabel.equals("wired")) {
                    DevPilotWire newDevice = new DevPilotWire(this, mPrefix + "D_" + dev.deviceId);
                    addTheNewDevice(newDevice, theGroup, dev);
                }
                if ((dev.modeLabel != null) && dev.modeLabel.equals("boiler")) {
                    DevSwitch newDevice = new DevSwitch(this, mPrefix + "D_" + dev.deviceId);
                    addTheNewDevice(newDevice, theGroup, dev);
                }
            }
        }

        // Build heaters with thermostat
        if (mfAllDevices.heatersthermo != null) {
            for (MyFoxHeater dev : mfAllDevices.heatersthermo) {
                DevMultiSwitch newDevice = new DevMultiSwitch(this, mPrefix + "D_" + dev.deviceId);
                newDevice.setParam("defaultIcon", "wid_heater");
                // The action keys must match the words accepted after /heater/, because
                // setMultiSwitchStatus posts the chosen action ID as is. refreshDevicesStatus maps
                // the API state "off" to "thermostatoff" so it matches a key here.
                LinkedHashMap<String, CustomAction> actions = new LinkedHashMap<String, CustomAction>();
                actions.put("auto", new CustomAction("auto", "Auto"));
                actions.put("away", new CustomAction("away", "Away"));
                actions.put("boost", new CustomAction("boost", "Boost"));
                actions.put("thermostatoff", new CustomAction("thermostatoff", "Shutdown"));
                newDevice.setAvailableValues(actions);
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build Shutters
        if (mfAllDevices.shutters != null) {
            // Shutters and shutter groups expose only open and close, so dimming, stop and pulse
            // are turned off.
            for (MyFoxShutter shut : mfAllDevices.shutters) {
                DevShutter newDevice = new DevShutter(this, mPrefix + "D_" + shut.deviceId);
                newDevice.setDimCapable(false);
                newDevice.setStopCapable(false);
                newDevice.setPulseCapable(false);
                addTheNewDevice(newDevice, theGroup, shut);
            }
        }

        // Build Shutter groups
        if (mfAllDevices.sgroups != null) {
            for (MyFoxShutterGroup dev : mfAllDevices.sgroups) {
                DevShutter newDevice = new DevShutter(this, mPrefix + "D_" + dev.groupId);
                newDevice.setDimCapable(false);
                newDevice.setStopCapable(false);
                newDevice.setPulseCapable(false);
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build Electric groups
        if (mfAllDevices.egroups != null) {
            for (MyFoxElectricGroup dev : mfAllDevices.egroups) {
                DevSwitch newDevice = new DevSwitch(this, mPrefix + "D_" + dev.groupId);
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build scenes
        if (mfAllDevices.scenes != null) {
            for (MyFoxScene dev : mfAllDevices.scenes) {
                // "onDemand" scenarios become playable scenes. "scheduled", "onEvent" and
                // "simulation" scenarios become switches with the DS_ tag. Any other type gets no
                // device.
                if ((dev.typeLabel != null) && dev.typeLabel.equals("onDemand")) {
                    DevScene newDevice = new DevScene(this, mPrefix + "D_" + dev.scenarioId);
                    addTheNewDevice(newDevice, theGroup, dev);
                }
                if ((dev.typeLabel != null) && (dev.typeLabel.equals("scheduled")
                        || dev.typeLabel.equals("onEvent")
                        || dev.typeLabel.equals("simulation"))) {
                    DevSwitch newDevice = new DevSwitch(this, mPrefix + "DS_" + dev.scenarioId);
                    addTheNewDevice(newDevice, theGroup, dev);
                }
            }
        }

        // Build gates
        if (mfAllDevices.gates != null) {
            for (MyFoxGate dev : mfAllDevices.gates) {
                // Each gate gives two scene devices, one per gate command. The clones let the two
                // items carry different labels and index values ("one" and "two"). launchScene
                // puts the index in the URL. Both share the gate's deviceId as raw ID.
                MyFoxGate dev1 = dev.clone();
                MyFoxGate dev2 = dev.clone();
                dev1.label = dev1.label + " 1";
                dev1.index = "one";
                dev2.label = dev2.label + " 2";
                dev2.index = "two";

                // The two devices get IDs ending in "_1" and "_2" under the DG_ tag, so one gate
                // with deviceId "9" on site "42" yields "MF_42_DG_9_1" and "MF_42_DG_9_2".
                DevScene newDevice1 = new DevScene(this,
                        mPrefix + "DG_" + dev.deviceId + "_1");
                addTheNewDevice(newDevice1, theGroup, dev1);
                DevScene newDevice2 = new DevScene(this,
                        mPrefix + "DG_" + dev.deviceId + '_' + "2");
                addTheNewDevice(newDevice2, theGroup, dev2);
            }
        }

        // Build cameras
        if (mfAllDevices.cameras != null) {
            for (MyFoxCamera dev : mfAllDevices.cameras) {
                DevCamera newDevice = new DevCamera(this, mPrefix + "D_" + dev.deviceId);
                // Both capability flags are passed as false.
                newDevice.setCapabilities(false, false);
                newDevice.setSnapshotURL("/site/siteId/device/camId/camera/preview/take");
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build temperature sensors
        if (mfAllDevices.temperaturesensors != null) {
            for (MyFoxTemperatureSensor dev : mfAllDevices.temperaturesensors) {
                DevTemperature newDevice = new DevTemperature(this, mPrefix + "DT_" + dev.deviceId);
                // Temperature and light sensors each get one graph dimension, which the graph view
                // later fills through getGraphableValues.
                newDevice.addGraphDimension(new GraphDimension(newDevice, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build light sensors
        if (mfAllDevices.lightsensors != null) {
            for (MyFoxLight dev : mfAllDevices.lightsensors) {
                DevLuminosity newDevice = new DevLuminosity(this, mPrefix + "DL_" + dev.deviceId);
                newDevice.updateUnitFromBox(Unit.DATA_TYPE_LUMINOSITY, "/ 6");
                newDevice.addGraphDimension(new GraphDimension(newDevice, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_LUMINOSITY, true));
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build sensors (smoke/flood)
        if (mfAllDevices.othersensors != null) {
            for (MyFoxOther dev : mfAllDevices.othersensors) {
                IHDevice newDevice;
                // The device class is chosen from modelId: "12" gives smoke, "27" flood, "11" gas
                // and "28" a generic alert. Any other model falls back to a generic sensor, which
                // refreshDevicesStatus updates with a text value.
                if (dev.modelId.equals("12"))
                    newDevice = new DevSmoke(this, mPrefix + "DO_" + dev.deviceId);
                else if (dev.modelId.equals("27"))
                    newDevice = new DevFlood(this, mPrefix + "DO_" + dev.deviceId);
                else if (dev.modelId.equals("11"))
                    newDevice = new DevGasAlert(this, mPrefix + "DO_" + dev.deviceId);
                else if (dev.modelId.equals("28"))
                    newDevice = new DevGenAlert(this, mPrefix + "DO_" + dev.deviceId);
                else
                    newDevice = new DevGenericSensor(this, mPrefix + "DO_" + dev.deviceId);
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Door/Windows
        if (mfAllDevices.statesensors != null) {
            for (MyFoxState dev : mfAllDevices.statesensors) {
                // Doors and windows can be neither acknowledged nor armed. They only report
                // tripped from the state poll.
                DevDoor newDevice = new DevDoor(this, mPrefix + "DST_" + dev.deviceId);
                newDevice.setAckable(false);
                newDevice.setArmable(false);
                addTheNewDevice(newDevice, theGroup, dev);
            }
        }

        // Build Alarm Panel
        MyFoxDevice dev = new MyFoxDevice();
        dev.deviceId = "SEC";
        dev.label = mIHm.getContext().getString(StringIds.alarm);
        DevAlarmState newDevice = new DevAlarmState(this, mPrefix + "D_SEC");
        LinkedHashMap<String, CustomAction> actions = new LinkedHashMap<String, CustomAction>();
        CustomAction alarmAction;
        alarmAction = new CustomAction("armed", mIHm.getContext().getString(StringIds.alarm_arm));
        alarmAction.setIconResource(DrawableRes.alarm_full);
        actions.put("armed", alarmAction);
        alarmAction = new CustomAction("partial", mIHm.getContext().getString(StringIds.alarm_home));
        alarmAction.setIconResource(DrawableRes.alarm_partial);
        actions.put("partial", alarmAction);
        alarmAction = new CustomAction("disarmed", mIHm.getContext().getString(StringIds.alarm_disarm));
        alarmAction.setIconResource(DrawableRes.alarm_off);
        actions.put("disarmed", alarmAction);
        // The action keys armed, partial and disarmed are posted as is by setAlarmStateStatus.
        // They are also the values the security status label is expected to take.
        newDevice.setAvailableValues(actions);
        newDevice.setPinCodeCapable(false);
        newDevice.setSortById(false);
        addTheNewDevice(newDevice, theGroup, dev);

        // The count covers every device registered for this connector, the alarm panel included.
        int mDevCount = mIHm.getDevicesFromConnector(this).size();
        setLastNbDevices(mDevCount);

        mShouldReload = false;
    }

    @Override
    public java.util.List<java.util.Map.Entry<java.lang.Long, java.lang.Double>> getGraphableValues(
            IHDevice theDev, int idx, Date startTime,
            Date endTime) {
        // The graph API is keyed by the device ID held in customData. Only temperature and light
        // items are supported, and any other item returns null.
        MyFoxDevice mfdev = (MyFoxDevice) theDev.getCustomData();
        // Both bounds are formatted in UTC with a literal Z, and the same formatter parses each
        // record's timestamp back to epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ObjectMapper mapper = IHUtils.createMapper();
        List<Map.Entry<Long, Double>> values = null;

        String itemType;
        if (mfdev instanceof MyFoxTemperatureSensor) {
            itemType = "temperature";
        }
        else if (mfdev instanceof MyFoxLight) {
            itemType = "light";
        }
        else
            return null;
        try {
            // The URL already contains "?dateFrom=", so executeMyFoxAPICallImpl appends the token
            // with "&".
            String dataApi = executeMyFoxAPIGet("/site/{siteId}/device/" + mfdev.deviceId +
                    "/data/" + itemType + "?dateFrom=" +
                    URLEncoder.encode(dateFormat.format(startTime), "UTF-8") + "&dateTo=" +
                    URLEncoder.encode(dateFormat.format(endTime), "UTF-8"));
            MyFoxDataCollectionResponse tmpObj = mapper.readValue(dataApi, MyFoxDataCollectionResponse.class);
            values = new ArrayList<Map.Entry<Long, Double>>();
            // Each record becomes a pair of epoch milliseconds and value: celsius for temperature,
            // or the integer level widened to double for light.
            for (MyFoxDataRecord data : tmpObj.payload.items) {
                Long key = 0L;
                Double val = 0.0;
                key = dateFormat.parse(data.recordedAt).getTime();
                if (itemType.equals("temperature"))
                    val = data.celsius;
                else if (itemType.equals("light"))
                    val = data.level.doubleValue();
                AbstractMap.SimpleEntry<Long, Double> vals = new AbstractMap.SimpleEntry<Long, Double>(
                        key, val);
                values.add(vals);
            }
        }
        catch (Exception err) {
            IHUtils.logError(TAG, "Could not get graphe data", err);
        }

        // Returns null if the request or parse fails before the list exists. If a record fails
        // mid-loop, the list is returned holding only the records read before it.
        return values;
    }

    @Override
    public void getGroups(boolean forceReload) throws ConnectorException {
        IHUtils.logInfo(TAG, "Getting groups...");
        getDevicesFromApi(forceReload);
        // The group ID "MF_<site>_G_<site>" is the one getDevices looks up, so this must run
        // first.
        IHGroup theGroup = new IHGroup(mIHm, mPrefix + "G_" + mfSite.siteId, this);
        theGroup.setName(mfSite.label);
        mIHm.addGroup(theGroup);
    }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    /*************************************************************
     *                    GETTERS / SETTERS
     ************************************************************/

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    @Override
    public boolean launchScene(DevScene device) {
        String currentURL = null;
        // The stored item decides the endpoint. A scenario is played, while a gate clone performs
        // the command named by its index ("one" or "two"). Any other item returns false without a
        // request.
        MyFoxItem rawObject = (MyFoxItem) device.getCustomData();
        if (rawObject instanceof MyFoxScene) {
            currentURL = "/site/{siteId}/scenario/" + device.getRawId() + "/play";
        } else if (rawObject instanceof MyFoxGate) {
            String index = ((MyFoxGate) rawObject).index;
            currentURL = "/site/{siteId}/device/" + device.getRawId() + "/gate/perform/" + index;
        }

        if (currentURL != null) {
            // Unlike the switch and shutter commands, this POST runs on the calling thread, and
            // its "ok" status is the return value.
            return performMyfoxHttpPost(currentURL);
        } else {
            return false;
        }
    }

    /**
     * Polls live state for each category that the loaded lists contain and pushes it into devices
     * found again by their unique IDs. Each category has its own try block, so one failure is
     * logged and the others still run. Only the token check can throw out of this method.
     */
    public void refreshDevicesStatus() throws ConnectorException {
        // A failed token renewal throws here, before any request, which lets the refresh loop read
        // the stop and reconfigure flags.
        checkRefreshToken();
        ObjectMapper mapper = IHUtils.createMapper();

        // Security
        try {
            String secapi = executeMyFoxAPIGet("/site/{siteId}/security");
            MyFoxSecurityResponse tmpObj = mapper.readValue(secapi, MyFoxSecurityResponse.class);
            if (tmpObj.status.equalsIgnoreCase("ok")) {
                // The security status is requested on every poll, without checking mfAllDevices.
                // It updates only the alarm panel built in getDevices.
                DevAlarmState d = (DevAlarmState) mIHm.findDeviceFromUniqueID(mPrefix + "D_SEC");
                if (d != null) {
                    d.setStatus(tmpObj.payload.statusLabel);

                    IHUtils.logDebug(TAG, "Updated security alarm level to " + tmpObj.payload.statusLabel);
                }
            }
            else {
                IHUtils.logWarn(TAG, "Could not read myfox security status");
            }
        }
        catch (Exception e) {
            IHUtils.logError(TAG, "Error getting security status", e);
        }

        // Handle heaters
        if ((mfAllDevices.heaters != null) && (mfAllDevices.heaters.size() > 0)) {
            try {
                String heaters = executeMyFoxAPIGet("/site/{siteId}/device/heater/items");
                MyFoxHeatersResponse tmpObj = mapper.readValue(heaters, MyFoxHeatersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxHeater dev : tmpObj.payload.items) {
                        if ((dev.modeLabel != null) && dev.modeLabel.equals("wired")) {
                            if (dev.stateLabel != null) {
                                DevPilotWire d1 = (DevPilotWire) mIHm
                                        .findDeviceFromUniqueID(mPrefix + "D_" + dev.deviceId);
                                // The API state word is turned back into the app's pilot-wire
                                // code. For example, "frost" sets status "4".
                                d1.setStatus(myfoxWireToPilotWire(dev.stateLabel));
                                IHUtils.logDebug(TAG, "Updated heater w " + dev.deviceId + " to state " + dev.stateLabel);
                            }
                        }
                        if ((dev.modeLabel != null) && dev.modeLabel.equals("boiler")) {
                            if (dev.stateLabel != null) {
                                DevSwitch s = (DevSwitch) mIHm
                                        .findDeviceFromUniqueID(mPrefix + "D_" + dev.deviceId);
                                // Boiler heaters count as on only when the state label is exactly
                                // "on".
                                s.setStatus(Boolean.valueOf(dev.stateLabel.equals("on")));
                                IHUtils.logDebug(TAG, "Updated heater b " + dev.deviceId + " to state " + dev.stateLabel);
                            }
                        }
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox heaters");
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting heaters list", e);
            }
        }

        // Handle heaters with thermostat
        if ((mfAllDevices.heatersthermo != null) && (mfAllDevices.heatersthermo.size() > 0)) {
            try {
                String heaters = executeMyFoxAPIGet("/site/{siteId}/device/heater/items/withthermostat");
                MyFoxHeatersResponse tmpObj = mapper.readValue(heaters, MyFoxHeatersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxHeater dev : tmpObj.payload.items) {
                        DevMultiSwitch d1 = (DevMultiSwitch) mIHm
                                .findDeviceFromUniqueID(mPrefix + "D_" + dev.deviceId);
                        if ((d1 != null) && (dev.stateLabel != null)) {
                            // The API reports "off", but the matching multi-switch action key is
                            // "thermostatoff". Every other state label is passed through
                            // unchanged.
                            String status = dev.stateLabel.equals("off") ? "thermostatoff" : dev.stateLabel;
                            d1.setStatus(status);
                            IHUtils.logDebug(TAG, "Updated heater w2 " + dev.deviceId + " to state " + status);
                        }
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox thermostats");
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting heaters list", e);
            }
        }

        // Handle temperature sensors
        if ((mfAllDevices.temperaturesensors != null) && (mfAllDevices.temperaturesensors.size() > 0)) {
            try {
                String temps = executeMyFoxAPIGet("/site/{siteId}/device/data/temperature/items");
                MyFoxTemperatureSensorsResponse tmpObj = mapper.readValue(temps, MyFoxTemperatureSensorsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxTemperatureSensor dev : tmpObj.payload.items) {
                        DevTemperature temp = (DevTemperature) mIHm
                                .findDeviceFromUniqueID(mPrefix + "DT_" + dev.deviceId);
                        // A missing reading leaves the device's previous value in place.
                        if ((temp != null) && (dev.lastTemperature != null)) {
                            temp.setValue(dev.lastTemperature);
                        }
                        IHUtils.logDebug(TAG, "Updated tempsentos " + dev.deviceId + " to temp " + dev.lastTemperature);
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox temps");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting temps list", e);
            }
        }

        // Handle light sensors
        if ((mfAllDevices.lightsensors != null) && (mfAllDevices.lightsensors.size() > 0)) {
            try {
                String lights = executeMyFoxAPIGet("/site/{siteId}/device/data/light/items");
                MyFoxLightsResponse tmpObj = mapper.readValue(lights, MyFoxLightsResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxLight dev : tmpObj.payload.items) {
                        DevLuminosity temp = (DevLuminosity) mIHm
                                .findDeviceFromUniqueID(mPrefix + "DL_" + dev.deviceId);
                        if (dev.light != null) {
                            temp.setValue(dev.light.doubleValue());
                        }
                        IHUtils.logDebug(TAG, "Updated lightsensor " + dev.deviceId + " to light " + dev.light);
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox lights");
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting lights list", e);
            }
        }

        // Handle other sensors
        if ((mfAllDevices.othersensors != null) && (mfAllDevices.othersensors.size() > 0)) {
            try {
                String others = executeMyFoxAPIGet("/site/{siteId}/device/data/other/items");
                MyFoxOthersResponse tmpObj = mapper.readValue(others, MyFoxOthersResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxOther dev : tmpObj.payload.items) {
                        IHDevice d = mIHm.findDeviceFromUniqueID(mPrefix + "DO_" + dev.deviceId);
                        // Security sensors are checked before generic ones. A state of 1 means
                        // tripped; generic sensors show the raw state as text.
                        if ((d != null) && (dev.state != null) && (d instanceof ASecuritySensor)) {
                            ((ASecuritySensor)d).setTripped((int)dev.state == 1);
                            IHUtils.logDebug(TAG, "Updated othersensor " + dev.deviceId + " to state " + dev.state);
                        }
                        else if ((d != null) && (dev.state != null) && (d instanceof DevGenericSensor)) {
                            ((DevGenericSensor)d).setValue(dev.state.toString());
                            IHUtils.logDebug(TAG, "Updated othersensor " + dev.deviceId + " to state " + dev.state);
                        }
                    }
                } else {
                    IHUtils.logWarn(TAG, "Could not read myfox others");
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting others list", e);
            }
        }

        // Handle state sensors (door/windows)
        if ((mfAllDevices.statesensors != null) && (mfAllDevices.statesensors.size() > 0)) {
            try {
                String states = executeMyFoxAPIGet("/site/{siteId}/device/data/state/items");
                MyFoxStatesResponse tmpObj = mapper.readValue(states, MyFoxStatesResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxState dev : tmpObj.payload.items) {
                        DevDoor s = (DevDoor) mIHm
                                .findDeviceFromUniqueID(mPrefix + "DST_" + dev.deviceId);
                        if (dev.stateLabel != null) {
                            // Only the label "opened" counts as tripped; any other label clears
                            // it.
                            s.setTripped(dev.stateLabel.equals("opened"));
                        }
                        IHUtils.logDebug(TAG, "Updated statesensor " + dev.deviceId + " to state " + dev.stateLabel);
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox states");
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting states list", e);
            }
        }

        // Handle scenarios
        if ((mfAllDevices.scenes != null) && (mfAllDevices.scenes.size() > 0)) {
            try {
                String scens = executeMyFoxAPIGet("/site/{siteId}/scenario/items");
                MyFoxScenariosResponse tmpObj = mapper.readValue(scens, MyFoxScenariosResponse.class);
                if (tmpObj.status.equalsIgnoreCase("ok")) {
                    for (MyFoxScene dev : tmpObj.payload.items) {
                        // Only the scenario types built as DS_ switches are updated. The switch
                        // shows whether the scenario is enabled.
                        if ((dev.typeLabel != null) && (dev.typeLabel.equals("scheduled")
                                || dev.typeLabel.equals("onEvent")
                                || dev.typeLabel.equals("simulation"))) {
                            DevSwitch s = (DevSwitch) mIHm
                                    .findDeviceFromUniqueID(mPrefix + "DS_" + dev.scenarioId);
                            if ((dev.enabled != null) && (s != null)) {
                                s.setStatus(dev.enabled);
                            }
                            IHUtils.logDebug(TAG, "Updated scenario state " + dev.scenarioId + " to state " + dev.enabled);
                        }
                    }
                }
                else {
                    IHUtils.logWarn(TAG, "Could not read myfox scens");
                }
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "Error getting scenes states list", e);
            }
        }
    }

    @Override
    public void savePrefs() {
        // The base class saves its own settings first. The device lists are then cached under
        // mf_alldevices, the key that getDevicesListAndCache reads.
        super.savePrefs();

        if (mfAllDevices != null) {
            IHUtils.logDebug(TAG, "Saving json");
            ObjectMapper mapper = IHUtils.createMapper();
            SharedPreferences.Editor prefeditor = mIHm.getContext()
                    .getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
            try {
                // If serialization fails, the previous cache entry is left as it was, and the
                // commit still runs.
                prefeditor.putString("mf_alldevices", mapper.writeValueAsString(mfAllDevices));
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Could not serialize alldevices json", e);
            }
            prefeditor.commit();
        }
    }

    @Override
    public boolean setAlarmStateStatus(DevAlarmState device, CustomAction action, String pinCode) {
        MyFoxAsyncHttpPost iface = new MyFoxAsyncHttpPost();
        // The chosen action ID ("armed", "partial" or "disarmed") is appended to the security
        // endpoint. The PIN code is not used.
        iface.launch("/site/{siteId}/security/set/" + action.getId(), null);
        return true;
    }

    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch device, CustomAction action) {
        // The action ID is appended to the heater path as is, for example "/heater/boost".
        String url = "/site/{siteId}/device/" + device.getRawId() + "/heater/" + action.getId();
        MyFoxAsyncHttpPost iface = new MyFoxAsyncHttpPost();
        iface.launch(url, null);
        return true;
    }

    @Override
    public boolean setShutterPosition(DevShutter s, Integer position) {
        MyFoxAsyncHttpPost iface = new MyFoxAsyncHttpPost();
        String currentURL = null;
        // Shutters and shutter groups use different paths. Any position above 0 opens and 0 or
        // below closes, so position 50 opens and 0 closes.
        MyFoxItem item = (MyFoxItem)s.getCustomData();
        if (item instanceof MyFoxShutter) {
            currentURL = "/site/{siteId}/device/" + s.getRawId() + "/shutter/"
                    + ((position > 0) ? "open" : "close");
        } else if (item instanceof MyFoxShutterGroup) {
            currentURL = "/site/{siteId}/group/" + s.getRawId() + "/shutter/"
                    + ((position > 0) ? "open" : "close");
        }

        if (currentURL != null) {
            iface.launch(currentURL, null);
            return true;
        }

        return false;
    }

    @Override
    public boolean setSwitchStatus(DevSwitch s, boolean status) {
        MyFoxAsyncHttpPost iface = new MyFoxAsyncHttpPost();
        String currentURL = null;
        // The endpoint and the on/off words depend on the stored item. Scenario switches use
        // enable/disable, while sockets, electric groups and heaters use on/off.
        MyFoxItem rawObject = (MyFoxItem)s.getCustomData();
        if (rawObject instanceof MyFoxSocket) {
            currentURL = "/site/{siteId}/device/" + s.getRawId() + "/socket/"
                    + (status ? "on" : "off");
        } else if (rawObject instanceof MyFoxElectricGroup) {
            currentURL = "/site/{siteId}/group/" + s.getRawId() + "/electric/"
                    + (status ? "on" : "off");
        } else if (rawObject instanceof MyFoxScene) {
            currentURL = "/site/{siteId}/scenario/" + s.getRawId() + "/"
                    + (status ? "enable" : "disable");
        } else if (rawObject instanceof MyFoxHeater) {
            currentURL = "/site/{siteId}/device/" + s.getRawId() + "/heater/"
                    + (status ? "on" : "off");
        }
        // Returns true once the POST is launched and false only when the item has no matching
        // endpoint. The POST's own result is not reported back.
        if (currentURL != null) {
            iface.launch(currentURL, null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void startRefresh() {
        // The mRefreshing flag stops a second start from posting a second runnable. The first poll
        // runs after 500 ms.
        if (!mRefreshing) {
            if (mRefreshHandler == null)
                mRefreshHandler = new Handler();
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        // Removes only a pending run. A poll already in progress finishes, but it sees mRefreshing
        // as false and does not reschedule.
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }

        mRefreshing = false;
    }

    /**
     * Background task that runs performMyfoxHttpPost. Its first argument is the path, and an
     * optional second argument is a feedback callback that receives the result.
     */
    public class MyFoxAsyncHttpPost extends IHAsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            String url = (String) objects[0];

            // A callback is read only when a second argument is passed. The launches in this class
            // pass null, so no feedback is sent.
            if (objects.length > 1)
                callback = (IDeviceActionFeedback) objects[1];

            return performMyfoxHttpPost(url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null)
                callback.deviceActionFeedback(result, null);
        }
    }

    /*************************************************************
     *                    RUNNABLES AND HANDLERS
     ************************************************************/

    private Runnable mRefreshRunnable = new Runnable() {
        // Holds the running poll task, or null. It lets run() skip while a poll is still in
        // progress.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            // If a scheduled run arrives while a poll is still running, it returns without
            // rescheduling. The running poll's onPostExecute schedules the next one.
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }
            // When focusCountAllowsRefresh refuses, refresh is stopped, not just skipped. It
            // resumes only after startRefresh is called again.
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... param) {
                    try {
                        refreshDevicesStatus();
                    }
                    catch (ConnectorException err) {
                        IHUtils.logError(TAG, "Connector error refreshing devices status", err);
                        // A flagged error clears mRefreshing so that no next poll is scheduled.
                        // Returning false only when reconfiguration is also required triggers the
                        // token reset and the dialog in onPostExecute.
                        if (err.getConnectorError().stopRefresh) {
                            mRefreshing = false;
                            IHUtils.logErrorMessage(TAG, "Stopping refresh because error");
                            if (err.getConnectorError().reconfigRequired) {
                                return false;
                            }
                        }
                    }
                    catch (Exception err) {
                        IHUtils.logError(TAG, "Error refreshing devices status", err);
                    }

                    // Every other outcome, including unflagged errors, returns true, so polling
                    // continues at the normal rate.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    mIHm.notifyEndAction();
                    // The stored refresh token is cleared only when an activity is available to
                    // show the dialog. The empty token then makes getRefreshTokens fail at once
                    // until the wizard stores a new one.
                    if (!result && (mIHm.getCurrentIHDevActivity() != null)) {
                        mfRefreshToken = "";
                        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("myfox_refreshtoken", "");
                        editor.commit();

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mIHm.getCurrentIHDevActivity());
                        builder.setMessage("Lost MyFox authentication : please re-authenticate from the configuration wizard")
                                .setCancelable(true)
                                .setTitle("Error")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel(); }});
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // Rescheduling happens only after the poll finishes, so refreshRate is the gap
                    // between polls, not a fixed period.
                    if (mRefreshing) {
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }
                    // Cleared last, so a run() that comes while this method is still in progress
                    // still sees a poll in progress.
                    refreshThread = null;
                }

                @Override
                protected void onPreExecute() {
                    mIHm.notifyStartAction();
                }
            };
            refreshThread.launch();
        }
    };

}
