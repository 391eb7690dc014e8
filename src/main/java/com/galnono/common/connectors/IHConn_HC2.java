/*
 * Connects the app to a home-automation box through the box's HTTP JSON API under "/api/". It
 * loads the box's devices, rooms, scenes and users once, caches that JSON in shared preferences,
 * and turns it into app groups, typed devices and scene devices, each with a unique ID built from
 * a per-box prefix. A Handler-driven poll then asks the box for state changes since a cursor and
 * applies each change to the device whose ID it rebuilds. Commands from the UI become POSTs to
 * devices/<id>/action/<verb> with a JSON "args" array, mostly sent on a background task. getGroups
 * must run before getDevices, because devices are only attached to room groups that already exist,
 * and the definitions both use are fetched at most once unless a reload is forced.
 */
package com.galnono.common.connectors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.a.b.a.a_2;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.HC2ConfWizardActivity;
import com.galnono.common.conf.HC2PrefsFragment;
import com.galnono.common.connectors.hc2.HC2Definitions;
import com.galnono.common.connectors.hc2.HC2Device;
import com.galnono.common.connectors.hc2.HC2Event;
import com.galnono.common.connectors.hc2.HC2Properties;
import com.galnono.common.connectors.hc2.HC2RefreshStates;
import com.galnono.common.connectors.hc2.HC2Response;
import com.galnono.common.connectors.hc2.HC2Room;
import com.galnono.common.connectors.hc2.HC2Scene;
import com.galnono.common.connectors.hc2.HC2SettingInfo;
import com.galnono.common.connectors.hc2.HC2Status;
import com.galnono.common.connectors.hc2.HC2User;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.IArmedWithPinHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICameraPTZHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatFanHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.interfaces.IVirtualHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenAlert;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.net.SocketTimeoutException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;

/**
 * Each handler interface below is served by a method that builds a path such as
 * devices/<rawId>/action/<verb>, or scenes/<rawId>/action/start for scenes, where rawId is the
 * box's numeric ID stored on the device by getDevices.
 */
