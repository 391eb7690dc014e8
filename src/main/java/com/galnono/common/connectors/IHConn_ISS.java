/*
 * Connects the app to a home-automation server over HTTP and turns its JSON replies into groups,
 * devices, live state and sent commands. Settings are read from shared preferences when the
 * connector is built. Room and device definitions are then taken from a cached JSON string or
 * fetched from the "rooms" and "devices" endpoints, and they are kept in the shared definitions
 * fields. getGroups must run before getDevices, because devices are placed by looking up the
 * groups it creates. Once startRefresh is called, a Handler-posted runnable keeps polling
 * "devices" in the background. Commands become GET requests of the form
 * "devices/<id>/action/<action>[/<arg>]".
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ISSConfWizardActivity;
import com.galnono.common.conf.ISSPrefsFragment;
import com.galnono.common.connectors.interfaces.IAckableAlertHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterPulseHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatEnergyHandler;
import com.galnono.common.connectors.interfaces.IThermostatFanHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.iss.ActionFeedback;
import com.galnono.common.connectors.iss.Definitions;
import com.galnono.common.connectors.iss.Device;
import com.galnono.common.connectors.iss.DeviceParam;
import com.galnono.common.connectors.iss.Devices;
import com.galnono.common.connectors.iss.Histo;
import com.galnono.common.connectors.iss.PlaylistChoices;
import com.galnono.common.connectors.iss.PlaylistItem;
import com.galnono.common.connectors.iss.Point;
import com.galnono.common.connectors.iss.Room;
import com.galnono.common.connectors.iss.Rooms;
import com.galnono.common.connectors.iss.SystemInfo;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Manages GalnoNo Standard System server implementation.
 */
public class IHConn_ISS extends IHConnector implements IAckableAlertHandler, IArmedHandler, ICameraHandler, IDimmerHandler, IGraphableHandler, ILockHandler, IMultiSwitchHandler, IPlayerHandler, IPulseHandler, IRGBLightHandler, ISceneHandler, IShutterPositionHandler, IShutterPulseHandler, IShutterStopHandler, ISwitchHandler, IThermostatEnergyHandler, IThermostatFanHandler, IThermostatHandler, IThermostatModeHandler {
    // Connector description data
    public static final String CONN_NAME = "GalnoNo Standard System";
    public static final String CONN_SHORTNAME = "ISS";
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_iss_description;
    public static final Class<?> CONN_WIZARD = ISSConfWizardActivity.class;
    /**
     * Read by getIconBitmap, which decodes this resource into the connector icon.
     */
    public static int CONN_ICON = ResourceIds.DrawableRes.system_iss;
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_iss;

    // Log tag
    private static final String TAG = "IH_Conn_ISS";

    // Server configuration data
    private String issLocalHost; // Local ISS server address
    /**
     * Used in place of the local host when the connector is in remote mode or a caller asks for
     * it. An empty value means every request goes to the local host.
     */
    private String issRemoteHost; // Remote ISS server address
    /**
     * Credentials are sent as preemptive basic auth only when both login and password are
     * non-empty; otherwise requests go out without credentials.
     */
    private String issLogin; // ISS server credentials
    private String issPass;
    /**
     * Becomes part of mPrefix, so every group and device unique ID built by this connector carries
     * the server ID.
     */
    private String issId; // ISS server ID
    private boolean issShowNoroom; // If true, devices without a room are put in the default group
    /**
     * Timeout in milliseconds, handed to each new IHHttpClient. No preference in the shown code
     * changes it.
     */
    private int issSocketTimeout = 30000; // ISS server socket default timeout

    /**
     * When auto-fallback option is enabled and local connection fails, use remote.
     */
    protected boolean issAutoFallback;

    // Retrieved server definitions
    private Definitions definitions = null;
    /**
     * JSON text of the current definitions. It is loaded from or saved to the "iss_definitions"
     * preference, and after a successful fetch it is replaced with the fetched jsonContent.
     */
    private String strDefinitions = null;
    /**
     * Polling delay in milliseconds as used by postDelayed. A value below 500 stops the polling
     * loop after one pass.
     */
    private int refreshRate; // Refresh rate preference value
    /**
     * Created lazily in startRefresh and bound to the looper of the thread that first calls it.
     */
    private Handler mRefreshHandler = null;
    /**
     * Serializes server fetches in getDefinitionsImpl so that two fetches never interleave their
     * writes to the definitions field.
     */
    private Object configLock;
    /**
     * Cleared after a successful server fetch. While it is set, getDefinitions skips the
     * preference cache and getDevices refetches.
     */
    private boolean mForceFullDataReload = false; // If true, reload groups and devices even if reload param sets to false

    /**
     * Main constructor: loads every server setting from this connector's preferences before any
     * request can be built.
     */
    public IHConn_ISS(IHMain ihm, String cid) {
        super(ihm, cid);
        // Preferences
        prefFragmentClass = ISSPrefsFragment.class;
        // The constructURL and sendRequestToISSRaw methods depend on the host, credential and
        // prefix fields set below.
        SharedPreferences prefs = getSharedPreferences();

        // Getting settings
        issLocalHost = prefs.getString("iss_localhost", "");
        issRemoteHost = prefs.getString("iss_remotehost", "");
        issLogin = prefs.getString("iss_login", "");
        issPass = prefs.getString("iss_password", "");
        issId = prefs.getString("iss_id", "");
        // Roomless devices are shown by default, and the local-to-remote auto-fallback is on by
        // default.
        issShowNoroom = prefs.getBoolean("iss_shownoroom", true);
        issAutoFallback = prefs.getBoolean("pref_autofallback", true);
        setCommonParameters(prefs); // Retrieves other common parameters

        configLock = new Object();
        // With issId "7", devices get IDs such as "ISS_7_D_12", groups "ISS_7_G_<room>" and scenes
        // "ISS_7_S_<id>".
        mPrefix = "ISS_" + issId + "_";
        // The "5 seconds" default is what readRefreshPref receives when the preference is missing.
        refreshRate = readRefreshPref(prefs, "iss_refresh", "5 seconds");
    }

    /**
     * Skips preference loading, so hosts, credentials, configLock and refreshRate keep their field
     * defaults. testConnection works from its own arguments instead of those fields.
     */
    public IHConn_ISS(IHMain ihm) {
        super(ihm, null);
    }

    /**
     * Construct URL from remote or local server (depending on configuration and parameters).
     *
     * @param localURL      Local server base URL
     * @param remoteURL     Remote server base URL
     * @param functionStr   Function to call
     * @param tryRemoteLast Use the remote server when it is set
     * @return Full request URL
     */
    private String constructURL(String localURL, String remoteURL, String functionStr, boolean tryRemoteLast) {
        // The remote base is chosen only if the connector is in remote mode or the caller asks for
        // it, and only if the remote URL is non-null and non-empty. Otherwise the local base is
        // used, even when it is empty.
        String baseURL = (isRemoteImpl() || tryRemoteLast) && remoteURL!= null && !remoteURL.equals("") ? remoteURL : localURL;
        // Adds a slash only when one is missing, so a base of "host" or "host/" with function
        // "rooms" both give "host/rooms".
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        return baseURL + functionStr;
    }

    /**
     * Construct URL using the configured local and remote servers
     *
     * @param functionStr   Function to call
     * @param tryRemoteLast Use the remote server when it is set
     * @return Full request URL
     */
    private String constructURL(String functionStr, boolean tryRemoteLast) {
        // Uses the hosts from preferences; testConnection calls the four-argument form with the
        // hosts it is given.
        return constructURL(issLocalHost, issRemoteHost, functionStr, tryRemoteLast);
    }

    /**
     * Sends a request to the ISS in async mode to execute an action. Call made in main thread and executed in background thread.
     *
     * @param devId   Device ID
     * @param action  Action identifier
     * @param argList String of arguments
     * @return Always true
     */
    private boolean executeISSAction(String devId, String action, String argList) {
        // Fire-and-forget variant: the outcome of the request is not reported to anyone.
        return executeISSAction(devId, action, argList, null);
    }