public class IHConn_HC2 extends IHConnector implements IArmedHandler, IArmedWithPinHandler, ICameraHandler,
        ICameraPTZHandler, IDimmerHandler, IGraphableHandler, IMultiSwitchHandler, IRGBLightHandler, ISceneHandler,
        IShutterPositionHandler, IShutterStopHandler, ISwitchHandler, IThermostatFanHandler, IThermostatHandler,
        IThermostatModeHandler, IVirtualHandler {
    
    static final String TAG = "IH_Conn_HC2";
    static final boolean FAKEDATA = false;
    
    // Connector Info
    public static final String CONN_NAME = "Fibaro HC2/Lite";
    /**
     * getShortName returns this value, but unique IDs are not built from it: the constructor
     * builds mPrefix from the literal "HC_" and the box serial.
     */
    public static final String CONN_SHORTNAME = "HC";
    public static final int CONN_DESCRIPTION = R.string.pref_hc2_description;
    public static final Class<?> CONN_WIZARD = HC2ConfWizardActivity.class;
    public static int CONN_ICON = R.drawable.system_fibaro;
    public static int CONN_PREFRESOURCE = R.xml.prefs_hc2;
    
    // Constants definitions
    private int hc2SocketTimeout = 40000;
    
    // Connector Properties
    private String hc2Ip, hc2Host, hc2Serial, hc2Login, hc2Password;
    /**
     * When true, devices and scenes whose room ID is zero or less go into the app's default group;
     * when false, getDevices skips them entirely.
     */
    private boolean hc2ShowNoroom;
    /**
     * Delay between two polls, read through readRefreshPref with a "5 seconds" default. It is
     * passed to Handler.postDelayed, so it is in milliseconds, and any value below 500 means the
     * poll is not scheduled again after its current run.
     */
    private int refreshRate;
    
    // Connector Attributes
    private HC2Definitions definitions = null;
    /**
     * JSON text of the last definitions fetched from the box. savePrefs writes it under
     * "hc2_definitions", and a later getDefinitions(false) parses that stored copy instead of
     * asking the box again.
     */
    private String strDefinitions = null;
    /**
     * Created on the first startRefresh, so it posts to the Looper of the thread that first called
     * it. It is reused afterwards so that stopRefresh removes the same pending runnable.
     */
    private Handler mRefreshHandler = null;
    /**
     * Cursor sent as refreshStates?last=. It is replaced by the box's "last" value after each
     * non-empty change list, and reset to 1 whenever definitions are fetched fresh from the box.
     */
    private int lastRefresh = 1;
    /**
     * Box ID of the weather device, or -1 while none has been seen. getDevices sets it, and
     * refreshDevicesStatus and updateWeatherDevice use it to find the three devices derived from
     * it.
     */
    private int weatherDevice = -1;
    /**
     * Set by getGroups(true) and cleared at the end of the device loop in getDevices, so only the
     * device pass right after a forced group load feeds each device's definition properties into
     * updateDevice.
     */
    private boolean udpateRightAfter = false;
    /**
     * When true, getGroups and getDevices reload definitions and getDefinitions skips the
     * preference cache; a successful fetch from the box sets it back to false.
     */
    private boolean mForceFullDataReload = false;
    
    // *********************************************************************************************************************
    // Constructors
    // *********************************************************************************************************************
    
    public IHConn_HC2(IHMain ihm) {
        this(ihm, null);
    }
    
    /**
     * Every setting comes from the private SharedPreferences file named by mUniqueId, so each
     * configured box keeps its own address, credentials, refresh rate and cached definitions.
     */
    public IHConn_HC2(IHMain ihm, String uniqueID) {
        super(ihm, uniqueID);
        prefFragmentClass = HC2PrefsFragment.class;
        
        SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        hc2Ip = settings.getString("hc2_ip", "");
        if (!hc2Ip.startsWith("http"))
            hc2Ip = "http://" + hc2Ip;
        
        hc2Host = settings.getString("hc2_host", "");
        // The remote host gets the same scheme rule as the local address; constructURL picks
        // between the two.
        if (!hc2Host.startsWith("http"))
            hc2Host = "http://" + hc2Host;
        
        hc2Serial = settings.getString("hc2_serial", "");
        hc2Login = settings.getString("hc2_login", "");
        hc2Password = settings.getString("hc2_password", "");
        // Room-less devices are shown by default when this setting has never been saved.
        hc2ShowNoroom = settings.getBoolean("hc2_shownoroom", true);
        
        setCommonParameters(settings);
        // Every unique ID this connector creates starts with this prefix. Serial "X1" and box
        // device 42 give "HC_X1_D_42"; rooms use "G_" and scenes "S_". refreshDevicesStatus,
        // getDevices and updateWeatherDevice rebuild IDs with this same prefix to find existing
        // groups and devices.
        mPrefix = "HC_" + hc2Serial + "_";
        
        // The key and the default text are handed to readRefreshPref, whose result is used as a
        // millisecond delay by the refresh runnable.
        refreshRate = readRefreshPref(settings, "hc2_refresh", "5 seconds");
    }
    
    // *********************************************************************************************************************
    // Methods & helpers
    // *********************************************************************************************************************
    
    private String constructURL(String apiStandardUrl) {
        // The local address is used by default. The remote host replaces it only in remote mode,
        // and only when it is not empty.
        String baseUrl = hc2Ip;
        
        if (isRemoteImpl() && (hc2Host != null && !hc2Host.equals(""))) {
            baseUrl = hc2Host;
        }
        return baseUrl + "/api/" + apiStandardUrl;
    }
    
    /**
     * Extend camera URL with auth parameter if necessary
     */
    private String extendCameraUrl(String originalURL, HC2Properties props) {
        // Starts from the original so that a URL without placeholders is returned unchanged.
        String extendedURL = originalURL;
        
        // Placeholders written literally into the camera path are replaced by the camera's stored
        // credentials. In ".../snap?u=self.properties.userName&p=self.properties.password", the
        // first gets the "username" property and the second the "password" property.
        if (originalURL.contains("self.properties.userName")) {
            extendedURL = originalURL.replace("self.properties.userName", props.getValue("username"));
        }
        if (extendedURL.contains("self.properties.password")) {
            extendedURL = extendedURL.replace("self.properties.password", props.getValue("password"));
        }
        
        return extendedURL;
    }
    
    /**
     * Fills the shared definitions field, from the preference cache when allowed and otherwise
     * from the box. It returns true only when a fresh fetch from the box succeeded; the callers
     * shown read the field, not the return value.
     */
    private boolean getDefinitions(boolean force) throws ConnectorException {
        boolean resDefs = false;
        
        ObjectMapper mapper = IHUtils.createMapper();
        
        // Cleared first, so a failed cache parse leaves it null. That null is what the box
        // fallback below tests, and what callers check afterwards.
        definitions = null;
        
        // The stored copy is used only when neither the caller nor mForceFullDataReload asks for a
        // full reload.
        if (!force && !mForceFullDataReload) {
            // Try to load from preferences, unless force is specified
            SharedPreferences mPrefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            strDefinitions = mPrefs.getString("hc2_definitions", "");
            
            if (!strDefinitions.equals("")) {
                IHUtils.logInfo("IH_Conn_HC2", "Getting definitions from prefs...");
                try {
                    // A stored string that no longer parses is only logged. definitions stays
                    // null, so the box is asked instead.
                    definitions = mapper.readValue(strDefinitions, HC2Definitions.class); // Parse the previous json string
                } catch (Exception e) {
                    IHUtils.logErrorMessage("IH_Conn_HC2", "Error getting definitions from preference");
                }
            }
        }
        
        if (definitions == null) {
            // getDefinitionsImpl throws ConnectorException on a parse or other error. That
            // exception passes through here with definitions still null.
            definitions = getDefinitionsImpl(); // Read from HC2
            if (definitions != null) {
                // A fresh definition set makes the old change cursor meaningless, so polling
                // restarts from 1 and the forced-reload flag is cleared.
                strDefinitions = definitions.jsonContent;
                mForceFullDataReload = false;
                lastRefresh = 1;
                resDefs = true;
            }
        }
        
        return resDefs;
    }
    
    private HC2Definitions getDefinitionsImpl() throws ConnectorException {
        // Builds a new definitions object from four GET requests, sent in order: devices, rooms,
        // scenes, users. A null response, meaning the request failed, is only logged and leaves
        // that part at its default. Any parse or other exception aborts the whole load with a
        // ConnectorException carrying a localized message.
        HC2Definitions mDefinitions = new HC2Definitions();
        
        ObjectMapper mapper = IHUtils.createMapper();
        String response;
        
        IHUtils.logInfo("IH_Conn_HC2", "Getting Definitions...");
        
        try {
            // Devices
            response = sendRequestToHC2("devices");
            if (response != null) {
                // The anonymous TypeReference keeps the element type, so Jackson builds a list of
                // HC2Device instead of a list of maps.
                ArrayList<HC2Device> resDevices = mapper.readValue(response, new TypeReference<ArrayList<HC2Device>>() {
                });
                
                if (resDevices != null) {
                    mDefinitions.devices = resDevices;
                }
            } else {
                IHUtils.logDebug("IH_Conn_HC2", mIHm.getContext().getString(R.string.error_hc2_data));
            }
            
            // Rooms
            response = sendRequestToHC2("rooms");
            if (response != null) {
                ArrayList<HC2Room> resRooms = mapper.readValue(response, new TypeReference<ArrayList<HC2Room>>() {
                });
                
                if (resRooms != null) {
                    mDefinitions.rooms = resRooms;
                }
            } else {
                IHUtils.logDebug("IH_Conn_HC2", mIHm.getContext().getString(R.string.error_hc2_data));
            }
            
            // Scenes
            response = sendRequestToHC2("scenes");
            if (response != null) {
                ArrayList<HC2Scene> resScenes = mapper.readValue(response, new TypeReference<ArrayList<HC2Scene>>() {
                });
                
                if (resScenes != null) {
                    mDefinitions.scenes = resScenes;
                }
            } else {
                IHUtils.logDebug("IH_Conn_HC2", mIHm.getContext().getString(R.string.error_hc2_data));
            }
            
            // User (for optional arm pin)
            response = sendRequestToHC2("users");
            if (response != null) {
                ArrayList<HC2User> resUsers = mapper.readValue(response, new TypeReference<ArrayList<HC2User>>() {
                });
                
                // Only the user whose name equals the configured login is kept. Its
                // useOptionalArmPin later decides whether motion and door sensors are armed with a
                // PIN. When no name matches, user keeps its default.
                for (HC2User resUser : resUsers) {
                    if (resUser.name != null && resUser.name.equals(hc2Login)) {
                        mDefinitions.user = resUser;
                        break;
                    }
                }
            } else {
                IHUtils.logDebug("IH_Conn_HC2", mIHm.getContext().getString(R.string.error_hc2_data));
            }
            
            // All definitions are retrieved, transform object into json string (to stock into preference)
            mDefinitions.jsonContent = mapper.writeValueAsString(mDefinitions);
            
        } catch (Exception e) {
            // The stack trace is printed before the connector-level error replaces the original
            // exception.
            e.printStackTrace();
            IHUtils.logErrorMessage("IH_Conn_HC2", "Error getting definitons");
            throw new ConnectorException(this, mIHm.getContext().getString(R.string.error_hc2_data));
        }
        
        return mDefinitions;
    }
    
    /**
     * Polls the box for changes since lastRefresh and applies each one to its app device. It does
     * nothing while this connector has no devices. Any failure is rethrown as a plain Exception
     * with a localized message, whether the response is missing, the JSON is bad or an update
     * throws; the refresh task turns that into a false result.
     */
    private void refreshDevicesStatus() throws Exception {
        List<IHDevice> devices = mIHm.getDevicesFromConnector(this);
        
        if (devices != null && devices.size() > 0) {
            ObjectMapper mapper = IHUtils.createMapper();
            
            IHUtils.logInfo("IH_Conn_HC2", "Get last status");
            
            try {
                // First call to get changed devices since last refresh
                String content = sendRequestToHC2("refreshStates?last=" + lastRefresh);
                if (content != null) {
                    HC2RefreshStates res = mapper.readValue(content, HC2RefreshStates.class);
                    
                    if (res != null && res.changes != null && !res.changes.isEmpty()) {
                        for (HC2Status stat : res.changes) {
                            // Changes without a positive device ID are ignored.
                            if (stat.getDeviceId() > 0) {
                                // The weather device has no app device under its own ID, only the
                                // three derived ones, so its changes go to updateWeatherDevice.
                                if (stat.getDeviceId() == weatherDevice) {
                                    updateWeatherDevice(stat);
                                } else {
                                    // A change for box device 42 looks up mPrefix + "D_42".
                                    // Devices skipped at load time (disabled, without a group or
                                    // of an unknown type) are simply not found, and their changes
                                    // are dropped.
                                    IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + stat.getDeviceId());
                                    if (dev != null) {
                                        // Every change in this batch gets the response's timestamp
                                        // as its last-changed time.
                                        updateDevice(stat, dev, res.timestamp);
                                    }
                                }
                            }
                        }
                        // The next call asks only for what changed after these.
                        lastRefresh = res.last;
                    }
                } else {
                    // A null response means the request itself failed. It is thrown here and
                    // rewrapped by the catch below.
                    throw new Exception(mIHm.getContext().getString(R.string.error_hc2_data));
                }
            } catch (Exception e) {
                IHUtils.logError("IH_Conn_HC2", "Error getting last status", e);
                throw new Exception(mIHm.getContext().getString(R.string.error_hc2_data));
            }
        }
    }
    
    /**
     * Builds a POST for an API path. It returns null when the request cannot be built, for example
     * when the URL is not a valid URI; otherwise it returns whatever sendRequestToHC2Raw returns.
     */
    private String sendPostRequestToHC2(String url, String content) {
        String constructedUrl = constructURL(url);
        String result = null;
        
        IHUtils.logDebug(TAG, "Sending req hc2 " + constructedUrl);
        
        HttpPost request;
        try {
            request = new HttpPost(constructedUrl);
            
            if (content != null) {
                request.setEntity(new StringEntity(content));
                // The Authorization header is added only to requests that carry a body. Its value
                // is "Basic " followed by what a_2.a returns for the bytes of login + ":" +
                // password. sendRequestToHC2Raw also gives the same credentials to the client.
                String loginAuth = a_2.a((hc2Login + ":" + hc2Password).getBytes());
                request.setHeader("Authorization", "Basic " + loginAuth);
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error building request", e);
            return null;
        }
        
        result = sendRequestToHC2Raw(request);
        return result;
    }
    
    /**
     * GET counterpart of sendPostRequestToHC2. It returns null when the request cannot be built or
     * when sending fails.
     */
    private String sendRequestToHC2(String url) {
        String constructedUrl = constructURL(url);
        String result = null;
        
        IHUtils.logDebug(TAG, "Sending req hc2 " + constructedUrl);
        
        HttpGet request = null;
        
        try {
            request = new HttpGet(constructedUrl);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error building request", e);
            return null;
        }
        
        result = sendRequestToHC2Raw(request);
        return result;
    }
    
    /**
     * Opens a new client for every request, using the 40-second timeout, this connector's context
     * and prefix, and the box credentials. An exception while executing is logged and becomes a
     * null result, so every caller treats null as failure.
     */
    private String sendRequestToHC2Raw(HttpRequestBase request) {
        IHHttpClient client = new IHHttpClient(hc2SocketTimeout, true, mIHm.getContext(), mPrefix);
        client.setCredentials(hc2Login, hc2Password);
        
        String str = null;
        
        try {
            str = client.executeForResponse(request);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not send command 1", e);
        }
        // Placed after the catch, which does not return, so the client is closed whether or not
        // the request threw.
        client.close();
        
        return str;
    }
    
    private boolean sendStatusToBox(String action, String jsonContent) {
        return sendStatusToBox(action, jsonContent, null);
    }
    
    /**
     * Runs sendStatusToBoxSync on an IHAsyncTask and returns true at once, before the box has
     * answered. The real outcome reaches only the callback, in onPostExecute. The action, JSON and
     * callback go through launch as Object varargs and are cast back in the same order.
     */
    private boolean sendStatusToBox(final String action, final String jsonContent, final IDeviceActionFeedback callback) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... args) {
                String sAction = (String) args[0];
                String sJson = (String) args[1];
                IDeviceActionFeedback callback = (IDeviceActionFeedback) args[2];
                
                return sendStatusToBoxSync(sAction, sJson);
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                // The callback is the final outer parameter, null for the two-argument overload.
                // It receives the boolean result and a null second argument.
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch(action, jsonContent, callback);
        
        return true;
    }
    
    /**
     * Sends a POST and decides whether it succeeded. Scene starts and button presses count as
     * success whatever the box answers. Any other action succeeds only when the JSON reply parses
     * to an HC2Response with result.result equal to 1. Any exception, including one raised while
     * parsing a missing reply, gives false.
     */
    private boolean sendStatusToBoxSync(String action, String jsonContent) {
        ObjectMapper mapper = IHUtils.createMapper();
        boolean res = false;
        String response = "";
        
        try {
            IHUtils.logDebug(TAG, "Action " + action + " - Content " + jsonContent);
            
            response = sendPostRequestToHC2(action, jsonContent);
            
            // Parse the result
            if (action.contains("scenes") || action.contains("pressButton")) {
                // Result is not checked for scenes and button presses
                res = true;
            } else {
                // A reply whose inner result is 0 or absent leaves res false, and so does a reply
                // with no result object.
                HC2Response resPost = mapper.readValue(response, HC2Response.class);
                
                if (resPost != null && resPost.result != null) {
                    if (resPost.result.result == 1) {
                        res = true;
                    }
                }
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error running request", e);
            res = false;
        }
        
        return res;
    }
    
    /**
     * Static check that works before any connector exists. It first sends GET /api/devices with
     * the given credentials and reports a 401 as an HC2SettingInfo with authError set. It then
     * reads /api/settings/info into HC2SettingInfo. It uses a 20-second timeout and returns null
     * when anything throws.
     */
    public static HC2SettingInfo testConnectionAndGetName(String ip, String login, String pwd) {
        HC2SettingInfo res = null;
        
        IHHttpClient client = new IHHttpClient(20000, true);
        client.setCredentials(login, pwd);
        
        ObjectMapper mapper = IHUtils.createMapper();
        
        try {
            if (!ip.startsWith("http")) {
                ip = "http://" + ip;
            }
            
            // First call to get devices and verify login
            HttpGet r = new HttpGet(ip + "/api/devices");
            HttpResponse response = client.execute(r);
            // Only a 401 becomes a result here. Any other status code carries on to the second
            // request.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (response.getStatusLine().getStatusCode() == 401) {
                    res = new HC2SettingInfo();
                    res.authError = true;
                    return res;
                }
            }
            // The client's one connection is free again once the answer is read
            EntityUtils.consume(response.getEntity());
            
            // Then call to get box name
            r = new HttpGet(ip + "/api/settings/info");
            
            // The settings body is parsed straight into the returned object. A parse failure is
            // caught below and leaves res null.
            String jsonRes = client.executeForResponse(r);
            res = mapper.readValue(jsonRes, HC2SettingInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Error trying to connect to HC2", e);
        } finally {
            // Runs on every path, the early 401 return included.
            client.close();
        }
        
        return res;
    }
    
    /**
     * Applies one set of status values to an app device. Only the first matching instanceof branch
     * runs, so a class tested earlier takes precedence over one tested later. A key missing from
     * the status leaves that attribute untouched. A NumberFormatException is logged, stops the
     * remaining updates for this device and skips setLastChanged.
     */
    private void updateDevice(HC2Status status, IHDevice dev, long created) {
        try {
            if (dev instanceof DevRGBLight) {
                // RGB Light changed
                String valueColor;
                String valueBoolean;
                
                // For dimmable colour controllers "value" is read as an integer level. For plain
                // ones it is read as a boolean string.
                valueBoolean = status.getValue("value");
                if (dev instanceof DevRGBLightDim) {
                    // Get status or dimmer value
                    if (valueBoolean != null) {
                        ((DevRGBLightDim) dev).setStatus(Integer.parseInt(valueBoolean) <= 0 ? false : true);
                        ((DevRGBLightDim) dev).setDimValue(Integer.parseInt(valueBoolean));
                        IHUtils.logDebug(TAG, "updateDevice : rgb " + status.getDeviceId() + " set to "
                                + Integer.parseInt(valueBoolean));
                    }
                } else {
                    // Get status
                    if (valueBoolean != null) {
                        ((DevRGBLight) dev).setStatus(Boolean.valueOf(valueBoolean));
                        IHUtils.logDebug(TAG, "updateDevice : rgb " + status.getDeviceId() + " set to "
                                + Boolean.valueOf(valueBoolean));
                    }
                }
                
                // Get color value
                valueColor = status.getValue("color");
                // "color" is a comma list in the order red, green, blue, alpha. "255,128,0,200"
                // gives Color.argb(200, 255, 128, 0), the same order setColorValue sends.
                if (valueColor != null) {
                    String[] vColor = valueColor.split(",");
                    int mealpha = Integer.parseInt(vColor[3]);
                    
                    int meRed = Integer.parseInt(vColor[0]);
                    int meGreen = Integer.parseInt(vColor[1]);
                    int meBlue = Integer.parseInt(vColor[2]);
                    
                    int color = Color.argb(mealpha, meRed, meGreen, meBlue);
                    ((DevRGBLight) dev).setColorARGBValue(color);
                    
                    IHUtils.logDebug(TAG, "updateDevice : rgb " + status.getDeviceId() + " set to " + color);
                }
            } else if (dev instanceof DevDimmer) {
                // Dimmer changed
                
                // Get dimmer value & set
                String valueBoolean = status.getValue("value");
                // The level doubles as the on/off state: "0" or below gives off with level 0, and
                // "60" gives on with level 60.
                if (valueBoolean != null) {
                    ((DevDimmer) dev).setStatus(Integer.parseInt(valueBoolean) <= 0 ? false : true);
                    ((DevDimmer) dev).setDimValue(Integer.parseInt(valueBoolean));
                    IHUtils.logDebug(TAG,
                            "updateDevice : dimmer " + status.getDeviceId() + " set to "
                                    + Integer.parseInt(valueBoolean));
                }
                
                // Current power draw is read from "power" as a double, independently of the level.
                valueBoolean = status.getValue("power");
                if (valueBoolean != null) {
                    ((DevDimmer) dev).setCurPower(Double.valueOf(valueBoolean));
                    IHUtils.logDebug(TAG, "updateDevice : dimmer (power) " + status.getDeviceId() + " set to "
                            + valueBoolean);
                }
            } else if (dev instanceof DevSwitch) {
                // Switch changed
                
                // Get switch value & set
                String valueBoolean = status.getValue("value");
                // Boolean.valueOf gives true only for "true" in any letter case, so any other
                // text, "1" included, is set as off.
                if (valueBoolean != null) {
                    ((DevSwitch) dev).setStatus(Boolean.valueOf(valueBoolean));
                    IHUtils.logDebug(TAG, "updateDevice : switch " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(valueBoolean));
                }
                
                valueBoolean = status.getValue("power");
                if (valueBoolean != null) {
                    ((DevSwitch) dev).setCurPower(Double.valueOf(valueBoolean));
                    IHUtils.logDebug(TAG, "updateDevice : switch (power) " + status.getDeviceId() + " set to "
                            + valueBoolean);
                }
            } else if (dev instanceof DevShutter) {
                // Shutter changed
                
                String value = status.getValue("value");
                // Other positions are kept as they are, e.g. 50 stays 50. Reporting 99 as 100
                // matches the value that setShutterPosition treats as open.
                if (value != null) {
                    int pos = Integer.parseInt(value);
                    if (pos == 99) // 99 is treated as fully open
                        pos = 100;
                    ((DevShutter) dev).setPosition(pos);
                    IHUtils.logDebug(TAG, "updateDevice : shutter " + status.getDeviceId() + " set to " + pos);
                }
            } else if (dev instanceof DevTemperature) {
                // Parsed as a double, e.g. "21.5" gives 21.5. Non-numeric text throws
                // NumberFormatException, which is caught at the end of this method.
                String value = status.getValue("value");
                if (value != null) {
                    ((DevTemperature) dev).setValue(Double.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : temperature " + status.getDeviceId() + " set to " + value);
                }
            } else if (dev instanceof DevHygrometry) {
                String value = status.getValue("value");
                if (value != null) {
                    ((DevHygrometry) dev).setValue(Double.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : hygrometry " + status.getDeviceId() + " set to " + value);
                }
            } else if (dev instanceof DevLuminosity) {
                String value = status.getValue("value");
                if (value != null) {
                    ((DevLuminosity) dev).setValue(Double.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : luminosity " + status.getDeviceId() + " set to " + value);
                }
            } else if (dev instanceof DevElectricity) {
                // "power" holds the current draw and "energy" the accumulated total. Each key is
                // applied only when present.
                String value = status.getValue("power");
                if (value != null) {
                    ((DevElectricity) dev).setCurPower(Double.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : electricity " + status.getDeviceId() + " set to " + value);
                }
                
                value = status.getValue("energy");
                if (value != null) {
                    ((DevElectricity) dev).setConsoTotal(Double.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : electricity total " + status.getDeviceId() + " set to "
                            + value);
                }
            } else if (dev instanceof DevFlood) {
                // Security sensors share one pattern: "value" sets tripped and "armed" sets armed,
                // both through Boolean.valueOf. The branches for alert, motion, door and smoke
                // devices below work the same way.
                String value = status.getValue("value");
                if (value != null) {
                    ((DevFlood) dev).setTripped(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : flood " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
                
                value = status.getValue("armed");
                if (value != null) {
                    ((DevFlood) dev).setArmed(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : flood (armed) " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
            } else if (dev instanceof DevGenAlert) {
                // Life-danger alert sensors use the same tripped and armed keys as flood sensors.
                String value = status.getValue("value");
                if (value != null) {
                    ((DevGenAlert) dev).setTripped(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : flood " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
                
                value = status.getValue("armed");
                if (value != null) {
                    ((DevGenAlert) dev).setArmed(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : flood (armed) " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
            } else if (dev instanceof DevMotion) {
                // Motion sensors were made armable in getDevices; this branch keeps the armed flag
                // in step with the box.
                String value = status.getValue("value");
                if (value != null) {
                    ((DevMotion) dev).setTripped(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : motion " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
                
                value = status.getValue("armed");
                if (value != null) {
                    ((DevMotion) dev).setArmed(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : motion (armed) " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
            } else if (dev instanceof DevDoor) {
                String value = status.getValue("value");
                if (value != null) {
                    ((DevDoor) dev).setTripped(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : door " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
                
                value = status.getValue("armed");
                if (value != null) {
                    ((DevDoor) dev).setArmed(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : door (armed) " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
            } else if (dev instanceof DevSmoke) {
                String value = status.getValue("value");
                if (value != null) {
                    ((DevSmoke) dev).setTripped(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : smoke " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
                
                value = status.getValue("armed");
                if (value != null) {
                    ((DevSmoke) dev).setArmed(Boolean.valueOf(value));
                    IHUtils.logDebug(TAG, "updateDevice : smoke (armed) " + status.getDeviceId() + " set to "
                            + Boolean.valueOf(value));
                }
            } else if (dev instanceof DevVirtual) {
                // Each element reads its own key "ui.<name>.value". Sliders (type 2) parse an
                // integer and labels (type 3) take the text; buttons (type 1) have no state. A
                // slider named "temp" with "ui.temp.value" equal to "40" gives setDimValue("temp",
                // 40).
                DevVirtual virtual = (DevVirtual) dev;
                
                for (DevVirtual.VirtualElement elem : virtual.getElements()) {
                    String value = status.getValue("ui." + elem.getName() + ".value");
                    
                    if (value != null) {
                        if (elem.getType() == 2) {
                            virtual.setDimValue(elem.getName(), Integer.valueOf(value));
                            IHUtils.logDebug(TAG, "updateDevice : virtual " + status.getDeviceId() + " (slider "
                                    + elem.getName() + ") set to " + value);
                        } else if (elem.getType() == 3) {
                            virtual.setLabelValue(elem.getName(), value);
                            IHUtils.logDebug(TAG, "updateDevice : virtual " + status.getDeviceId() + " (label "
                                    + elem.getName() + ") set to " + value);
                        }
                    }
                }
            } else if (dev instanceof DevGenericSensor) {
                // Kept as the raw string without parsing, so text values and any unit are
                // accepted.
                String value = status.getValue("value");
                if (value != null) {
                    ((DevGenericSensor) dev).setValue(value);
                    IHUtils.logDebug(TAG, "updateDevice : generic sensor " + status.getDeviceId() + " set to " + value);
                }
            } else if (dev instanceof DevThermostat) {
                // "value" is the current temperature and "targetLevel" the setpoint. "mode" is
                // routed by "state": "2" goes to setMode, "3" goes to setFan and anything else to
                // setMode, always with an "ID" prefix. Mode "1" with state "3" gives
                // setFan("ID1").
                String value = status.getValue("value");
                String value2 = status.getValue("targetLevel");
                String value3 = status.getValue("mode");
                String value4 = status.getValue("state");
                
                if (value != null) {
                    ((DevThermostat) dev).setCurTemp(Double.valueOf(value));
                }
                if (value2 != null) {
                    ((DevThermostat) dev).setSetPoint(Double.valueOf(value2));
                }
                if (value3 != null && value4 != null && value4.equals("2")) {
                    ((DevThermostat) dev).setMode("ID" + value3);
                } else if (value3 != null && value4 != null && value4.equals("3")) {
                    ((DevThermostat) dev).setFan("ID" + value3);
                } else if (value3 != null) {
                    ((DevThermostat) dev).setMode("ID" + value3);
                }
                
                IHUtils.logDebug(TAG, "updateDevice : DevThermostat " + status.getDeviceId() + " - lv = " + status);
            } else if (dev instanceof DevMultiSwitch) {
                // The mode number becomes an "ID" key matching the values added in getDevices,
                // e.g. "6" gives "ID6", which is "Fan Only" on an operating-mode device.
                String value3 = status.getValue("mode");
                
                if (value3 != null) {
                    ((DevMultiSwitch) dev).setStatus("ID" + value3);
                }
                
                IHUtils.logDebug(TAG, "updateDevice : DevMultiSwitch " + status.getDeviceId() + " - lv = " + status);
            }
            
            // The time comes from the poll's timestamp, or is 0 for the initial update made in
            // getDevices.
            dev.setLastChanged(created);
        } catch (NumberFormatException e) {
            IHUtils.logWarnWithError(TAG, "Could not parse value for device " + status.getDeviceId() + " "
                                             + dev.getClass().getName(), e);
        }
    }
    
    protected String cleanCameraURL(String url) {
        // Correctly set the leading slash
        if (url.startsWith("/"))
            return url;
        else
            return "/" + url;
    }
    
    // *********************************************************************************************************************
    // Interface ICameraHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean getCameraSnapshotCapability(DevCamera cam) {
        // Snapshots are offered only outside remote mode and only when the camera has a non-empty
        // snapshot URL.
        return (!isRemoteImpl() && (cam.getSnapshotURL() != null && !cam.getSnapshotURL().equals("")));
    }
    
    /**
     * Returning null means the snapshot request gets no extra headers.
     */
    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera cam) {
        // No header needed for HC2
        return null;
    }
    
    @Override
    public HttpGet getCameraSnapshotURL(DevCamera cam) {
        // In remote mode null is returned, which matches getCameraSnapshotCapability reporting
        // false.
        HttpGet snapUrl = null;
        
        // Snapshot URL
        if (!isRemoteImpl()) {
            snapUrl = cam.getSnapshotURL();
        }
        
        return snapUrl;
    }
    
    /**
     * Streaming follows the same rule as snapshots: local mode and a non-empty stream URL.
     */
    @Override
    public boolean getCameraStreamCapability(DevCamera cam) {
        // Stream capability
        return (!isRemoteImpl() && (cam.getURL() != null && !cam.getURL().equals("")));
    }
    
    @Override
    public String getCameraURL(DevCamera cam) {
        // In remote mode an empty string is returned instead of the camera's URL.
        String url = "";
        
        if (!isRemoteImpl()) {
            url = cam.getURL();
        }
        
        return url;
    }
    
    // *********************************************************************************************************************
    // Implementation of abstract IHConnector
    // *********************************************************************************************************************
    
    @Override
    public void clearCache() {
        // Drops the definitions both in memory and in storage, so the next getGroups or getDevices
        // fetches them from the box again.
        definitions = null;
        strDefinitions = null;
        
        SharedPreferences mPrefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        // Removing the key also stops savePrefs from restoring it, until definitions are loaded
        // again.
        ed.remove("hc2_definitions");
        ed.commit();
    }
    
    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }
    
    /**
     * Loads definitions when they are missing or a reload is asked for, and throws
     * ConnectorException when no device list is available. It then creates one app device for each
     * enabled box device whose group exists, plus a scene device for each scene kept. It ends by
     * recording the device count and clearing mShouldReload.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void getDevices(boolean forceReload) throws ConnectorException {
        // forceReload is also passed as getDefinitions' force flag, so a forced reload bypasses
        // the preference cache.
        if (definitions == null || forceReload || mForceFullDataReload) {
            getDefinitions(forceReload);
        }
        
        if (definitions == null || definitions.devices == null) {
            throw new ConnectorException(this, "hc2 : Could not get devices infos.");
        } else if (definitions.devices != null) {
            // Parse devices...
            for (HC2Device hc2Dev : definitions.devices) {
                IHGroup group = null;
                IHDevice dev = null;
                
                // Only the enabled flag is checked here. An enabled but invisible device is still
                // created, then marked hidden.
                if (!hc2Dev.enabled) {
                    continue;
                }
                
                // A room ID of zero or less means the device has no room.
                if (hc2Dev.roomID <= 0) {
                    // Device in no room
                    if (hc2ShowNoroom) {
                        // Get or create "No room" group
                        group = mIHm.getOrCreateDefaultGroup();
                    }
                } else {
                    // The ID is rebuilt exactly as getGroups built it, so a room whose group was
                    // never added leaves group null.
                    group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(hc2Dev.roomID));
                }
                
                if (group == null) {
                    // If room not found, device will not be showed
                    continue;
                } else {
                    // Create device specialization
                    if (hc2Dev.baseType != null
                            && (hc2Dev.baseType.equalsIgnoreCase("com.fibaro.binarySwitch")
                                    || hc2Dev.baseType.equalsIgnoreCase("com.fibaro.FGWP101")
                                    || hc2Dev.baseType.equalsIgnoreCase("com.fibaro.FGWP"))
                            && !hc2Dev.hasAction("setValue")) {
                        // A switch is chosen in two ways, checked in this order: a base type from
                        // the three without a setValue action, or a type from the three whatever
                        // its actions. A binarySwitch base type with setValue and another type
                        // fails both tests and becomes a dimmer in the next branch.
                        dev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if (hc2Dev.type != null
                            && (hc2Dev.type.equalsIgnoreCase("com.fibaro.binarySwitch")
                                    || hc2Dev.type.equalsIgnoreCase("com.fibaro.FGWP101")
                                    || hc2Dev.type.equalsIgnoreCase("com.fibaro.FGWP"))) {
                        dev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if (hc2Dev.baseType != null
                            && (hc2Dev.baseType.equalsIgnoreCase("com.fibaro.binarySwitch")
                                    || hc2Dev.baseType.equalsIgnoreCase("com.fibaro.multilevelSwitch"))
                            && hc2Dev.hasAction("setValue")) {
                        // Base type binarySwitch or multilevelSwitch together with a setValue
                        // action gives a dimmer.
                        dev = new DevDimmer(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if (((hc2Dev.baseType != null && hc2Dev.baseType
                            .equalsIgnoreCase("com.fibaro.rollerShutter")))
                            || (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.rollerShutter"))
                            || (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.FGRM222"))) {
                        // Shutter capabilities come from the action list. Positioning needs
                        // setValue, stopping needs stop, and pulse is never offered.
                        dev = new DevShutter(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        DevShutter shutter = (DevShutter) dev;
                        shutter.setDimCapable(hc2Dev.hasAction("setValue"));
                        shutter.setStopCapable(hc2Dev.hasAction("stop"));
                        shutter.setPulseCapable(false);
                    } else if ((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.colorController"))
                            || (hc2Dev.baseType != null && hc2Dev.baseType
                                    .equalsIgnoreCase("com.fibaro.colorController"))) {
                        // A colour controller is dimmable only when it has a setValue action. Both
                        // kinds are given a white channel.
                        if (hc2Dev.hasAction("setValue")) {
                            dev = new DevRGBLightDim(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        } else {
                            dev = new DevRGBLight(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        }
                        ((DevRGBLight) dev).setHasWhiteChannel(true);
                    } else if (hc2Dev.baseType != null
                            && hc2Dev.baseType.equalsIgnoreCase("com.fibaro.multilevelSwitch")) {
                        // A multilevelSwitch base type without setValue ends here and is still
                        // created as a dimmer, because this branch does not check actions.
                        dev = new DevDimmer(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if ((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.temperatureSensor"))) {
                        dev = new DevTemperature(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        // A non-empty unit from the box is shown with a degree sign in front, e.g.
                        // "C" becomes "°C".
                        if (hc2Dev.properties.getValue("unit") != null
                                && !hc2Dev.properties.getValue("unit").equalsIgnoreCase("")) {
                            ((ADevSensor) dev).updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE,
                                    "\u00b0"
                                            + hc2Dev.properties.getValue("unit")
                            );
                        }
                        
                        ADevSensor devSensor = (ADevSensor) dev;
                        // The graph dimension makes temperature history available through
                        // getGraphableValues.
                        devSensor.addGraphDimension(new GraphDimension(devSensor, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE));
                    } else if ((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.humiditySensor"))) {
                        dev = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        if (hc2Dev.properties.getValue("unit") != null
                                && !hc2Dev.properties.getValue("unit").equalsIgnoreCase("")) {
                            ((ADevSensor) dev).updateUnitFromBox(Unit.DATA_TYPE_HYGROMETRY,
                                    hc2Dev.properties.getValue("unit"));
                        }
                        
                        ADevSensor devSensor = (ADevSensor) dev;
                        devSensor.addGraphDimension(new GraphDimension(devSensor, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
                    } else if ((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.lightSensor"))) {
                        dev = new DevLuminosity(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        
                        ADevSensor devSensor = (ADevSensor) dev;
                        devSensor.addGraphDimension(new GraphDimension(devSensor, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_LUMINOSITY));
                    } else if ((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.energyMeter"))) {
                        dev = new DevElectricity(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        
                        ADevSensor devSensor = (ADevSensor) dev;
                        // Energy meters get two graph dimensions: current power (the one with the
                        // extra true flag) and the accumulated total.
                        devSensor.addGraphDimension(new GraphDimension(devSensor, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITY, true));
                        devSensor.addGraphDimension(new GraphDimension(devSensor, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITYACC));
                    } else if ((hc2Dev.baseType != null && hc2Dev.baseType
                            .equalsIgnoreCase("com.fibaro.floodSensor"))
                            || (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.floodSensor"))) {
                        dev = new DevFlood(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if (hc2Dev.baseType != null && hc2Dev.baseType.equalsIgnoreCase("com.fibaro.lifeDangerSensor")) {
                        dev = new DevGenAlert(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if ((hc2Dev.baseType != null && (hc2Dev.baseType
                            .equalsIgnoreCase("com.fibaro.motionSensor") || hc2Dev.baseType
                            .equalsIgnoreCase("com.fibaro.FGMS001")))
                            || (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.motionSensor"))) {
                        // Armable, with the PIN requirement taken from the login user's
                        // useOptionalArmPin. It is false when no user matched the login.
                        dev = new DevMotion(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        ((DevMotion) dev).setArmableMode(true, (definitions.user != null ? definitions.user.useOptionalArmPin
                                : false), true);
                    } else if ((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.doorSensor"))
                            || (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.windowSensor"))) {
                        dev = new DevDoor(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        ((DevDoor) dev).setArmableMode(true, (definitions.user != null ? definitions.user.useOptionalArmPin
                                : false), true);
                    } else if (((hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.multilevelSensor")) || (hc2Dev.baseType != null && hc2Dev.baseType
                            .equalsIgnoreCase("com.fibaro.multilevelSensor")))) {
                        // Multilevel sensors that match no earlier branch become generic sensors,
                        // with the box's unit when one is given.
                        dev = new DevGenericSensor(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        
                        if (hc2Dev.properties.getValue("unit") != null
                                && !hc2Dev.properties.getValue("unit").equalsIgnoreCase("")) {
                            ((ADevSensor) dev).updateUnitFromBox(Unit.DATA_TYPE_UNKNOWN,
                                    hc2Dev.properties.getValue("unit"));
                        }
                    } else if (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("virtual_device")) {
                        // Virtual device
                        if (hc2Dev.properties != null && hc2Dev.properties.get("rows") != null) {
                            // The virtual device is built from the "rows" property. i is the row
                            // index and j the element index, and the row's "type" gives 1 for
                            // button, 2 for slider and 3 for label. A second row of type "slider"
                            // with one element gives addElement(1, 0, 2, ...). Without rows, dev
                            // stays null and nothing is added.
                            ArrayList<HashMap> rows = (ArrayList<HashMap>) hc2Dev.properties.get("rows");
                            if (rows != null && !rows.isEmpty()) {
                                dev = new DevVirtual(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                                int i = 0;
                                for (HashMap row : rows) {
                                    // A row without elements adds nothing but still advances i, so
                                    // row indices follow the box's row positions.
                                    if (row.get("elements") != null && !((ArrayList) row.get("elements")).isEmpty()) {
                                        int j = 0;
                                        for (HashMap element : (ArrayList<HashMap>) row.get("elements")) {
                                            if (row.get("type") != null
                                                    && (String.valueOf(row.get("type")).equalsIgnoreCase("button"))) {
                                                // Button
                                                ((DevVirtual) dev).addElement(i, j, 1,
                                                        String.valueOf(element.get("id")),
                                                        String.valueOf(element.get("name")),
                                                        String.valueOf(element.get("caption"))
                                                        );
                                            } else if (row.get("type") != null
                                                    && (String.valueOf(row.get("type")).equalsIgnoreCase("slider"))) {
                                                // Slider
                                                ((DevVirtual) dev).addElement(i, j, 2,
                                                        String.valueOf(element.get("id")),
                                                        String.valueOf(element.get("name")),
                                                        String.valueOf(element.get("caption"))
                                                        );
                                            } else if (row.get("type") != null
                                                    && (String.valueOf(row.get("type")).equalsIgnoreCase("label"))) {
                                                // Label
                                                ((DevVirtual) dev).addElement(i, j, 3,
                                                        String.valueOf(element.get("id")),
                                                        String.valueOf(element.get("name")),
                                                        String.valueOf(element.get("caption"))
                                                        );
                                            }
                                            // j advances for every element, even in a row of
                                            // unrecognised type, so column positions follow the
                                            // box.
                                            j++;
                                        }
                                    }
                                    i++;
                                }
                            }
                        }
                        
                        if (dev != null) {
                            dev.setStatusUnknown(false); // Virtual devices have no status
                        }
                    } else if ((hc2Dev.baseType != null && hc2Dev.baseType.equalsIgnoreCase("com.fibaro.smokeSensor"))
                            || (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("com.fibaro.smokeSensor"))) {
                        dev = new DevSmoke(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                    } else if (hc2Dev.type != null && hc2Dev.type.equalsIgnoreCase("weather")) {
                        // If meteo device, create multiple virtual devices
                        weatherDevice = hc2Dev.id;
                        
                        DevTemperature meTemp = new DevTemperature(this, mPrefix + "D_" + String.valueOf(hc2Dev.id) + "T");
                        meTemp.setSystemName("Meteo");
                        meTemp.setRawId(String.valueOf(hc2Dev.id));
                        if (!hc2Dev.visible) {
                            meTemp.setHiddenFromBox();
                        }
                        
                        meTemp.addGroup(group);
                        mIHm.addDevice(meTemp);
                        
                        DevHygrometry meHygro = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(hc2Dev.id) + "H");
                        meHygro.setSystemName("Meteo");
                        meHygro.setRawId(String.valueOf(hc2Dev.id));
                        if (!hc2Dev.visible) {
                            meHygro.setHiddenFromBox();
                        }
                        
                        meHygro.addGroup(group);
                        mIHm.addDevice(meHygro);
                        
                        DevWind meWind = new DevWind(this, mPrefix + "D_" + String.valueOf(hc2Dev.id) + "W");
                        meWind.setSystemName("Meteo");
                        meWind.setRawId(String.valueOf(hc2Dev.id));
                        if (!hc2Dev.visible) {
                            meWind.setHiddenFromBox();
                        }
                        
                        meWind.addGroup(group);
                        mIHm.addDevice(meWind);
                        
                        // Directly update the values
                        updateWeatherDevice(hc2Dev.properties);
                        
                        // Set to null so the shared block below does not also add a device under
                        // the plain ID.
                        dev = null;
                    } else if (hc2Dev.baseType != null && hc2Dev.baseType.equalsIgnoreCase("com.fibaro.camera")
                            || hc2Dev.baseType != null && hc2Dev.baseType.equalsIgnoreCase("com.fibaro.ipCamera")) {
                        dev = new DevCamera(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                        
                        HC2Properties props = hc2Dev.properties;
                        if (props != null) {
                            if (props.getValue("ip") != null && !props.getValue("ip").equalsIgnoreCase("")
                                    && props.getValue("mjpgPath") != null
                                    && !props.getValue("mjpgPath").equalsIgnoreCase("")) {
                                String url = "http://" + props.getValue("ip") + cleanCameraURL(props.getValue("mjpgPath"));
                                ((DevCamera) dev).setURL(extendCameraUrl(url, props));
                            } else {
                                ((DevCamera) dev).setURL("");
                            }
                            
                            if (props.getValue("ip") != null && !props.getValue("ip").equalsIgnoreCase("")
                                    && props.getValue("jpgPath") != null
                                    && !props.getValue("jpgPath").equalsIgnoreCase("")) {
                                String url = "http://" + props.getValue("ip") + cleanCameraURL(props.getValue("jpgPath"));
                                ((DevCamera) dev).setSnapshotURL(extendCameraUrl(url, props));
                            } else {
                                ((DevCamera) dev).setSnapshotURL("");
                            }
                            
                            // Capabilities are set only when all four move paths are present;
                            // movePTZCamera refuses cameras that do not report PTZ capability.
                            if (props.getValue("moveDownPath") != null
                                    && !props.getValue("moveDownPath").equalsIgnoreCase("")
                                    && props.getValue("moveLeftPath") != null
                                    && !props.getValue("moveLeftPath").equalsIgnoreCase("")
                                    && props.getValue("moveRightPath") != null
                                    && !props.getValue("moveRightPath").equalsIgnoreCase("")
                                    && props.getValue("moveUpPath") != null
                                    && !props.getValue("moveUpPath").equalsIgnoreCase("")) {
                                ((DevCamera) dev).setCapabilities(true, false);
                            }
                            
                            // Credentials are stored only when a username exists; a missing
                            // password becomes an empty string.
                            if (props.getValue("username") != null && !props.getValue("username").equals("")) {
                                String pass = "";
                                if (props.getValue("password") != null && !props.getValue("password").equals("")) {
                                    pass = props.getValue("password");
                                }
                                
                                ((DevCamera) dev).setAuth(props.getValue("username"), pass);
                            }
                        }
                    } else if (hc2Dev.baseType != null && hc2Dev.baseType.equalsIgnoreCase("com.fibaro.hvac")) {
                        // HVAC devices are split by type. setPoint gives a single-setpoint
                        // thermostat limited to 4–30. operatingMode and fanMode give
                        // multi-switches that store their type so setMultiSwitchStatus can choose
                        // the action. Any other HVAC type gives a standard thermostat.
                        if (hc2Dev.type != null
                                && (hc2Dev.type.equals("com.fibaro.setPoint")
                                        || hc2Dev.type.equals("com.fibaro.operatingMode") || hc2Dev.type
                                            .equals("com.fibaro.fanMode"))) {
                            if (hc2Dev.type.equals("com.fibaro.setPoint")) {
                                dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                                ((DevThermostat) dev).setDualSetPointsCapable(false);
                                ((DevThermostat) dev).setMinVal(4D);
                                ((DevThermostat) dev).setMaxVal(30D);
                            } else if (hc2Dev.type.equals("com.fibaro.operatingMode")) {
                                // Keys are "ID" plus the box's mode number, the form that
                                // updateDevice produces and setMultiSwitchStatus strips back, e.g.
                                // "ID6" is sent as 6.
                                dev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                                ((DevMultiSwitch) dev).addAvailableValue("ID0", new CustomAction("ID0", "OFF"));
                                ((DevMultiSwitch) dev).addAvailableValue("ID1", new CustomAction("ID1", "Heat"));
                                ((DevMultiSwitch) dev).addAvailableValue("ID2", new CustomAction("ID2", "Cool"));
                                ((DevMultiSwitch) dev).addAvailableValue("ID6", new CustomAction("ID6", "Fan Only"));
                                
                                dev.setParam("type", hc2Dev.type);
                            } else if (hc2Dev.type.equals("com.fibaro.fanMode")) {
                                // Fan speeds use numbers 1, 3, 5 and 128, kept in the same "ID"
                                // form as operating modes.
                                dev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                                ((DevMultiSwitch) dev).addAvailableValue("ID1", new CustomAction("ID1", "Low speed"));
                                ((DevMultiSwitch) dev).addAvailableValue("ID3", new CustomAction("ID3", "High speed"));
                                ((DevMultiSwitch) dev).addAvailableValue("ID5", new CustomAction("ID5", "Medium speed"));
                                ((DevMultiSwitch) dev).addAvailableValue("ID128", new CustomAction("ID128", "OFF"));
                                
                                dev.setParam("type", hc2Dev.type);
                            }
                        } else {
                            // Standard thermostat
                            dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(hc2Dev.id));
                            ((DevThermostat) dev).setDualSetPointsCapable(false);
                            ((DevThermostat) dev).setMinVal(4D);
                            ((DevThermostat) dev).setMaxVal(30D);
                        }
                    } else {
                        // Unknown types are only logged; dev stays null and the device is left
                        // out.
                        IHUtils.logWarn(TAG,
                                "Warning : unknown device type : " + hc2Dev.id + " - " + hc2Dev.type + " - "
                                        + hc2Dev.baseType
                                );
                    }
                    // Shared final step for every created device except the weather ones, which
                    // were added above.
                    if (dev != null) {
                        // Set known parameters & add
                        dev.setSystemName(hc2Dev.name);
                        dev.setRawId(String.valueOf(hc2Dev.id));
                        if (!hc2Dev.visible) {
                            dev.setHiddenFromBox();
                        }
                        
                        dev.addGroup(group);
                        dev.setAntiFlipFlop(true);
                        
                        mIHm.addDevice(dev);
                        
                        if (udpateRightAfter) {
                            // After a forced group load, initial values come from the definition
                            // properties, with a last-changed time of 0.
                            updateDevice(hc2Dev.properties, dev, 0);
                        }
                        
                        if (!hc2Dev.visible) {
                            dev.setHiddenFromBox();
                        }
                    }
                }
            }
        }
        
        // Reset after the loop, whether or not any device used it.
        udpateRightAfter = false;
        
        // Parse scenes
        if (definitions.scenes != null) {
            // Scenes are placed in groups by room, the same way devices are.
            for (HC2Scene hc2Scene : definitions.scenes) {
                IHGroup group = null;
                
                // A scene is skipped only when it is both disabled and invisible; a disabled but
                // visible scene is still added.
                if (!hc2Scene.enabled && !hc2Scene.visible) {
                    continue;
                }
                
                if (hc2Scene.roomID <= 0) {
                    // Scene in no room
                    if (hc2ShowNoroom) {
                        // Get or create "No room" group
                        group = mIHm.getOrCreateDefaultGroup();
                    }
                } else {
                    group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(hc2Scene.roomID));
                }
                
                if (group == null) {
                    // If room not found, scene will not be showed
                    continue;
                } else {
                    // The "S_" ID keeps scenes apart from devices with the same number, and
                    // launchScene uses the stored raw ID.
                    DevScene scene = new DevScene(this, mPrefix + "S_" + String.valueOf(hc2Scene.id));
                    // Set known parameters & add
                    scene.setSystemName(hc2Scene.name);
                    scene.setRawId(String.valueOf(hc2Scene.id));
                    scene.addGroup(group);
                    
                    mIHm.addDevice(scene);
                }
            }
        }
        
        // The device count stored here covers everything this connector added, weather devices and
        // scenes included.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;
    }
    
    // *********************************************************************************************************************
    // Interface IGraphableHandler
    // *********************************************************************************************************************
    
    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int dim, Date dateFrom, Date dateTo) {
        // Times are converted to whole seconds by integer division, e.g. 90500 ms gives 90. The
        // box is asked for every event in the window, and they are filtered here.
        String url = "panels/event?from=" + dateFrom.getTime() / 1000 + "&to=" + dateTo.getTime() / 1000
                + "&type=time";
        ObjectMapper mapper = IHUtils.createMapper();
        
        List<Map.Entry<Long, Double>> res = null;
        
        IHUtils.logInfo(TAG, "Getting History... " + url);
        
        try {
            String sRes = sendRequestToHC2(url);
            if (sRes != null) {
                // Parse the response
                ArrayList<HC2Event> events = mapper.readValue(sRes, new TypeReference<ArrayList<HC2Event>>() {
                });
                
                // Only events whose deviceID equals the device's raw ID are kept, with timestamps
                // turned from seconds to milliseconds. The result is null when there is no
                // response, no event or an exception, and an empty list when events exist but none
                // match.
                if (events != null && !events.isEmpty()) {
                    res = new ArrayList<Map.Entry<Long, Double>>();
                    for (HC2Event event : events) {
                        if (event.deviceID == Integer.parseInt(dev.getRawId())) {
                            Map.Entry<Long, Double> res2 = new AbstractMap.SimpleEntry<Long, Double>(
                                    Long.valueOf(event.timestamp * 1000L),
                                    Double.valueOf(event.newValue)
                                    );
                            res.add(res2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Error getting HC2 history", e);
        }
        
        return res;
    }
    
    @Override
    public void getGroups(boolean forceReload) throws ConnectorException {
        // A forced group load makes the following getDevices pass apply initial values to each
        // device.
        if (forceReload) {
            udpateRightAfter = true;
        }
        
        IHUtils.logInfo(TAG, "getGroups " + definitions + " - " + forceReload + " - " + mForceFullDataReload);
        
        if (definitions == null || forceReload || mForceFullDataReload) {
            getDefinitions(forceReload);
        }
        
        // Without rooms this returns quietly, whereas getDevices throws when devices are missing.
        if (definitions == null || definitions.rooms == null) {
            return;
        } else {
            if (definitions.rooms != null && !definitions.rooms.isEmpty()) {
                for (HC2Room room : definitions.rooms) {
                    IHUtils.logInfo(TAG, "getGroups found room '" + room.name + "'");
                    // One group per room, with ID "G_" plus the room ID, which is the form
                    // getDevices and its scene loop look up.
                    IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + String.valueOf(room.id), this);
                    group.setName(room.name);
                    mIHm.addGroup(group);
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
    
    // *********************************************************************************************************************
    // Interface ISceneHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean launchScene(DevScene scene) {
        // Unlike the other commands, this one blocks the calling thread until the POST returns.
        // Scene replies are not checked, so the result is true unless sending throws.
        return sendStatusToBoxSync("scenes/" + scene.getRawId() + "/action/start", null);
    }
    
    // *********************************************************************************************************************
    // Interface ICameraPTZHandler
    // *********************************************************************************************************************
    
    @Override
    public void movePTZCamera(DevCamera cam, int direction) {
        // Directions are 1 left, 2 right, 3 up and 4 down.
        if (cam.isPTZCapable()) {
            String url = "", action = "";
            switch (direction) {
                case 1:
                    action = "moveLeft";
                    break;
                case 2:
                    action = "moveRight";
                    break;
                case 3:
                    action = "moveUp";
                    break;
                case 4:
                    action = "moveDown";
                    break;
            }
            
            // Camera 7 moved in direction 3 gives devices/7/action/moveUp, sent with no body.
            url = "devices/" + cam.getRawId() + "/action/" + action;
            sendStatusToBox(url, null);
        } else {
            IHUtils.logErrorMessage(TAG, "Camera " + cam.getRawId() + " does not allow PTZ");
        }
    }
    
    @Override
    public void movePTZPreset(DevCamera cam, int preset) {
        // No PTZ presets for HC2
    }
    
    // *********************************************************************************************************************
    // Interface IArmedHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setArmed(ASecuritySensor dev, boolean value) {
        String url = "devices/" + dev.getRawId() + "/action/setArmed";
        // The value is sent as a JSON boolean, e.g. {"args":[true]}.
        String content = "{\"args\":[" + String.valueOf(value) + "]}";
        
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IArmedWithPinHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setArmed(ASecuritySensor dev, boolean value, String pin) {
        String url = "devices/" + dev.getRawId() + "/action/setArmed";
        // The PIN follows the boolean as a quoted string, placed between the quotes exactly as
        // given.
        String content = "{\"args\":[" + String.valueOf(value) + ",\"" + pin + "\"]}";
        
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IRGBLightHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setColorValue(DevRGBLight dev, int value) {
        String url = "devices/" + dev.getRawId() + "/action/setColor";
        // The components are sent as red, green, blue, alpha: 0x80FF0000 becomes
        // {"args":[255,0,0,128]}, the order updateDevice reads back.
        int alpha = Color.alpha(value);
        int red = Color.red(value);
        int green = Color.green(value);
        int blue = Color.blue(value);
        
        String content = "{\"args\":[" + red + "," + green + "," + blue + "," + alpha + "]}";
        
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IDimmerHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setDimmerValue(IDimmableDevice dev, int value) {
        IHDevice realDev = (IHDevice) dev;
        String url = "devices/" + realDev.getRawId() + "/action/setValue";
        
        // Dimmable colour controllers take their level through setBrightness; every other dimmable
        // device takes it through setValue.
        if (realDev instanceof DevRGBLightDim) {
            url = "devices/" + realDev.getRawId() + "/action/setBrightness";
        }
        String content = "{\"args\":[" + value + "]}";
        
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IMultiSwitchHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch dev, CustomAction status) {
        String url;
        String orignalUrl = "devices/" + dev.getRawId() + "/action/pressButton";
        // The "ID" prefix is removed from the action ID, e.g. "ID128" is sent as {"args":[128]}.
        String originalContent = "{\"args\":[" + status.getId().replace("ID", "") + "]}";
        
        // The type stored in getDevices picks setMode or setFanMode. Other multi-switches use
        // pressButton, whose reply sendStatusToBoxSync does not check.
        if (dev.getParam("type") != null && dev.getParam("type").equals("com.fibaro.operatingMode")) {
            url = "devices/" + dev.getRawId() + "/action/setMode";
        } else if (dev.getParam("type") != null && dev.getParam("type").equals("com.fibaro.fanMode")) {
            url = "devices/" + dev.getRawId() + "/action/setFanMode";
        } else {
            // Default
            url = orignalUrl;
        }
        
        String content = originalContent;
        
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IShutterPositionHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setShutterPosition(DevShutter dev, Integer value) {
        String url = "devices/" + dev.getRawId() + "/action/";
        String content = null;
        
        // 0 sends close and 100 sends open, both without a body. Any other value, e.g. 35, sends
        // setValue with {"args":[35]}.
        if (value == 0) {
            url += "close";
        } else if (value == 100) {
            url += "open";
        } else {
            url += "setValue";
            content = "{\"args\":[" + value + "]}";
        }
        
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IShutterStopHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean stopShutter(DevShutter dev) {
        String url = "devices/" + dev.getRawId() + "/action/stop";
        
        return sendStatusToBox(url, null);
    }
    
    // *********************************************************************************************************************
    // Interface ISwitchHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setSwitchStatus(DevSwitch dev, boolean status) {
        String url = "devices/" + dev.getRawId() + "/action/";
        
        // On and off are separate actions, both sent without a body.
        if (status) {
            url += "turnOn";
        } else {
            url += "turnOff";
        }
        
        return sendStatusToBox(url, null);
    }
    
    // *********************************************************************************************************************
    // Interface IThermostatFanHandler
    // *********************************************************************************************************************

    @Override
    public boolean setThermostatFanMode(DevThermostat dt, CustomAction action) {
        String url = "devices/" + dt.getRawId() + "/action/setFanMode";
        // "ID3" is sent as {"args":[3]}, the same stripping setMultiSwitchStatus uses.
        String content = "{\"args\":[" + action.getId().replace("ID", "") + "]}";
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IThermostatHandler
    // *********************************************************************************************************************

    @Override
    public boolean setThermostatSetPoint(DevThermostat dt, int type, Double setPoint) {
        String url = "devices/" + dt.getRawId() + "/action/setTargetLevel"; 
        // The Double is written through its toString, e.g. 21.5 gives 21.5 and 20 gives 20.0.
        String content = "{\"args\":[" + setPoint + "]}";
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Interface IThermostatModeHandler
    // *********************************************************************************************************************

    @Override
    public boolean setThermostatMode(DevThermostat dt, CustomAction mode) {
        String url = "devices/" + dt.getRawId() + "/action/setMode";
        String content = "{\"args\":[" + mode.getId().replace("ID", "") + "]}";
        return sendStatusToBox(url, content);
    }

    // *********************************************************************************************************************
    // Interface IVirtualHandler
    // *********************************************************************************************************************
    
    @Override
    public boolean setVirtualSliderValue(DevVirtual dev, DevVirtual.VirtualElement elem, Integer value) {
        String url = "devices/" + dev.getRawId() + "/action/setSlider";
        // The element ID goes as a quoted string, followed by the integer value.
        String content = "{\"args\":[\"" + elem.getId() + "\"," + value + "]}";
        return sendStatusToBox(url, content);
    }
    
    // *********************************************************************************************************************
    // Preferences
    // *********************************************************************************************************************
    
    @Override
    public void savePrefs() {
        // The definitions are stored only when both the parsed object and its JSON text exist, so
        // a cleared cache is not written back.
        super.savePrefs();
        
        if (definitions != null && strDefinitions != null) {
            // Put json string in preference (always keep the original prefs uptodate)
            SharedPreferences mPrefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = mPrefs.edit();
            
            ed.putString("hc2_definitions", strDefinitions);
            
            ed.commit();
        }
    }
    
    // *********************************************************************************************************************
    // Refresh
    // *********************************************************************************************************************
    
    @Override
    public void startRefresh() {
        // The first poll runs 500 ms after starting. mRefreshing prevents a second start from
        // scheduling a duplicate runnable.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }
    
    /**
     * The refreshThread field remembers the running task, so a run that fires while a poll is
     * still in progress returns without starting another.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;
        
        @Override
        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }
            
            // When the superclass's focus count forbids refreshing, polling stops entirely until
            // startRefresh is called again.
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }
            
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... args) {
                    // A failed poll only sets the result to false, and onPostExecute ignores that
                    // result, so the next poll is still scheduled.
                    boolean res = true;
                    try {
                        refreshDevicesStatus();
                    } catch (Exception e) {
                        res = false;
                    }
                    return res;
                }
                
                @Override
                protected void onPostExecute(Boolean result) {
                    // update done
                    mIHm.notifyEndAction();
                    
                    // The next run is scheduled only while refreshing is still on and the rate is
                    // at least 500 ms.
                    if (mRefreshing && refreshRate >= 500) {
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }
                    
                    // Cleared last, so the next scheduled run is not taken for a poll still in
                    // progress.
                    refreshThread = null;
                }
                
                @Override
                protected void onPreExecute() {
                    // notifyStartAction here is paired with notifyEndAction in onPostExecute.
                    mIHm.notifyStartAction();
                }
            };
            
            refreshThread.launch();
        }
    };
    
    @Override
    public void stopRefresh() {
        // Only a pending run is removed. A poll already running still finishes, but does not
        // schedule another because mRefreshing is now false.
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }
    
    /**
     * Reads the capitalised keys "Temperature", "Humidity" and "Wind" and writes each one to the
     * derived device found from weatherDevice plus "T", "H" or "W". It is fed both by the
     * definition properties in getDevices and by polled changes. Missing keys or devices are
     * skipped, and a NumberFormatException abandons the remaining values.
     */
    public void updateWeatherDevice(HC2Status props) {
        try {
            String temperature = props.getValue("Temperature");
            String humidity = props.getValue("Humidity");
            String wind = props.getValue("Wind");
            
            DevTemperature meTemp;
            DevHygrometry meHygro;
            DevWind meWind;
            
            // With weatherDevice 12, the temperature goes to the device with ID mPrefix + "D_12T".
            if (temperature != null) {
                meTemp = (DevTemperature) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + weatherDevice + "T");
                if (meTemp != null) {
                    meTemp.setValue(Double.valueOf(temperature));
                }
            }
            
            if (humidity != null) {
                meHygro = (DevHygrometry) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + weatherDevice + "H");
                if (meHygro != null) {
                    meHygro.setValue(Double.valueOf(humidity));
                }
            }
            
            if (wind != null) {
                meWind = (DevWind) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + weatherDevice + "W");
                if (meWind != null) {
                    meWind.setValue(Double.valueOf(wind));
                }
            }
        } catch (NumberFormatException e) {
            IHUtils.logWarnWithError(TAG, "Could not parse values for weather device", e);
        }
    }
}