    /**
     * Sends a request to the ISS in async mode to execute an action with feedback. Call made in main thread and executed in background thread.
     *
     * @param devId   Device ID
     * @param action  Action identifier
     * @param argList String of arguments
     * @return Always true; the execution status is given to the callback
     */
    private boolean executeISSAction(String devId, String action, String argList, IDeviceActionFeedback callback) {
        // The task receives its arguments through launch as Object varargs, in the order devId,
        // action, argList, callback. The indices read in doInBackground must match that order.
        new IHAsyncTask<Object, Void, Boolean>() {
            // Set on the background thread and read in onPostExecute, which lets the task pass the
            // callback from launch to its completion handler.
            public IDeviceActionFeedback callback;

            @Override
            protected Boolean doInBackground(Object... arg0) {
                String devId = (String) arg0[0];
                String action = (String) arg0[1];
                String argList = (String) arg0[2];
                // A null callback casts without error; onPostExecute then skips the notification.
                callback = (IDeviceActionFeedback) arg0[3];

                // Runs the blocking HTTP call off the calling thread. Its boolean becomes the
                // value given to onPostExecute.
                return executeISSActionSync(devId, action, argList);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    // Reports only success or failure. No message is passed, because
                    // executeISSActionSync returns nothing else.
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch(devId, action, argList, callback);

        // Returns before the request has run, so this value says nothing about success. The real
        // outcome reaches only the callback.
        return true;
    }

    /**
     * Execute a request to the ISS and gives back feedback. Synchronous call.
     *
     * @param devId   Device ID
     * @param action  Action identifier
     * @param argList String of arguments
     * @return Execution status
     */
    private boolean executeISSActionSync(String devId, String action, String argList) {
        // Parses the ActionFeedback reply to the action request.
        ObjectMapper mapper = IHUtils.createMapper();
        Boolean res = false;
        try {
            // Each path segment is URL-encoded so that a slash or space in an ID stays inside its
            // segment. For example, device "12", action "setLevel" and argument "50" give
            // "devices/12/action/setLevel/50".
            String urlStr = "devices/" + URLEncoder.encode(devId, "UTF-8") + "/action/" + URLEncoder.encode(action, "UTF-8");
            // Actions without an argument, such as "pulse" or "launchScene", end right after the
            // action segment.
            if (argList != null) {
                urlStr += "/" + URLEncoder.encode(argList, "UTF-8");
            }
            IHUtils.logDebug(TAG, "Action " + urlStr);
            // Passing false sends the action to the remote host only when the connector is in
            // remote mode, and lets the local auto-fallback apply.
            String jsonStr = sendRequestToISS(urlStr, false);

            // A null body from a failed request makes readValue throw, and the catch below turns
            // that into a false result.
            ActionFeedback af = mapper.readValue(jsonStr, ActionFeedback.class);
            // The result is true only when the reply parses and its success flag is set. An HTTP
            // 200 alone is not enough.
            if (af !=  null && af.success) {
                res = true;
            }
        } catch (Exception e) {
            // Any encoding, network or parsing error is reported as a plain false, with nothing
            // logged here.
            res = false;
        }

        return res;
    }

    /**
     * Retrieve server definitions. Synchronous call.
     *
     * @param reload True if reload must be forced. If it is false, cached definitions are read from preferences first.
     * @return True if definitions were fetched from the server
     */
    private boolean getDefinitions(boolean reload) {
        // Becomes true only when this call fetched fresh definitions from the server. The callers
        // in this class ignore the return value.
        boolean refreshHack = false;
        // Unknown JSON properties are ignored, so extra fields sent by the server do not make
        // parsing fail.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Cleared first, so any failure below leaves the connector with no definitions instead of
        // stale ones.
        definitions = null;

        // Try to get definitions from cache
        if (!reload && !mForceFullDataReload) {
            SharedPreferences prefs = getSharedPreferences();
            // An empty string, the default, means nothing has been cached yet.
            strDefinitions = prefs.getString("iss_definitions", "");

            if (!strDefinitions.equals("")) {
                IHUtils.logInfo(TAG, "Getting Definitions from prefs...");
                try {
                    // A parse failure is only logged; definitions stays null, so the server fetch
                    // below runs instead.
                    definitions = mapper.readValue(strDefinitions, Definitions.class);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting Definitions from preference", e);
                }
            }
        }

        // Get definitions from remote system if not available or required
        if (definitions == null) {
            // Reached on a forced reload, a cache miss or a cache parse failure.
            definitions = getDefinitionsImpl(reload);
            // A fetch counts as successful only if rooms, devices and jsonContent are all present.
            // For example, rooms fetched with devices failing is rejected as a whole.
            if (definitions != null && definitions.rooms != null && definitions.devices != null && definitions.jsonContent != null) {
                // Updates only the in-memory copy; savePrefs is what writes it to preferences.
                strDefinitions = definitions.jsonContent;
                mForceFullDataReload = false;
                refreshHack = true;
            } else {
                // Drops a partial result so that getGroups and getDevices see null and react to
                // the failure.
                definitions = null;
            }
        }

        return refreshHack;
    }

    /**
     * Retrieves definitions from server. Synchronous call.
     *
     * @param reload Reload flag (not used)
     * @return Definitions structure
     */
    private Definitions getDefinitionsImpl(boolean reload) {
        // Always returns a non-null object. On failure its rooms, devices or jsonContent stay
        // null, and getDefinitions checks for that.
        Definitions d = new Definitions();
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String containedStr;

        IHUtils.logInfo(TAG, "Getting ISS definitions...");

        // Holding configLock keeps concurrent fetches from overlapping.
        synchronized (configLock) {
            // Clears the shared field while the fetch runs; getDefinitions assigns the return
            // value to it afterwards.
            definitions = null;

            try {

                // Getting rooms
                containedStr = sendRequestToISS("rooms", false);
                // A null body means the request failed. Rooms then stay null, but the devices
                // request is still attempted.
                if (containedStr != null) {
                    Rooms parsedObj = mapper.readValue(containedStr, Rooms.class);
                    if (parsedObj != null) {
                        d.rooms = parsedObj.rooms;
                    }
                } else {
                    // Logged at debug level only; the caller notices the failure through the null
                    // rooms.
                    IHUtils.logDebug(TAG, mIHm.getContext().getString(ResourceIds.StringIds.error_iss_data));
                }

                // Getting devices
                containedStr = sendRequestToISS("devices", false);
                // Same handling as for rooms: a failed request leaves devices null.
                if (containedStr != null) {
                    Devices parsedObj = mapper.readValue(containedStr, Devices.class);
                    if (parsedObj != null) {
                        d.devices = parsedObj.devices;
                    }
                } else {
                    IHUtils.logDebug(TAG, mIHm.getContext().getString(ResourceIds.StringIds.error_iss_data));
                }

                // jsonContent is still null when this serialization runs, so the text holds the
                // rooms and devices as fetched. It is what gets cached and parsed back on a later
                // start.
                d.jsonContent = mapper.writeValueAsString(d);

            } catch (Exception e) {
                // An exception before the serialization leaves jsonContent null, which makes
                // getDefinitions reject the whole result.
                IHUtils.logError(TAG, "Error getting definitions from ISS", e);
            }
        }
        return d;
    }

    /**
     * Send Http GET request to ISS
     *
     * @param partialURL Request path relative to the server base URL
     * @param usePrimary Use the remote server when it is set
     * @return Response body, or null on failure
     */
    private String sendRequestToISS(String partialURL, boolean usePrimary) {
        // usePrimary is passed as tryRemoteLast, so true forces the remote host whenever one is
        // configured.
        String req_url = constructURL(partialURL, usePrimary);
        IHUtils.logDebug(TAG, "Sending req to iss " + req_url);

        // A malformed URL makes HttpGet throw; give up in that case
        HttpGet request = null;
        // HttpGet throws on a malformed URL, for example when the configured host is empty or has
        // invalid characters. That case returns null without trying the fallback.
        try {
            request = new HttpGet(req_url);
        } catch (Exception exception) {
            return null;
        }

        // Uses the credentials from preferences; testConnection passes its own to the raw method
        // instead.
        String containedStr = sendRequestToISSRaw(issLogin, issPass, request);

        // Retries only when all of these hold: the request failed, the remote host was not forced,
        // the connector is not in remote mode, local tries remain, the connection mode is 0 and
        // auto-fallback is enabled.
        if (containedStr == null && !usePrimary && !isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0 && issAutoFallback) {
            // Lets the base class record the failed local attempt before retrying.
            failedLocal();
            IHUtils.logErrorMessage(TAG, "Failed local iss command. Retrying " + mLocalTry + " times before going to remote mode");
            // Recursive retry with the same arguments. It stops once a request succeeds or once
            // one of the conditions above no longer holds.
            containedStr = sendRequestToISS(partialURL, usePrimary);
        }
        return containedStr;
    }

    /**
     * Send raw Http GET request
     *
     * @param login    Server login
     * @param password Server password
     * @param request  Request to execute
     * @return Response body, or null on failure
     */
    private String sendRequestToISSRaw(String login, String password, HttpRequestBase request) {
        // Stays null unless an HTTP 200 body is read, so callers treat null as "request failed".
        String contained_str = null;

        // A new client is built for each request and closed in the finally block, so no connection
        // state carries over between calls.
        IHHttpClient httpClient = new IHHttpClient(issSocketTimeout, false, false, mIHm.getContext(), mPrefix);
        // Empty or null login or password sends the request without authentication.
        if (login != null && password != null && !login.equals("") && !password.equals("")) {
            httpClient.setCredentials(login, password);
            // Preemptive mode sends the basic auth header with the first request instead of
            // waiting for a 401 challenge.
            httpClient.setPreemtiveBasicAuth(true);
        }

        try {
            // Executing request and producing a string result
            HttpResponse response = httpClient.execute(request);
            // Only status 200 counts as success. Any other code, including other 2xx codes, is
            // logged and returns null.
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body is decoded as UTF-8 when the response does not declare its own charset.
                contained_str = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                IHUtils.logErrorMessage(TAG, "Error executing request " + request.getURI().toString() + " + response code " + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            // Network and timeout errors are logged and swallowed, and null is returned.
            IHUtils.logError(TAG, "Error executing request", e);
        } finally {
            try {
                // Closing is guarded separately so that a close error cannot replace the body that
                // was already read.
                httpClient.close();
            } catch (Exception e) {
                IHUtils.logError(TAG, "issue while closing resources", e);
            }
        }
        return contained_str;
    }

    /**
     * Setup device unit and graphic capabilities based on ISS device parameter data.
     * <p/>
     * Should always be called before adding device to main device list.
     *
     * @param param           ISS device parameter
     * @param d               Device to set up
     * @param energyDimension Graph dimension of the value
     */
    private void setUnitAndGraphIfAvailable(DeviceParam param, IHDevice d, int energyDimension) {
        // Sensors get a unit and possibly a graph dimension, and switches get only an energy unit.
        // Devices that are neither ADevSensor nor DevSwitch are left unchanged, as is everything
        // when param is null.
        if (param != null && d instanceof ADevSensor) {
            // A missing unit keeps whatever unit the device already had.
            if (param.unit != null) {
                ((ADevSensor) d).updateUnitFromBox(energyDimension, param.unit);
            }
            // The dimension type added here is what getGraphableValues later receives, and it
            // turns that type back into a server series name.
            if (param.graphable) {
                ((ADevSensor) d).addGraphDimension(new GraphDimension((ADevSensor) d, GraphDimension.GENERIC_GRAPH, energyDimension));
            }
        } else if (param != null && d instanceof DevSwitch) {
            // Switches record only the energy unit; no graph dimension is added for them.
            if (param.unit != null) {
                ((DevSwitch) d).setEnergyUnit(param.unit);
            }
        }
    }

    /**
     * Update device states according to new ISS values.
     *
     * @param d Device to update.
     * @param iss New device data.
     */
    private void updateDevice(IHDevice d, Device iss) {
        // A single try covers all branches. A missing parameter or a number that will not parse
        // stops the rest of this device's update, including the defaultIcon step, and is logged.
        try {
            // The first matching instanceof branch wins, so a device that matches several types is
            // updated only by the earliest one.
            if (d instanceof DevCO2) {
                ((DevCO2) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevRGBLight) {
                ((DevRGBLight) d).setStatus(iss.getParamValueByKey("status").equalsIgnoreCase("1"));
                ((DevRGBLight) d).setColorARGBValue(Color.parseColor("#" + iss.getParamValueByKey("color")));
                // The dim level is read only for the dimmable subclass, which getDevices creates
                // when the server marks the light "dimmable".
                if (d instanceof DevRGBLightDim) {
                    ((DevRGBLightDim) d).setDimValue(Integer.valueOf(iss.getParamValueByKey("level")));
                }

                // Energy is optional and has its own try, so a bad energy value does not stop the
                // status and color already applied.
                if (iss.getParamByKey("energy") != null) {
                    try {
                        ((DevRGBLight) d).setCurPower(Double.parseDouble(iss.getParamValueByKey("energy")));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not update energy on device " + d.getRawId(), e);
                    }
                }
            } else if (d instanceof DevDimmer) {
                ((DevDimmer) d).setStatus(iss.getParamValueByKey("status").equalsIgnoreCase("1"));
                ((DevDimmer) d).setDimValue(Integer.valueOf(iss.getParamValueByKey("level")));
                // Logs the raw level string exactly as received from the server.
                IHUtils.logDebug(TAG, "Device " + iss.id + " set dim value " + iss.getParamValueByKey("level"));

                // Same optional-energy handling as for RGB lights.
                if (iss.getParamByKey("energy") != null) {
                    try {
                        ((DevDimmer) d).setCurPower(Double.parseDouble(iss.getParamValueByKey("energy")));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not update energy on device " + d.getRawId(), e);
                    }
                }
            } else if (d instanceof DevShutter) {
                ((DevShutter) d).setPosition(Integer.valueOf(iss.getParamValueByKey("level")));
            } else if (d instanceof ASecuritySensor) {
                ((ASecuritySensor) d).setArmed(iss.getParamValueByKey("armed").equalsIgnoreCase("1"));
                ((ASecuritySensor) d).setTripped(iss.getParamValueByKey("tripped").equalsIgnoreCase("1"));
                // The last trip time is optional and is parsed as a long integer.
                if (iss.getParamByKey("lasttrip") != null) {
                    ((ASecuritySensor) d).setLastTrip(Long.valueOf(iss.getParamValueByKey("lasttrip")));
                }
            } else if (d instanceof DevElectricity) {
                ((DevElectricity) d).setCurPower(Double.valueOf(iss.getParamValueByKey("watts")));
                ((DevElectricity) d).setConsoTotal(Double.valueOf(iss.getParamValueByKey("consototal")));
            } else if (d instanceof DevGenericSensor) {
                ((DevGenericSensor) d).setValue(iss.getParamValueByKey("value"));
            } else if (d instanceof DevHygrometry) {
                ((DevHygrometry) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevTempHygro) {
                // Temperature and humidity are each optional, so a device that reports only one of
                // them still updates that one.
                DeviceParam tempParam = iss.getParamByKey("temp");
                DeviceParam hygroParam = iss.getParamByKey("hygro");
                if (tempParam != null) {
                    ((DevTempHygro) d).setTempValue(Double.valueOf(tempParam.value));
                }
                if (hygroParam != null) {
                    ((DevTempHygro) d).setHygroValue(Double.valueOf(hygroParam.value));
                }
            } else if (d instanceof DevLock) {
                ((DevLock) d).setStatus(iss.getParamValueByKey("status").equalsIgnoreCase("1"));
            } else if (d instanceof DevLuminosity) {
                ((DevLuminosity) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevMultiSwitch) {
                ((DevMultiSwitch) d).setStatus(iss.getParamValueByKey("value"));
            } else if (d instanceof DevNoise) {
                ((DevNoise) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevPressure) {
                ((DevPressure) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevRain) {
                ((DevRain) d).setInstantRain(Double.valueOf(iss.getParamValueByKey("value")));
                ((DevRain) d).setAccuRain(Double.valueOf(iss.getParamValueByKey("accumulation")));
            } else if (d instanceof DevSwitch) {
                ((DevSwitch) d).setStatus(iss.getParamValueByKey("status").equalsIgnoreCase("1"));
                if (iss.getParamByKey("energy") != null) {
                    try {
                        ((DevSwitch) d).setCurPower(Double.parseDouble(iss.getParamValueByKey("energy")));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not update energy on device " + d.getRawId(), e);
                    }
                }
            } else if (d instanceof DevTemperature) {
                ((DevTemperature) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevUV) {
                ((DevUV) d).setValue(Double.valueOf(iss.getParamValueByKey("value")));
            } else if (d instanceof DevWind) {
                ((DevWind) d).setValue(Double.valueOf(iss.getParamValueByKey("speed")));
                ((DevWind) d).setDirection(Double.valueOf(iss.getParamValueByKey("direction")));
            } else if (d instanceof DevThermostat) {
                ((DevThermostat) d).setCurTemp(Double.valueOf(iss.getParamValueByKey("curtemp")));
                ((DevThermostat) d).setSetPoint(0, Double.valueOf(iss.getParamValueByKey("cursetpoint")), false);
                // An empty "cursetpoint1" means a single-setpoint thermostat. getDevices uses the
                // same test to set dual-setpoint capability.
                if (!iss.getParamValueByKey("cursetpoint1").equals("")) {
                    ((DevThermostat) d).setSetPoint(1, Double.valueOf(iss.getParamValueByKey("cursetpoint1")), false);
                }
                ((DevThermostat) d).setMode(iss.getParamValueByKey("curmode"));

                // Energy and fan modes are applied only when the server sends a non-empty value,
                // so an absent mode does not clear the current one.
                if (!iss.getParamValueByKey("curenergymode").equals("")) {
                    ((DevThermostat) d).setEnergy(iss.getParamValueByKey("curenergymode"));
                }

                if (!iss.getParamValueByKey("curfanmode").equals("")) {
                    ((DevThermostat) d).setFan(iss.getParamValueByKey("curfanmode"));
                }

                // Update current setpoint index
                if (!iss.getParamValueByKey("cursetpointindex").equals("")) {
                    ((DevThermostat) d).setCurSetPointIndex(Integer.parseInt(iss.getParamValueByKey("cursetpointindex")));
                }
            } else if (d instanceof DevPlayer) {
                // Update progress bar position and duration
                if (!iss.getParamValueByKey("duration").equals("") && !iss.getParamValueByKey("position").equals("")) {
                    ((DevPlayer) d).setPlayerProgressValue(Double.valueOf(iss.getParamValueByKey("position")), Double.valueOf(iss.getParamValueByKey("duration")));
                }

                // Update volume slider position
                if (!iss.getParamValueByKey("volume").equals("")) {
                    ((DevPlayer) d).setPlayerVolumeValue(Double.valueOf(iss.getParamValueByKey("volume")));
                }

                // Update play / pause indicator
                ((DevPlayer) d).setStatusPlayer(iss.getParamValueByKey("playing").equals("1"));

                // Update mute / unmute indicator
                ((DevPlayer) d).setMuted(iss.getParamValueByKey("mute").equals("1"));

                // Update item metadata
                HashMap<String, Object> item = new HashMap<>();
                // Every refresh builds a new metadata map holding the raw server strings.
                item.put("title", iss.getParamValueByKey("title"));
                item.put("artist", iss.getParamValueByKey("artist"));
                item.put("album", iss.getParamValueByKey("album"));
                item.put("thumbnail", iss.getParamValueByKey("thumbnail"));
                ((DevPlayer) d).setItem(item);
            }

            // Applied after the type-specific branch for every device type, so the server can
            // change a device's icon at run time.
            if (iss.getParamByKey("defaultIcon") != null) {
                d.setParam("defaultIcon", iss.getParamValueByKey("defaultIcon"));
            }
        } catch (Exception exception) {
            // The device keeps the values it already had, except for fields set before the failing
            // step.
            IHUtils.logError(TAG, "Unable to update device " + iss.id, exception);
        }
    }

    @Override
    public void clearCache() {
        // Clears the in-memory copies so that the next getDefinitions call cannot reuse them.
        definitions = null;
        strDefinitions = null;

        // Removing ISS specific preferences
        SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        editor.remove("iss_definitions");
        // commit writes synchronously, so the cached definitions are gone before this method
        // returns.
        editor.commit();
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera c) {
        // A camera counts as snapshot-capable exactly when a valid HttpGet can be built from its
        // stored URL.
        return getCameraSnapshotURL(c) != null;
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera c) {
        // Returning null means no extra headers are added to the snapshot request.
        return null; // No custom headers
    }

    @Override
    public HttpGet getCameraSnapshotURL(DevCamera c) {
        // Stays empty when the camera carries no server data, which makes the method return null.
        String urlString = "";
        Device customData;

        // getDevices stores the server Device record as custom data for cameras only.
        customData = (Device) c.getCustomData();
        if (customData != null) {
            // The URL is picked by the current mode with no fallback. getDevices, by contrast,
            // falls back from the local to the remote URL when it creates the camera.
            if (isRemoteImpl()) {
                urlString = customData.getParamValueByKey("remotejpegurl");
            } else {
                urlString = customData.getParamValueByKey("localjpegurl");
            }
        }

        HttpGet result = null;
        // An empty URL means no snapshot, and null is returned without building a request.
        if (urlString != null && !urlString.equals("")) {
            try {
                // HttpGet rejects a malformed URL. The error is logged, null is returned and the
                // capability check reports false.
                result = new HttpGet(urlString);
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Error in URL : " + urlString, e);
            }
        }
        return result;
    }

    @Override
    public boolean getCameraStreamCapability(DevCamera c) {
        // Streaming is available when the mode-specific MJPEG URL is non-empty.
        return !getCameraURL(c).equalsIgnoreCase("");
    }

    @Override
    public String getCameraURL(DevCamera c) {
        // The empty default is what getCameraStreamCapability reads as "no stream".
        String urlStr = "";
        Device customData = (Device) c.getCustomData();
        if (customData != null) {
            if (isRemoteImpl()) {
                urlStr = customData.getParamValueByKey("remotemjpegurl");
            } else {
                urlStr = customData.getParamValueByKey("localmjpegurl");
            }
        }

        return urlStr;
    }

    @Override
    public String getDescription() {
        // The description text comes from the string resource named in CONN_DESCRIPTION.
        return mIHm.getContext().getString(IHConn_ISS.CONN_DESCRIPTION);
    }

    @Override
    public void getDevices(boolean reload) throws ConnectorException {
        // Definitions are fetched only when none are loaded, a reload is requested or a full
        // reload is forced. Otherwise the already-loaded definitions are reused.
        if (definitions == null || reload || mForceFullDataReload) {
            getDefinitions(reload);
        }
        // Unlike getGroups, a failure here throws, so the caller can report that devices could not
        // be loaded.
        if (definitions == null || definitions.devices == null) {
            throw (new ConnectorException(this, "iss : Could not get devices infos."));
        }

        // Each server device is built from its "type" string. mIHm.addDevice then registers it
        // with the main device list.
        for (Device d : definitions.devices) {
            // Null entries in the server array are skipped.
            if (d == null) {
                continue;
            }

            IHDevice newDevice = null;
            IHGroup issGroup = null;

            // Looks up the group created by getGroups under "<prefix>G_<room>". If no group is
            // found, the device is skipped.
            if (d.room != null && !d.room.equals("")) {
                issGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_" + d.room);
            } else if (issShowNoroom) {
                issGroup = mIHm.getOrCreateDefaultGroup();
            }

            if (issGroup != null) {
                // A null type, or a type none of the branches recognize, leaves newDevice null,
                // and the device is not added.
                if (d.type != null) {
                    if (d.type.equalsIgnoreCase("DevCamera")) {
                        // Device unique IDs follow the pattern "<prefix>D_<server id>", which
                        // refreshDevicesStatus uses to find the devices again.
                        newDevice = new DevCamera(this, mPrefix + "D_" + d.id);
                        DevCamera camera = ((DevCamera) newDevice);

                        // Prefers the local URLs and falls back to the remote ones when the local
                        // ones are empty.
                        String jpegUrl = d.getParamValueByKey("localjpegurl");
                        if (jpegUrl.equals("")) {
                            jpegUrl = d.getParamValueByKey("remotejpegurl");
                        }

                        String streamUrl = d.getParamValueByKey("localmjpegurl");
                        if (streamUrl.equals("")) {
                            streamUrl = d.getParamValueByKey("remotemjpegurl");
                        }
                        camera.setSnapshotURL(jpegUrl);
                        camera.setURL(streamUrl);

                        // Keeps the raw server record so that the camera URL getters can choose
                        // local or remote URLs by mode later.
                        newDevice.setCustomData(d);
                    } else if (d.type.equalsIgnoreCase("DevCO2")) {
                        newDevice = new DevCO2(this, mPrefix + "D_" + d.id);
                        // The value parameter gives the CO2 unit and decides whether a CO2 graph
                        // is added.
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_CO2);
                    } else if (d.type.equalsIgnoreCase("DevDimmer")) {
                        // Dimmers are switched on and off through "status" and dimmed through
                        // "level", as updateDevice reads them separately.
                        newDevice = new DevDimmer(this, mPrefix + "D_" + d.id);
                        ((DevDimmer) newDevice).setLinkDimToStatus(false);
                        // Energy metering is optional for dimmers, RGB lights and switches;
                        // without an "energy" parameter no energy unit is set.
                        if (d.getParamByKey("energy") != null) setUnitAndGraphIfAvailable(d.getParamByKey("energy"), newDevice, Unit.DATA_TYPE_ELECTRICITY);
                    } else if (d.type.equalsIgnoreCase("DevRGBLight")) {
                        // A "dimmable" value of "1" chooses the dimmable subclass, which is the
                        // only one whose level updateDevice reads.
                        if (d.getParamValueByKey("dimmable").equalsIgnoreCase("1")) {
                            newDevice = new DevRGBLightDim(this, mPrefix + "D_" + d.id);
                            ((DevRGBLightDim) newDevice).setLinkDimToStatus(false);
                        } else {
                            newDevice = new DevRGBLight(this, mPrefix + "D_" + d.id);
                        }
                        // Only the value "1" turns on the white channel; any other value leaves
                        // the default.
                        if (d.getParamValueByKey("whitechannel").equalsIgnoreCase("1")) ((DevRGBLight) newDevice).setHasWhiteChannel(true);
                        if (d.getParamByKey("energy") != null) setUnitAndGraphIfAvailable(d.getParamByKey("energy"), newDevice, Unit.DATA_TYPE_ELECTRICITY);
                    } else if (d.type.equalsIgnoreCase("DevShutter")) {
                        // Stop and pulse support come from the server flags; these decide which
                        // shutter actions are offered.
                        newDevice = new DevShutter(this, mPrefix + "D_" + d.id);
                        ((DevShutter) newDevice).setStopCapable(d.getParamValueByKey("stopable").equalsIgnoreCase("1"));
                        ((DevShutter) newDevice).setPulseCapable(d.getParamValueByKey("pulseable").equalsIgnoreCase("1"));
                    } else if (d.type.equalsIgnoreCase("DevDoor")) {
                        // Door, flood, motion, smoke and CO2 alert sensors all read the same
                        // "armable" and "ackable" flags, where "1" means enabled.
                        newDevice = new DevDoor(this, mPrefix + "D_" + d.id);
                        ((DevDoor) newDevice).setArmable(d.getParamValueByKey("armable").equalsIgnoreCase("1"));
                        ((DevDoor) newDevice).setAckable(d.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                    } else if (d.type.equalsIgnoreCase("DevFlood")) {
                        newDevice = new DevFlood(this, mPrefix + "D_" + d.id);
                        ((DevFlood) newDevice).setArmable(d.getParamValueByKey("armable").equalsIgnoreCase("1"));
                        ((DevFlood) newDevice).setAckable(d.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                    } else if (d.type.equalsIgnoreCase("DevMotion")) {
                        newDevice = new DevMotion(this, mPrefix + "D_" + d.id);
                        ((DevMotion) newDevice).setArmable(d.getParamValueByKey("armable").equalsIgnoreCase("1"));
                        ((DevMotion) newDevice).setAckable(d.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                    } else if (d.type.equalsIgnoreCase("DevSmoke")) {
                        newDevice = new DevSmoke(this, mPrefix + "D_" + d.id);
                        ((DevSmoke) newDevice).setArmable(d.getParamValueByKey("armable").equalsIgnoreCase("1"));
                        ((DevSmoke) newDevice).setAckable(d.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                    } else if (d.type.equalsIgnoreCase("DevCO2Alert")) {
                        newDevice = new DevCO2Alert(this, mPrefix + "D_" + d.id);
                        ((DevCO2Alert) newDevice).setArmable(d.getParamValueByKey("armable").equalsIgnoreCase("1"));
                        ((DevCO2Alert) newDevice).setAckable(d.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                    } else if (d.type.equalsIgnoreCase("DevElectricity")) {
                        newDevice = new DevElectricity(this, mPrefix + "D_" + d.id);
                        // These dimensions must agree with getGraphableValues, which maps them to
                        // "Watts" and "ConsoTotal" when fetching history.
                        setUnitAndGraphIfAvailable(d.getParamByKey("Watts"), newDevice, Unit.DATA_TYPE_ELECTRICITY);
                        // Electricity devices can carry two graph dimensions, instantaneous power
                        // and accumulated consumption.
                        setUnitAndGraphIfAvailable(d.getParamByKey("ConsoTotal"), newDevice, Unit.DATA_TYPE_ELECTRICITYACC);
                    } else if (d.type.equalsIgnoreCase("DevGenericSensor")) {
                        newDevice = new DevGenericSensor(this, mPrefix + "D_" + d.id);
                        // The generic sensor uses DATA_TYPE_UNKNOWN, so getGraphableValues reads
                        // its history from the default "value" series.
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_UNKNOWN);
                    } else if (d.type.equalsIgnoreCase("DevHygrometry")) {
                        newDevice = new DevHygrometry(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_HYGROMETRY);
                    } else if (d.type.equalsIgnoreCase("DevTempHygro")) {
                        // Temperature and humidity each get their own unit and dimension.
                        // getGraphableValues maps these two dimensions to "temp" and "hygro" for
                        // this type.
                        newDevice = new DevTempHygro(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("temp"), newDevice, Unit.DATA_TYPE_TEMPERATURE);
                        setUnitAndGraphIfAvailable(d.getParamByKey("hygro"), newDevice, Unit.DATA_TYPE_HYGROMETRY);
                    } else if (d.type.equalsIgnoreCase("DevLock")) {
                        newDevice = new DevLock(this, mPrefix + "D_" + d.id);
                    } else if (d.type.equalsIgnoreCase("DevLuminosity")) {
                        newDevice = new DevLuminosity(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_LUMINOSITY);
                    } else if (d.type.equalsIgnoreCase("DevMultiSwitch")) {
                        newDevice = new DevMultiSwitch(this, mPrefix + "D_" + d.id);
                        // "choices" is a comma-separated list. Each entry becomes both the ID and
                        // the label of an action, for example "low,high" gives two actions.
                        DeviceParam choicesParam = d.getParamByKey("choices");
                        if (choicesParam != null && choicesParam.value != null && !choicesParam.value.equals("")) {
                            // LinkedHashMap keeps the server's order. Entries are not trimmed, and
                            // a repeated entry collapses into one.
                            LinkedHashMap<String, CustomAction> actionList = new LinkedHashMap<>();
                            for (String action : choicesParam.value.split(",")) {
                                actionList.put(action, new CustomAction(action, action));
                            }
                            ((DevMultiSwitch) newDevice).setAvailableValues(actionList);
                        }
                    } else if (d.type.equalsIgnoreCase("DevNoise")) {
                        newDevice = new DevNoise(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_NOISE);
                    } else if (d.type.equalsIgnoreCase("DevPressure")) {
                        newDevice = new DevPressure(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_PRESSURE);
                    } else if (d.type.equalsIgnoreCase("DevRain")) {
                        newDevice = new DevRain(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_RAIN);
                        // Rain registers both the instantaneous value and the accumulation.
                        // getGraphableValues maps DATA_TYPE_RAINACC to "Accumulation".
                        setUnitAndGraphIfAvailable(d.getParamByKey("Accumulation"), newDevice, Unit.DATA_TYPE_RAINACC);
                    } else if (d.type.equalsIgnoreCase("DevScene")) {
                        // Scenes use the "S_" prefix, so refreshDevicesStatus, which looks devices
                        // up under "D_", never updates them.
                        newDevice = new DevScene(this, mPrefix + "S_" + d.id);
                    } else if (d.type.equalsIgnoreCase("DevPlayer")) {
                        newDevice = new DevPlayer(this, mPrefix + "D_" + d.id);
                    } else if (d.type.equalsIgnoreCase("DevPlaylist")) {
                        newDevice = new DevPlaylist(this, mPrefix + "D_" + d.id);
                        ObjectMapper mapper = IHUtils.createMapper();

                        try {
                            // "Choices" holds a JSON array of playlist items. If parsing fails,
                            // only a warning is logged, and the playlist is still added with no
                            // values.
                            PlaylistChoices items = mapper.readValue(d.getParamValueByKey("Choices"), PlaylistChoices.class);
                            LinkedHashMap<String, CustomAction> actionList = new LinkedHashMap<>();
                            // Actions are keyed by item ID; the name, subtitle, duration and icon
                            // only describe the entry.
                            for (PlaylistItem item : items) {
                                CustomAction itemAction = new CustomAction(item.id, item.name);
                                itemAction.setSubtitle(item.subtitle);
                                itemAction.setDuration(item.duration);
                                itemAction.setThumbnail(item.icon);
                                actionList.put(item.id, itemAction);
                            }
                            ((DevPlaylist) newDevice).setAvailableValues(actionList);
                        } catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Error reading playlist choices value", e);
                        }
                    } else if (d.type.equalsIgnoreCase("DevSwitch")) {
                        // Only the value "1" of "pulseable" makes the switch pulse-capable, which
                        // pulse relies on.
                        newDevice = new DevSwitch(this, mPrefix + "D_" + d.id);
                        ((DevSwitch) newDevice).setPulseable(d.getParamValueByKey("pulseable").equalsIgnoreCase("1"));
                        if (d.getParamByKey("energy") != null)
                            setUnitAndGraphIfAvailable(d.getParamByKey("energy"), newDevice, Unit.DATA_TYPE_ELECTRICITY);
                    } else if (d.type.equalsIgnoreCase("DevTemperature")) {
                        newDevice = new DevTemperature(this, mPrefix + "D_" + d.id);
                        // The temperature dimension is the one getGraphableValues queries through
                        // the default "value" series for plain temperature devices.
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_TEMPERATURE);
                    } else if (d.type.equalsIgnoreCase("DevUV")) {
                        newDevice = new DevUV(this, mPrefix + "D_" + d.id);
                        setUnitAndGraphIfAvailable(d.getParamByKey("value"), newDevice, Unit.DATA_TYPE_UV);
                    } else if (d.type.equalsIgnoreCase("DevWind")) {
                        newDevice = new DevWind(this, mPrefix + "D_" + d.id);
                        // Only wind speed is graphed; getGraphableValues maps DATA_TYPE_WIND to
                        // the "speed" series.
                        setUnitAndGraphIfAvailable(d.getParamByKey("speed"), newDevice, Unit.DATA_TYPE_WIND);
                    } else if (d.type.equalsIgnoreCase("DevThermostat")) {
                        newDevice = new DevThermostat(this, mPrefix + "D_" + d.id);

                        // Update units and dimensions
                        setUnitAndGraphIfAvailable(d.getParamByKey("curtemp"), newDevice, Unit.DATA_TYPE_TEMPERATURE);
                        DevThermostat thermostat = (DevThermostat) newDevice;

                        DeviceParam stepParam = d.getParamByKey("step");
                        // A step that will not parse is logged and the thermostat keeps its
                        // default step.
                        if (stepParam != null && stepParam.value != null) {
                            try {
                                thermostat.setStep(Double.valueOf(stepParam.value));
                            } catch (Exception e) {
                                IHUtils.logWarnWithError(TAG, "Could not set thermostat step : " + stepParam.value, e);
                            }
                        }
                        // Every thermostat is mode-capable and starts on setpoint index 0.
                        // Refreshes then update the index from "cursetpointindex".
                        thermostat.setModeCapable(true);
                        thermostat.setCurSetPointIndex(0);

                        // Available modes
                        DeviceParam modesParam = d.getParamByKey("availablemodes");
                        // Modes are comma-separated and trimmed, so "heat, cool" gives the modes
                        // "heat" and "cool", each used as both ID and label.
                        if (modesParam != null && modesParam.value != null && !modesParam.value.equals("")) {
                            String[] modes = modesParam.value.split(",");
                            for (String mode : modes) {
                                thermostat.addAvailableMode(mode.trim(), mode.trim());
                            }
                        }

                        // Available fan modes
                        DeviceParam fanModesParam = d.getParamByKey("availablefanmodes");
                        // Fan capability depends only on the parameter being present. An empty
                        // value still marks the device fan-capable, just with no fan modes.
                        thermostat.setFanCapable(fanModesParam != null);
                        if (fanModesParam != null && fanModesParam.value != null && !fanModesParam.value.equals("")) {
                            String[] modes = fanModesParam.value.split(",");
                            for (String mode : modes) {
                                thermostat.addAvailableFan(mode.trim(), mode.trim());
                            }
                        }

                        // Available energy modes
                        DeviceParam energyModesParam = d.getParamByKey("availableenergymodes");
                        // Energy capability follows the same rule: the parameter's presence
                        // decides, and its content fills the list.
                        thermostat.setEnergyCapable(energyModesParam != null);
                        if (energyModesParam != null && energyModesParam.value != null && !energyModesParam.value.equals("")) {
                            String[] modes = energyModesParam.value.split(",");
                            for (String mode : modes) {
                                thermostat.addAvailableEnergy(mode.trim(), mode.trim());
                            }
                        }

                        // Same test updateDevice uses: a non-empty "cursetpoint1" marks a
                        // dual-setpoint thermostat.
                        thermostat.setDualSetPointsCapable(!d.getParamValueByKey("cursetpoint1").equals(""));

                        // Get and set min/max values
                        try {
                            // Missing or empty bounds default to 0.0 and 100.0. A bound that will
                            // not parse is logged, and if the minimum fails neither bound is set.
                            String minStr = d.getParamValueByKey("minVal");
                            String maxStr = d.getParamValueByKey("maxVal");

                            // Check min/max
                            if (minStr == null || minStr.equals("")) minStr = "0.0";
                            if (maxStr == null || maxStr.equals("")) maxStr = "100.0";
                            thermostat.setMinVal(Double.parseDouble(minStr));
                            thermostat.setMaxVal(Double.parseDouble(maxStr));
                        } catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Not setting unit defaults", e);
                        }
                    }
                }

                // Settings common to every created device
                if (newDevice != null) {
                    // Default icon
                    if (d.getParamByKey("defaultIcon") != null) {
                        // The icon can be set here at creation and updated later by updateDevice.
                        newDevice.setParam("defaultIcon", d.getParamByKey("defaultIcon").value);
                    }
                    // The raw ID is the server's device ID. All action requests and history URLs
                    // are built from it.
                    newDevice.setSystemName(d.name);
                    newDevice.setRawId(d.id);
                    newDevice.addGroup(issGroup);
                    newDevice.setAntiFlipFlop(true);
                    // Only now does the device join the main device list, after its units and
                    // graph dimensions are set.
                    mIHm.addDevice(newDevice);
                    IHUtils.logDebug(TAG, "Added device " + d.id + " (" + d.type + ")");
                }
            }
        }

        // Reached only after the whole list has been processed; an earlier exception leaves
        // mShouldReload unchanged.
        mShouldReload = false;
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice d, int imperiDevice, Date from, Date to) {
        // Sensors whose dimension is not remapped below read their history from the "value"
        // series.
        String valueType = "value"; // value string in ISS server to retrieve

        // Electricity dimensions map to the parameter names that getDevices reads for the units,
        // "Watts" and "ConsoTotal".
        switch (imperiDevice) {
            case Unit.DATA_TYPE_ELECTRICITY:
                valueType = "Watts";
                break;
            case Unit.DATA_TYPE_ELECTRICITYACC:
                valueType = "ConsoTotal";
                break;
        }

        // Accumulation case for rain and wind sensor
        switch (imperiDevice) {
            // These match the dimensions DevRain and DevWind register in getDevices.
            case Unit.DATA_TYPE_RAINACC:
                valueType = "Accumulation";
                break;
            case Unit.DATA_TYPE_WIND:
                valueType = "speed";
        }

        // A DevTempHygro registers a hygrometry and a temperature dimension, so those read its
        // "hygro" and "temp" series instead of "value".
        if (d instanceof DevTempHygro && imperiDevice == Unit.DATA_TYPE_HYGROMETRY) {
            // These checks run after both switches, so they override the default for
            // temperature-humidity devices only.
            valueType = "hygro";
        }

        if (d instanceof DevTempHygro && imperiDevice == Unit.DATA_TYPE_TEMPERATURE) {
            valueType = "temp";
        }

        // Stays null when the date range is invalid, the request fails or the reply cannot be
        // parsed, so callers get null rather than an empty list.
        List<Map.Entry<Long, Double>> result = null;

        // From must be before To
        if (from != null && to != null && from.before(to)) {
            // Dates are sent as epoch milliseconds. For example, raw ID "12", dimension
            // DATA_TYPE_ELECTRICITY and a range from 1000 to 2000 give
            // "devices/12/Watts/histo/1000/2000".
            String partialURL = "devices/" + d.getRawId() + "/" + valueType + "/histo/" + from.getTime() + "/" + to.getTime();
            IHUtils.logDebug(TAG, "Getting graph data " + partialURL);
            // The history request is an ordinary GET and follows the same local, remote and
            // fallback rules as other requests.
            String containedStr = sendRequestToISS(partialURL, false);
            if (containedStr != null) {
                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    Histo graphData = mapper.readValue(containedStr, Histo.class);
                    // An empty "values" array gives an empty list, which is different from the
                    // null returned on failure.
                    if (graphData != null && graphData.values != null) {
                        result = new ArrayList<>();
                        for (Point pt : graphData.values) {
                            // Each entry pairs the point's date with its value, keeping the
                            // server's order.
                            result.add(new AbstractMap.SimpleEntry<>(pt.date, pt.value));
                        }
                    }
                } catch (Exception e) {
                    // Parsing errors are logged and null is returned.
                    Log.e(TAG, "Issue while getting historic data", e);
                }
            }
        }
        return result;
    }

    /**
     * Retrieves room list and create groups accordingly.
     *
     * @param reload Reload data if true. If false, skip due to data being previously loaded.
     */
    @Override
    public void getGroups(boolean reload) {
        // Logs whether definitions are already loaded and whether a reload was asked for.
        IHUtils.logInfo(TAG, "getGroups " + definitions + " - " + reload);

        // Unlike getDevices, this check ignores mForceFullDataReload; getDefinitions still skips
        // the preference cache when that flag is set.
        if (definitions == null || reload) {
            getDefinitions(reload);
        }

        // A failed fetch ends quietly here. getDevices, run afterwards, is the one that throws.
        if (definitions == null) {
            return;
        }

        if (definitions.rooms != null && definitions.rooms.length > 0) {
            for (Room room : definitions.rooms) {
                // Must match the key getDevices builds from each device's room, or devices in that
                // room are skipped.
                String groupUniqueID = mPrefix + "G_" + room.id;
                IHGroup ihGroup = mIHm.findGroupFromUniqueID(groupUniqueID);
                // Groups that already exist are kept unchanged, so a room renamed on the server
                // keeps its old name here.
                if (ihGroup == null) {
                    IHUtils.logInfo(TAG, "getGroups found room '" + room.id + "'");
                    ihGroup = new IHGroup(mIHm, groupUniqueID, this);
                    ihGroup.setName(room.name);
                    // Only new rooms are registered, so calling this again does not add duplicate
                    // groups.
                    mIHm.addGroup(ihGroup);
                }
            }
        }
    }

    @Override
    public Bitmap getIconBitmap() {
        // Decodes the connector icon resource on every call.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), IHConn_ISS.CONN_ICON);
    }

    @Override
    public String getName() {
        return IHConn_ISS.CONN_NAME;
    }

    @Override
    public String getShortName() {
        return IHConn_ISS.CONN_SHORTNAME;
    }

    @Override
    public Class<?> getWizardClass() {
        return IHConn_ISS.CONN_WIZARD;
    }

    @Override
    public boolean launchScene(DevScene scene) {
        // Unlike the other actions, scenes run synchronously and return the real server result, so
        // this must not be called on the UI thread.
        return executeISSActionSync(scene.getRawId(), "launchScene", null);
    }

    @Override
    public boolean pulse(IHDevice device) {
        // Only switches can pulse. Any other device returns false without a request.
        if (device instanceof DevSwitch) {
            return executeISSAction(device.getRawId(), "pulse", null);
        }
        return false;
    }

    @Override
    public boolean pulseShutter(DevShutter shutter, int orientation) {
        // An orientation of 1 sends "up" and any other value sends "down".
        return executeISSAction(shutter.getRawId(), "pulseShutter", orientation == 1 ? "up" : "down");
    }

    /**
     * Retrieve devices updated values from server.
     * <p/>
     * Only for polling devices and does not attempt to retrieve other system parameters. Synchronous call.
     *
     * @throws IOException If the server response cannot be parsed
     */
    public void refreshDevicesStatus() throws IOException {
        // Fetches the full device list on each poll and applies it to devices that already exist.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Devices parsedObj;
        // Passing false lets the local auto-fallback apply during polling too.
        String containedStr = sendRequestToISS("devices", false);
        IHDevice ihDevice;

        if (containedStr != null) {
            // A reply that cannot be parsed throws IOException to the refresh task, which ignores
            // it until the next pass.
            parsedObj = mapper.readValue(containedStr, Devices.class);
            if (parsedObj != null) {
                if (parsedObj.devices != null && parsedObj.devices.length > 0) {
                    for (Device iss : parsedObj.devices) {
                        // Only devices created under the "D_" prefix are found. Scenes and devices
                        // skipped in getDevices are ignored.
                        ihDevice = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + iss.id);
                        if (ihDevice != null) {
                            updateDevice(ihDevice, iss);
                        }
                    }
                }
            }
        } else {
            // A failed request is only logged; the devices keep their last values.
            IHUtils.logErrorMessage(TAG, mIHm.getContext().getString(ResourceIds.StringIds.error_iss_data));
        }

    }

    @Override
    public void savePrefs() {
        // Saves the common connector settings first, then this connector's own data.
        super.savePrefs();

        // Save ISS-specific preferences
        if (definitions != null && strDefinitions != null) {
            // Saving data in preferences as it can be loaded easily from there
            SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();

            // Store objects as strings
            editor.putString("iss_definitions", strDefinitions);
            // The next start can then read the definitions through getDefinitions without a server
            // request.
            editor.commit();
        }
    }

    @Override
    public boolean sendAckAlert(IHDevice device) {
        // Acknowledges the alert with an action that carries no argument.
        return executeISSAction(device.getRawId(), "setAck", null);
    }

    @Override
    public boolean setArmed(ASecuritySensor sensor, boolean status) {
        // The armed state is sent as "1" or "0", the same encoding updateDevice reads back.
        String valAccess = status ? "1" : "0";
        return executeISSAction(sensor.getRawId(), "setArmed", valAccess);
    }

    @Override
    public boolean setColorValue(DevRGBLight rgbDevice, int newColor) {
        // The color is sent as eight lowercase hex digits with alpha first. For example, opaque
        // red 0xFFFF0000 becomes "ffff0000", the form updateDevice parses back after adding "#".
        String hexColor = String.format("%08X", newColor).toLowerCase();
        return executeISSAction(rgbDevice.getRawId(), "setColor", hexColor);
    }

    @Override
    public boolean setDimmerValue(IDimmableDevice device, int newLevel) {
        // The cast requires that every IDimmableDevice passed here is also an IHDevice.
        IHDevice realDevice = (IHDevice) device;
        return executeISSAction(realDevice.getRawId(), "setLevel", String.valueOf(newLevel));
    }

    @Override
    public boolean setLockStatusFromUI(DevLock l, boolean status) {
        // Locks use the same "setStatus" action and "1"/"0" encoding as switches.
        return executeISSAction(l.getRawId(), "setStatus", status ? "1" : "0");
    }

    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch dm, CustomAction action) {
        // The argument is the action ID, which for multi-switches is the choice text taken from
        // "choices".
        return executeISSAction(dm.getRawId(), "setChoice", action.getId());
    }

    @Override
    public boolean setPlayerAction(DevPlayer dp, String action) {
        // dp is already typed DevPlayer, so the instanceof test fails only for null.
        if (dp instanceof DevPlayer && action != null) {
            // The action name is lowercased, so "Play" is sent as "play".
            return executeISSAction(dp.getRawId(), action.toLowerCase(), null);
        }
        return false;
    }

    @Override
    public boolean setPlayerProgressSliderValue(DevPlayer dp, Double value) {
        // The position is truncated to an integer, so 42.9 is sent as "42".
        if (dp instanceof DevPlayer && value != null) {
            // Set new position using seekable player capability
            return executeISSAction(dp.getRawId(), "setposition", String.valueOf(value.intValue()));
        }
        return false;
    }

    @Override
    public boolean setPlayerVolumeSliderValue(DevPlayer dp, Double value) {
        // The volume is truncated the same way; 73.6 becomes "73".
        if (dp instanceof DevPlayer && value != null) {
            // Set new volume using volume slider capability
            return executeISSAction(dp.getRawId(), "setvolume", String.valueOf(value.intValue()));
        }
        return false;
    }

    @Override
    public boolean setShutterPosition(DevShutter shutter, Integer level) {
        // Shutters use the same "setLevel" action as dimmers; a level of 50 becomes "setLevel/50".
        return executeISSAction(shutter.getRawId(), "setLevel", level.toString());
    }

    @Override
    public boolean setSwitchStatus(DevSwitch s, boolean status) {
        // "1" switches on and "0" switches off, matching the status updateDevice reads.
        return executeISSAction(s.getRawId(), "setStatus", status ? "1" : "0");
    }

    @Override
    public boolean setThermostatEnergyMode(DevThermostat device, CustomAction action) {
        // The energy, fan and mode setters send the chosen action's ID, which getDevices took from
        // the trimmed server mode lists.
        return executeISSAction(device.getRawId(), "setEnergyMode", action.getId());
    }

    @Override
    public boolean setThermostatFanMode(DevThermostat device, CustomAction action) {
        return executeISSAction(device.getRawId(), "setFanMode", action.getId());
    }

    @Override
    public boolean setThermostatMode(DevThermostat device, CustomAction action) {
        return executeISSAction(device.getRawId(), "setMode", action.getId());
    }

    @Override
    public boolean setThermostatSetPoint(DevThermostat device, int targetLocation, Double setPoint) {
        // Target location 1 addresses the second setpoint and any other value the first. 21.5 is
        // sent as "21.5".
        String action = targetLocation == 1 ? "setSetPoint1" : "setSetPoint";
        return executeISSAction(device.getRawId(), action, setPoint.toString());
    }

    @Override
    public void startRefresh() {
        // The mRefreshing flag keeps repeated calls from queuing more than one polling chain.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                // new Handler() binds to the current thread's looper, so the first call must come
                // from a thread that has one.
                mRefreshHandler = new Handler();
            }
            // The first poll runs after 500 ms. Later polls are scheduled by the runnable itself.
            mRefreshHandler.postDelayed(mRefreshRunnable, 500); // Refreshes devices
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        // Removes pending posts only. A refresh already running still finishes, and its
        // onPostExecute sees mRefreshing false and does not post again.
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }

        mRefreshing = false;
    }

    @Override
    public boolean stopShutter(DevShutter s) {
        return executeISSAction(s.getRawId(), "stopShutter", null);
    }

    /**
     * Each run starts one background refresh and schedules the next run when that refresh
     * completes, so polls never overlap.
     */
    private Runnable mRefreshRunnable = new Runnable() { // Runnable start IHAsyncTask to update devices status
        // Non-null while a refresh is in flight; it is reset in onPostExecute.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            // Prevents a second refresh when the runnable fires while the previous one is still
            // running.
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }

            // When the focus count forbids refreshing, polling stops completely until startRefresh
            // is called again.
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

                protected Boolean doInBackground(Void... arg0) {
                    try {
                        // Any error, including a parse failure, only skips this pass; the next
                        // pass is still scheduled.
                        refreshDevicesStatus();
                    } catch (Exception e) {
                        // Exception ignored, will simply wait and try again later on
                        return false;

                    }
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    // Paired with notifyStartAction in onPreExecute, so the UI sees one start and
                    // one end per pass.
                    mIHm.notifyEndAction(); // UI Callback
                    // The next poll is scheduled only while refreshing is on and the rate is at
                    // least 500 ms.
                    if (mRefreshing && refreshRate >= 500) {
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }
                    // Cleared last, so the next runnable call can start a new refresh.
                    refreshThread = null;
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the background work starts.
                    mIHm.notifyStartAction();
                }
            };
            // Launched with no arguments; the task reads all it needs from the connector's fields.
            refreshThread.launch();
        }
    };

    /**
     * Tests connection with ISS server according to given parameters. Synchronous call.
     *
     * @param localHost   Local host address
     * @param remoteHost  Remote host address
     * @param login       Server login
     * @param password    Server password
     * @return            SystemInfo information. If null, connection fails.
     */
    public SystemInfo testConnection(String localHost, String remoteHost, String login, String password) {
        // ISS login test
        SystemInfo si = null;
        // Ignores unknown properties so that extra fields in the server reply do not fail the
        // test.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            // Uses the given hosts rather than the saved ones. The remote host is chosen only when
            // the connector is in remote mode and the given remote host is non-empty.
            HttpGet request = new HttpGet(constructURL(localHost, remoteHost,"system", false));
            // The given credentials decide whether basic auth is sent, so the credentials under
            // test are the ones tried.
            String result = sendRequestToISSRaw(login, password, request);
            // A failed request yields a null body, which makes readValue throw. si then stays
            // null, and null signals a failed connection.
            si = mapper.readValue(result, SystemInfo.class);
        } catch (Exception e) {
            // The error is both printed and logged; either way the method returns null.
            e.printStackTrace();
            IHUtils.logError(TAG, "Error trying to connect to ISS", e);
        }

        return si;
    }
}
