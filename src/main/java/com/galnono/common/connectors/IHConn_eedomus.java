/*
 * Connects the app to an eedomus home-automation box, either through the cloud host or, when set,
 * through a local IP. It downloads a JSON panel list and caches it in shared preferences.
 * getGroups turns the list's rooms into groups, and getDevices turns its peripherals into typed
 * devices. A Handler-driven loop polls json_last_values.php to update device states, and commands
 * go out through output_exec.php or macro_exec.php. Every request passes through
 * sendRequestToEedomus, which builds the URL and logs in through log_post.php when the reply shows
 * no session. getGroups must run before getDevices, because devices attach to groups looked up by
 * the same prefixed room ids.
 */
package com.galnono.common.connectors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.EedomusConfWizardActivity;
import com.galnono.common.conf.EedomusPrefsFragment;
import com.galnono.common.connectors.eedomus.EedomusChart;
import com.galnono.common.connectors.eedomus.EedomusController;
import com.galnono.common.connectors.eedomus.EedomusData;
import com.galnono.common.connectors.eedomus.EedomusDiscovered;
import com.galnono.common.connectors.eedomus.EedomusLastValue;
import com.galnono.common.connectors.eedomus.EedomusLastValues;
import com.galnono.common.connectors.eedomus.EedomusMacro;
import com.galnono.common.connectors.eedomus.EedomusPeriph;
import com.galnono.common.connectors.eedomus.EedomusResponse;
import com.galnono.common.connectors.eedomus.EedomusRoom;
import com.galnono.common.connectors.eedomus.EedomusSerie;
import com.galnono.common.connectors.eedomus.EedomusValueList;
import com.galnono.common.connectors.eedomus.PanelListResponse;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IKarotzSpeechHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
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

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * The connector implements the handler interfaces for every device type getDevices can create.
 * Each setter turns a UI action into an asynchronous or synchronous eedomus request keyed by the
 * device's raw id, which is the peripheral's controller_module_id.
 */
public class IHConn_eedomus
		extends IHConnector
		implements IShutterPositionHandler,
		ISwitchHandler, ICameraHandler,
		IKarotzSpeechHandler, IDimmerHandler,
		ILockHandler, IThermostatHandler,
		IShutterStopHandler,
		IMultiSwitchHandler, IGraphableHandler,
		ISceneHandler, ICustomActionHandler {
	public static final int CONN_DESCRIPTION = R.string.pref_eedomus_description;
	public static final Class<?> CONN_WIZARD = EedomusConfWizardActivity.class;
    public static int CONN_ICON = R.drawable.system_eedomus ;
    public static int CONN_PREFRESOURCE = R.xml.prefs_eedomus;
	public static final String CONN_NAME = "eedomus";
	public static final String CONN_SHORTNAME = "EE";

	static final String TAG = "IH_Conn_eedomus";

	/**
	 * Parsed panel list shared by getGroups and getDevices. It is null until getPanelList
	 * succeeds, and clearCache sets it back to null.
	 */
	private PanelListResponse panelList = null;

	/**
	 * Raw JSON of the panel list, kept so savePrefs can persist it under "eedomus_panellist" and a
	 * later getPanelList can parse it without a network call.
	 */
	private String strPanelList = null;

	private String eedomusLogin;
	private String eedomusPass;
	private String eedomusIp;
	private String eedomusSerial;

	/**
	 * When true, peripherals with no room (room_id <= 0) go to the default group; when false they
	 * are skipped by getDevices.
	 */
	private boolean eedomusShowNoroom;
	/**
	 * When false, getGroups skips room id 1, so peripherals assigned to it find no group and are
	 * dropped.
	 */
	private boolean eedomusShowInvisibleroom;

	/**
	 * Socket timeout in milliseconds passed to every IHHttpClient built by the instance send path.
	 */
	private int zpSocketTimeout = 20000;

	/**
	 * Query parameter that constructURL appends to every request URL; the static test path appends
	 * it by hand.
	 */
	private static final String IH_MODE = "mode=galnono";

	/**
	 * Created lazily in startRefresh, so it binds to the Looper of the thread that first starts
	 * refreshing.
	 */
	private Handler mRefreshHandler = null;
	/**
	 * Polling interval that the refresh loop uses as a postDelayed delay in milliseconds; values
	 * below 500 stop the loop after one run.
	 */
	private int refreshRate;
	/**
	 * When true, getPanelList ignores the preference cache and fetches from the server. It is
	 * reset to false after a successful fetch.
	 */
	private boolean mForceFullDataReload = false;
	/**
	 * Maps the controller id of a temperature sensor whose parent is a thermostat to that
	 * thermostat. getDevices fills it, and refreshDevicesStatus polls these ids and routes their
	 * values into the thermostat's current temperature.
	 */
	private HashMap<Integer, DevThermostat> tempThermoMapping = new HashMap<Integer, DevThermostat>();
	
	/**
	 * Constructor with main pointer only.
	 * @param main IHMain pointer.
	 */
	public IHConn_eedomus(IHMain main) {
		// Delegates with a null unique id and leaves its handling to the superclass.
		this(main, null);
	}

	/**
	 * Constructor with main pointer and unique ID.
	 * @param main IHMain object.
	 * @param uniqueId Unique ID of the connector.
	 */
	public IHConn_eedomus(IHMain main, String uniqueId) {
		super(main, uniqueId);

		prefFragmentClass = EedomusPrefsFragment.class;

		// Each connector instance reads its own preference file named by mUniqueId, so several
		// eedomus connectors can coexist.
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

		eedomusLogin = prefs.getString("eedomus_login", "");
		eedomusPass = prefs.getString("eedomus_password", "");
		eedomusIp = prefs.getString("eedomus_ip", "");
		eedomusSerial = prefs.getString("eedomus_serial", "");
		eedomusShowNoroom = prefs.getBoolean("eedomus_shownoroom", true);
		eedomusShowInvisibleroom = prefs.getBoolean("eedomus_showinvisibleroom", false);

		setCommonParameters(prefs);

		// The box serial goes into the prefix of every device, scene and group id, so ids from
		// different boxes stay distinct. For example, device 12 becomes "EE_<serial>_D_12".
		mPrefix = "EE_" + eedomusSerial + "_";

		// The stored interval string is turned into a number here, with "5 seconds" as the
		// fallback when the preference is unset.
		refreshRate = this.readRefreshPref(prefs, "eedomus_refresh", "5 seconds");
	};

	/**
	 * Construct URL
	 * @param subUrl Path and arguments to append to the base url
	 * @param isRemote True to force the remote url
	 * @return Url string
	 */
	private String constructURL(String subUrl, boolean isRemote) {
		// Cloud host by default; the local IP replaces it only when the caller does not force
		// remote, the connector is not in remote mode, and eedomusIp is non-empty.
		String url = "https://m.eedomus.com/";
		if(!isRemote && !this.isRemoteImpl()) {
			if (eedomusIp != null && !eedomusIp.equals("")) {
				url = "http://" + eedomusIp + "/";
			}
		}

		String finalUrl = url + subUrl;
		// Picks the separator so the mode parameter joins cleanly. "json_panel_list.php?mobile=1"
		// gets "&mode=galnono", while "log_post.php" gets "?mode=galnono".
		if (finalUrl.indexOf("?") != -1) {
			finalUrl += "&" + IH_MODE;
		} else {
			finalUrl += "?" + IH_MODE;
		}
		
		return finalUrl;
	}

	/***
	 * Get a camera Snapshot URL.
	 * @param result Last value found in server response.
	 */
	private String getCamSnapUrl(EedomusLastValue result) {
		// Builds the snapshot URL from a polling result, using the device id as the camera id.
		return getCamSnapUrl(String.valueOf(result.getDeviceId()), result.getLastDateChange(), result.getLastValue());
	}

	/***
	 * Get a camera Snapshot URL.
	 * @param periph Pointer to peripheral in server response list.
	 */
	private String getCamSnapUrl(EedomusPeriph periph) {

		// Check if device is really is a cam
		if (periph.module_id != 7) {
			// Any module other than 7 gets an empty URL, which later makes
			// getCameraSnapshotCapability report true because the URL is non-null.
			IHUtils.logErrorMessage(TAG, "Trying to get cam url on a non-cam device");
			return "";
		}

		// Uses the peripheral's own controller id and its last change time and value as stored in
		// the panel list.
		return getCamSnapUrl(String.valueOf(periph.controller_module_id), periph.last_value_change, periph.last_value);
	}

	/***
	 * Get a camera Snapshot URL.
	 * @param last_value_change Timestamp of last value change.
	 * @param last_value Value of last value.
	 * @param id ID on eedomus.
	 */
	private String getCamSnapUrl(String id, String last_value_change, String last_value) {
		// The timestamp must be at least 19 characters ("YYYY-MM-DD hh:mm:ss"); shorter values
		// give an empty string instead of a malformed path.
		if (last_value_change.length() < 19) {
			return "";
		}

		// The path is built as /secure/<id>/YYYYMMDD/YYYYMMDD_hhmmss_<value>.jpg. Dashes are
		// removed from the first ten characters, colons from everything after index 11, and dots
		// in the value become dashes, so a value "1.2" ends in "1-2.jpg".
		String url = "https://camera.eedomus.com/secure/" + id + "/";
		url += last_value_change.substring(0, 10).replace("-", "") + "/";
		url += last_value_change.substring(0, 10).replace("-", "") + "_" + last_value_change.substring(11).replace(":", "") + "_";
		url += last_value.replace(".", "-") + ".jpg";

		return url;
	}
	
	/**
	 * Get eedomus's panel list.
	 * @param forceReload Should the prefs get cleared and the reloading forced.
	 * @throws ConnectorException 
	 */
	private boolean getPanelList(boolean forceReload) throws ConnectorException {
		// Returns true only when the list came from the server. A copy read from preferences
		// counts as not new, and callers use the field rather than the return value.
		ObjectMapper mapper = IHUtils.createMapper();
		boolean isNewData = false;

		// Cleared first, so a failed load leaves panelList null and callers can detect it.
		panelList = null;

		// The preference copy is used only on a normal load. Either forceReload or
		// mForceFullDataReload skips straight to the server.
		if (!forceReload && !mForceFullDataReload) {
			// Get the PanelList from preferences
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId,Context.MODE_PRIVATE);
			strPanelList = prefs.getString("eedomus_panellist", "");

			if (!strPanelList.equals("")) {
				IHUtils.logInfo(TAG, "Getting PanelList from prefs...");
				try {
					// A parse failure is only logged; panelList stays null, so the server fetch
					// below runs as a fallback.
					panelList = mapper.readValue(strPanelList, PanelListResponse.class);
				} catch (Exception e) {
					IHUtils.logErrorMessage(TAG, "Error getting PanelList from preference");
				}
			}
		}

		if (panelList == null) {
			// Reached when there was no cached copy, it failed to parse, or a reload was forced. A
			// ConnectorException from the fetch propagates to the caller.
			panelList = this.getPanelListImpl();

			if(panelList != null) {
				// Keeps the raw JSON so savePrefs can cache it, and clears the forced-reload flag
				// now that fresh data is in hand.
				strPanelList = panelList.jsonContent;
				mForceFullDataReload = false;
				isNewData = true;
			}
		}

		return isNewData;
	}

	/**
	 * Get eedomus panel list.
	 * @return The panel list reponse.
	 */
	private PanelListResponse getPanelListImpl() throws ConnectorException {
		ObjectMapper mapper = IHUtils.createMapper();
		PanelListResponse resp = null;

		IHUtils.logInfo(TAG, "Getting PanelList...");

		try {
			// mobile=1 is sent with every panel list request; the mode parameter is added later by
			// constructURL.
			String url = "json_panel_list.php?mobile=1";

			// Passes false, so the local IP is used when configured, and the local retry logic in
			// sendRequestToEedomus applies.
			String json = sendRequestToEedomus(url, false);
			if (json != null) {
				resp = mapper.readValue(json, PanelListResponse.class);
				if (resp != null) {
					// Stores the exact server text on the parsed object, so getPanelList can save
					// it without serialising again.
					resp.jsonContent = json;
				}
			} else {
				// A null reply from the send path and any parse error both end in the same
				// ConnectorException carrying the localized data error message.
				throw new Exception(
						mIHm.getContext().getString(R.string.error_eedomus_data));
			}
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logErrorMessage(TAG, "Error getting panel list");
			throw new ConnectorException(this,
					mIHm.getContext().getString(R.string.error_eedomus_data));
		}

		return resp;
	}

	/**
	 * Expands a scene peripheral into one DevScene per entry of its value list. Each scene runs by
	 * sending its value code through output_exec.php in launchScene.
	 */
	private void handleScene(EedomusPeriph periph, IHGroup ihGroup) {

		// A null or empty value list produces no scenes.
		if (periph.value_list == null || periph.value_list.size() > 0 == false) {
			return;
		}

		for (EedomusValueList value : periph.value_list) {

			// Handle default
			if (((String) value.get(0)).equalsIgnoreCase("0")) {
				// Value code "0" is skipped, so only the other codes become launchable scenes.
				continue;
			}

			// The id joins the controller id and the value code with no separator. For example,
			// controller 12 with code "3" gives "<prefix>S_123", which differs from the "D_" ids
			// used for regular devices.
			DevScene devScene = new DevScene(this, this.mPrefix + "S_" + periph.controller_module_id + (String) value.get(0));

			devScene.setSystemName(periph.getName() + " - " + (String) value.get(1));
			// All scenes of one peripheral share its controller id as raw id, so that id appears
			// once per scene in the polling list.
			devScene.setRawId(String.valueOf(periph.controller_module_id));
			// The value code is what launchScene later sends as last_action.
			devScene.setSceneParam((String) value.get(0));

			if (periph.hidden == 1) {
				devScene.setHiddenFromBox();
			}
			
			// Stores the peripheral because sendStatusToBoxSync reads its type and module_id when
			// building the command URL.
			devScene.setCustomData(periph);
			
			devScene.addGroup(ihGroup);
			
			mIHm.addDevice(devScene);
		}
	}
	
	/**
	 * Login to eedomus cloud.
	 * @param targetUrl Login url
	 * @param client HttpClient
	 * @return True if success or false.
	 */
	private boolean login(String targetUrl, IHHttpClient client, String login, String pass) {
		// Posts the login form on the given client, so the session it gets is reused by the
		// request retried on the same client. It returns true only when the JSON reply has success
		// equal to "true", ignoring case.
		ObjectMapper mapper = IHUtils.createMapper();
		IHUtils.logWarn(TAG, "Logging in to " + targetUrl);
		HttpPost post = new HttpPost(targetUrl);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_login", login));
		nameValuePairs.add(new BasicNameValuePair("save", "0"));
		// The password is sent as its MD5 hex digest in the "of" field, never in clear.
		nameValuePairs.add(new BasicNameValuePair("of", IHUtils.md5Hex(pass)));
		nameValuePairs.add(new BasicNameValuePair("connexion", "mobile"));

		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			// Execute HTTP Post Request
			String jsonResponse = client.executeForResponse(post);
			EedomusResponse response = mapper.readValue(jsonResponse,
					EedomusResponse.class);

			// A missing reply, a missing success field or any parse or network exception all count
			// as failure, and the method returns false.
			if(response != null && response.success != null &&
				response.success.equalsIgnoreCase("true")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logError(TAG, "Error executing login request", e);
		}

		IHUtils.logWarn(TAG, "Error logging in");

		return false;
	}

	/**
	 * Polls the box for the last value of every device of this connector plus every
	 * thermostat-linked temperature sensor in one request. It dispatches each result to
	 * updateDevice or updateThermoDevice. With no devices, nothing is sent, even if
	 * tempThermoMapping is non-empty.
	 */
	private void refreshDevicesStatus() throws Exception {
		List<IHDevice> devices = mIHm.getDevicesFromConnector(this);
		ObjectMapper mapper = IHUtils.createMapper();

		if (devices != null && devices.size() > 0) {
			String cmList = "";
			for(IHDevice it : devices) {
				// Builds a comma-separated id list from raw ids. Devices with raw ids 12 and 34
				// plus a thermo sensor 56 give "12,34,56," before the final trim.
				cmList += it.getRawId() + ",";
			}

			// Add thermo temps
			for (Integer rawId : tempThermoMapping.keySet()) {
				// Thermostat child sensors have no device of their own, so their ids must be added
				// here or their temperatures would never be polled.
				cmList += rawId + ",";
			}

			// Drops the trailing comma; the non-empty device list guarantees at least one entry,
			// so the substring is safe from a negative index.
			cmList = cmList.substring(0, cmList.length() - 1);

			IHUtils.logInfo(TAG, "GetStatus json_last_values.php?cm_list=" + cmList);

			try {
				String url = "json_last_values.php?cm_list=" + cmList;

				String json = sendRequestToEedomus(url, false);
				if (json != null) {
					EedomusLastValues resp = mapper
							.readValue(json, EedomusLastValues.class);

					if (resp != null && resp.size() > 0) {
						for (EedomusLastValue result : resp) {

							// Entries without a positive id are ignored, because they cannot match
							// a "D_" device or a thermo mapping.
							if (result.getDeviceId() <= 0) {
								continue;
							}

							// Device lookup uses the same "D_" unique id that getDevices assigned.
							// The thermo mapping is checked only when no device has that id.
							IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + result.getDeviceId());
							if (dev != null) {
								updateDevice(result, dev);
							} else if (tempThermoMapping.containsKey(result.getDeviceId())) {
								updateThermoDevice(result, tempThermoMapping.get(result.getDeviceId()));
							} else {
								IHUtils.logWarn(TAG, "Could not find device for " + result.getDeviceId());
							}
						}
					}
				} else {
					throw new Exception(
							mIHm.getContext().getString(R.string.error_eedomus_data));
				}
			} catch (Exception e) {
				IHUtils.logError(TAG, "Error getting last status", e);
				// Every failure, including a null reply, surfaces as a plain Exception with the
				// localized data error. The refresh task catches it and reports false.
				throw new Exception(
						mIHm.getContext().getString(R.string.error_eedomus_data));
			}
		}
	}

	/**
	 * Send a command to eedomus. Auto-selects between remote and local modes.
	 * @param neurl Url to go
	 * @return Actual string result or null.
	 */
	private String sendRequestToEedomus(String neurl, boolean overrideLocalIp) {
		// Chooses local or cloud through constructURL and returns the response body, or null on
		// failure. overrideLocalIp true always targets the cloud host and disables the local
		// retry.
		String baseURL = neurl;
		
		// Build the full URL
		baseURL = constructURL(baseURL, overrideLocalIp);
		
		IHUtils.logDebug(TAG, "Sending req eedomus " + baseURL);
		
		HttpRequestBase httpReq = null;
		try {
			httpReq = new HttpGet(baseURL);
			
		} catch (Exception e) {
			IHUtils.logError(TAG, "Error building request", e);
			return null;
		}

		String result = sendRequestToEedomusRaw(httpReq, overrideLocalIp);

		// The retry runs only for local-mode requests: not forced remote, not in remote mode,
		// local attempts left and mConnectionMode 0. failedLocal() runs before the retry so the
		// connector's local-failure state is updated first.
		if (result == null && !overrideLocalIp && !this.isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
			failedLocal();
			IHUtils.logErrorMessage(TAG, "Failed local eedomus command. Retrying " + mLocalTry + " times before going to remote mode");

			// The recursive call rebuilds the URL through constructURL, so if isRemoteImpl() now
			// returns true the retry goes to the cloud host. It stops recursing once any part of
			// the guard no longer holds.
			result = sendRequestToEedomus(neurl, overrideLocalIp);
		}

		return result;
	}

	/**
	 * Send a raw HTTP request to eedomus.
	 * @param posturl Login url
	 * @param httpReq The HttpRequest
	 * @return Actual string result or null.
	 */
	private String sendRequestToEedomusRaw(String posturl, String login, String pass, HttpRequestBase httpReq) {
		// Tries the request with a fresh client first. Only if that fails, or the reply shows no
		// session, does it log in on the same client and send the request once more, so at most
		// two attempts are made.
		String result = null;

		IHHttpClient client = new IHHttpClient(zpSocketTimeout, true, mIHm.getContext(), mPrefix);

		try {
			// Network errors here are only logged, leaving result null, which triggers the login
			// path below.
			result = client.executeForResponse(httpReq);
		} catch (Exception e) {
			IHUtils.logError(TAG, "Could not send command 1", e);
		}

		// Check if we need to login or if other error
		if(result != null && (result.contains(", \"disconnected\", 0, 0, 0]]") ||
				result.contains("\"is_connected\":0") || result.contains("\"is_connected\": 0"))) {
			IHUtils.logDebug(TAG, "We are not connected. Login required...");
			// These markers in the body mean the server answered but without a session, so the
			// reply is discarded and the request is redone after login.
			result = null;
		}

		// Do login and send request
		if (result == null) {
			// The request is resent only if login succeeds; otherwise result stays null.
			try {
				IHUtils.logDebug(TAG, "Trying to login... " + posturl);
				if (login(posturl, client, login, pass)) {
					result = client.executeForResponse(httpReq);
				}
			} catch (Exception e) {
				IHUtils.logError(TAG, "Error retrying request", e);
			}
		}

		// The client is closed after both attempts, whatever their outcome.
		client.close();

		return result;
	}

	/**
	 * Send a raw HTTP request to eedomus.
	 * @param httpReq The HttpRequest
	 * @return Actual string result or null.
	 */
	private String sendRequestToEedomusRaw(HttpRequestBase httpReq, boolean overrideLocalIp) {
		// The login URL is built with the same override flag as the request, so login and request
		// go to the same host.
		String posturl = this.constructURL("log_post.php", overrideLocalIp);
		return sendRequestToEedomusRaw(posturl, eedomusLogin, eedomusPass, httpReq);
	}
	
	/**
	 * Send a raw HTTP request to eedomus.
	 * @param httpReq The HttpRequest
	 * @return Actual string result or null.
	 */
	private static String sendRequestToEedomusRawStatic(String posturl, String login, String pass, HttpRequestBase httpReq) {
		// Used before any connector instance exists, for example by the connection test. It always
		// logs in first on a new client with a fixed 20000 ms timeout and then sends the request
		// on that client, with no local-IP path and no retry.
		String result = null;
		ObjectMapper mapper = IHUtils.createMapper();

		IHHttpClient client = new IHHttpClient(20000, true);

		// Need to log in first
		HttpPost post = new HttpPost(posturl);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_login", login));
		nameValuePairs.add(new BasicNameValuePair("save", "0"));
		nameValuePairs.add(new BasicNameValuePair("of", IHUtils.md5Hex(pass)));
		nameValuePairs.add(new BasicNameValuePair("connexion", "mobile"));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
            // Execute HTTP Post Request
			String jsonResponse = client.executeForResponse(post);
			EedomusResponse response = mapper.readValue(jsonResponse, EedomusResponse.class);

			if (response != null && response.success != null && response.success.equalsIgnoreCase("true")) {
				// The request is sent only when login reports success "true"; otherwise null is
				// returned.
				result = client.executeForResponse(httpReq);
			} else {
				IHUtils.logWarn(TAG, "Error logging in");
			}
		} catch(Exception e) {
			e.printStackTrace();
			IHUtils.logError(TAG, "Error executing request", e);
		} finally {
			client.close();
		}
		
		return result;
	}

	/**
	 * Sends status change to eedomus box.
	 * @param ihd Device to change
	 * @param val New value.
	 * @return True if succeeded or false.
	 */
	private boolean sendStatusToBox(final IHDevice ihd, final int val) {
		// Converts the numeric value to its decimal string, so 100 becomes "100".
		return sendStatusToBox(ihd, String.valueOf(val));
	}
	
	/**
	 * Sends status change to eedomus box.
	 * @param ihd Device to change
	 * @param val New value.
	 * @return True if succeeded or false.
	 */
	private boolean sendStatusToBox(final IHDevice ihd, final String val) {
        // No completion callback, so the real outcome of the command is not reported to anyone.
        return sendStatusToBox(ihd, val, null);
	}

    /**
     * Sends status change to eedomus box.
     * @param ihd Device to change
     * @param val New value.
     * @return True if succeeded or false.
     */
    private boolean sendStatusToBox(final IHDevice ihd, final String val, final IDeviceActionFeedback callback) {

        // Send command as an async to avoid network on main thread
        IHAsyncTask<Object,Void,Boolean> task = new IHAsyncTask<Object, Void, Boolean>() {
            // Filled from the third launch parameter in doInBackground and read in onPostExecute;
            // it can be null.
            private IDeviceActionFeedback callback;

            @Override
            protected Boolean doInBackground(Object... params) {
                IHDevice dev = (IHDevice)params[0];
                String val = (String)params[1];
                callback = (IDeviceActionFeedback)params[2];

                // Runs the synchronous send off the main thread, and its boolean becomes the
                // argument of onPostExecute.
                return sendStatusToBoxSync(dev, val);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
            }
        };

        task.launch(ihd, val, callback);

        // Returns true as soon as the task is launched, before the box replies. The actual result
        // reaches only the callback, if one was given.
        return true;
    }

	/**
	 * Sends status change to eedomus box, synchronously.
	 * @param ihd Device to change
	 * @param val New value.
	 * @return True if succeeded or false.
	 */
	private boolean sendStatusToBoxSync(final IHDevice ihd, final String val) {
		// Blocks on the network and returns true only when the box replies with success "1". Any
		// exception, including a null reply passed to readValue, gives false.
		ObjectMapper mapper = IHUtils.createMapper();
		
		// Requires the custom data set by getDevices or handleScene to be an EedomusPeriph,
		// because its type and module_id go into the URL.
		EedomusPeriph deviceCustomData = (EedomusPeriph)ihd.getCustomData();
		
		Boolean res = false;
		
        try {
            // Only the value is URL-encoded. The raw id, type and module_id are appended as they
            // are.
            String url = "output_exec.php?mobile=1&controller_module_id=" +  ihd.getRawId() + "&last_action=" + URLEncoder.encode(val, "UTF-8") +
            			 "&type=" + deviceCustomData.type + "&module_id=" + deviceCustomData.module_id;
            IHUtils.logDebug(TAG, "Action " + url);

    		// Passes false, so commands try the local box first when configured.
    		EedomusResponse response = mapper.readValue(sendRequestToEedomus(url, false), EedomusResponse.class);
    		if(response != null && response.success != null && response.success.equalsIgnoreCase("1")) {
    			res = true;
    		}
        } catch (Exception e) {
			IHUtils.logError(TAG, "Error running request", e);
        	res = false;
        }

		return res;
	}
	
	/**
	 * Checks credentials against the cloud host and finds the box serial. It logs in, reads the
	 * panel list, then asks each listed controller for its details until one reports a non-empty
	 * serial. It returns the last parsed result, or null if nothing was parsed before an error.
	 */
	public static EedomusDiscovered testConnectionAndGetName(String login, String pass) {
		EedomusDiscovered res = null;
		ObjectMapper mapper = IHUtils.createMapper();
		try {
			// Builds the full URL by hand, because constructURL needs instance state.
			String url = "https://m.eedomus.com/json_panel_list.php?mobile=1&" + IH_MODE;
	        HttpGet httpReq = new HttpGet(url);
			String json = sendRequestToEedomusRawStatic("https://m.eedomus.com/log_post.php?" + IH_MODE,
					login, pass, httpReq);
			PanelListResponse resp = mapper.readValue(json, PanelListResponse.class);

			if(resp != null) {
				// Controllers are tried in list order, each with a new login through
				// sendRequestToEedomusRawStatic.
				for(EedomusController controller : resp.controllers) {
				    url = "https://m.eedomus.com/json/controller_select.php?controller_id="
							+ controller.getId() + "&" + IH_MODE;
					httpReq = new HttpGet(url);
					json = sendRequestToEedomusRawStatic("https://m.eedomus.com/log_post.php?" + IH_MODE,
							login, pass, httpReq);

					res = mapper.readValue(json, EedomusDiscovered.class);
					// The first controller with a non-empty serial ends the search. If none has
					// one, the result of the last controller is returned.
					if(res.serial != null && !res.serial.equals("")) {
						break;
					}
				}
			} else {
				IHUtils.logErrorMessage(TAG, "Error trying to connect to eedomus. Empty panellist.");
			}
		} catch (Exception e) {
            e.printStackTrace();
			IHUtils.logError(TAG, "Error trying to connect to eedomus", e);
		}
		
		// Any exception stops the search and is only logged; whatever was parsed before it is
		// still returned.
		return res;
	}
	
	/**
	 * This method updates a device from its description on the zp box.
	 * @param result Last value for the device.
	 * @param dev The IHDevice to update.
	 */
	private void updateDevice(EedomusLastValue result, IHDevice dev) {
		// Applies one polled value to a device according to its concrete class. The first matching
		// instanceof branch wins, so the order of the checks decides the branch for a device
		// matching several types. A NumberFormatException in a branch skips the last-change
		// update.
		String value;
		
		try {
			value = result.getLastValue();
			
			// A null value updates nothing but the last change time below.
			if(value == null) {
				// No value to apply, only the change time is updated
			} else if(dev instanceof DevDimmer) {
                // The dimmer level comes straight from the value, and any level above zero marks
                // it on. For example, "45" sets level 45 and on, while "0" sets off.
                Integer dimval = Integer.parseInt(value);
				((DevDimmer)dev).setDimValue(dimval);
				((DevDimmer)dev).setStatus(dimval > 0);

				IHUtils.logDebug(TAG, "updateDevice : dimmer " + result.getDeviceId() + " set to " + value);
			} else if(dev instanceof DevSwitch) {
				// Only the exact string "100" means on, matching the 100/0 values sent by
				// setSwitchStatus; any other string, such as "99", means off.
				if(value.equals("100")) {
					((DevSwitch) dev).setStatus(true);
				} else {
					((DevSwitch) dev).setStatus(false);
				}

				IHUtils.logDebug(TAG, "updateDevice : switch " + result.getDeviceId() + " set to " + value);
			} else if(dev instanceof DevLock) {
				((DevLock)dev).setStatus(value.equals("100"));

				IHUtils.logDebug(TAG, "updateDevice : lock " + result.getDeviceId() + " set to " + value);
			} else if(dev instanceof DevHygrometry) {
                double humidvalue = Double.parseDouble(value);
				((DevHygrometry)dev).setValue(humidvalue);

				IHUtils.logDebug(TAG, "updateDevice : hygrometry " + result.getDeviceId() + " set to " + humidvalue);
			} else if(dev instanceof DevTemperature) {
                double tempvalue = Double.parseDouble(value);
				((DevTemperature)dev).setValue(tempvalue);

				IHUtils.logDebug(TAG, "updateDevice : temperature " + result.getDeviceId() + " set to " + tempvalue);
			} else if(dev instanceof DevPressure) {
				double presvalue = Double.parseDouble(value);
				((DevPressure)dev).setValue(presvalue);

				IHUtils.logDebug(TAG, "updateDevice : pressure " + result.getDeviceId() + " set to " + presvalue);
			} else if(dev instanceof DevWind) {
				double windvalue = Double.parseDouble(value);
				((DevWind)dev).setValue(windvalue);

				IHUtils.logDebug(TAG, "updateDevice : windspeed " + result.getDeviceId() + " set to " + windvalue);
			} else if(dev instanceof DevLuminosity) {
				double luminvalue = Double.parseDouble(value);
				((DevLuminosity)dev).setValue(luminvalue);

				IHUtils.logDebug(TAG, "updateDevice : luminosity " + result.getDeviceId() + " set to " + luminvalue);
			} else if(dev instanceof DevUV) {
				double uvvalue = Double.parseDouble(value);
				((DevUV)dev).setValue(uvvalue);

				IHUtils.logDebug(TAG, "updateDevice : uv " + result.getDeviceId() + " set to " + uvvalue);
			} else if(dev instanceof DevElectricity) {
                double power = Double.parseDouble(value);
				((DevElectricity)dev).setCurPower(power);

				IHUtils.logDebug(TAG, "updateDevice : electricity " + result.getDeviceId() + " set to " + power);
			} else if(dev instanceof DevMultiSwitch) {
				((DevMultiSwitch)dev).setStatus(value);

				IHUtils.logDebug(TAG, "updateDevice : multiswitch " + result.getDeviceId() + " set to " + value);
			} else if(dev instanceof DevGenericSensor) {
				// A generic sensor with a value list shows the label of the entry whose code
				// equals the value, ignoring case. If no code matches, the sensor keeps its
				// previous value.
				List<EedomusValueList> values = ((EedomusPeriph) dev.getCustomData()).value_list;
				DevGenericSensor sensor = (DevGenericSensor) dev;
				if (values != null) {
					for(EedomusValueList val : values) {
						if(((String) val.get(0)).equalsIgnoreCase(value)) {
							sensor.setValue((String) val.get(1));
							IHUtils.logDebug(TAG, "updateDevice : genericsensor " + result.getDeviceId() + " set to " + val.get(1));
							break;
						}
					}
				} else {
					try {
						if (value.contains(".")) {
							// Without a value list, decimal values are shown with two decimals in
							// the default locale, so "21.456" becomes "21.46". A non-numeric value
							// containing a dot is kept unchanged.
							value = String.format("%.02f", Double.parseDouble(value));
						}
					} catch(NumberFormatException nfe) { /* Ignore */ }
					sensor.setValue(value);
				}
			} else if(dev instanceof DevRain) {
                double rainval = Double.parseDouble(value);

				((DevRain)dev).setInstantRain(rainval);

				IHUtils.logDebug(TAG, "updateDevice : rain " + result.getDeviceId() + " set to " + rainval);
			} else if(dev instanceof DevShutter) {
				// Shutter positions must be integers; a value such as "50.5" throws and is logged
				// by the outer catch.
				int shutval = Integer.parseInt(value);
				((DevShutter)dev).setPosition(shutval);

				IHUtils.logDebug(TAG, "updateDevice : shutter " + result.getDeviceId() + " set to " + shutval);
			} else if(dev instanceof DevCamera) {
				String camurl = getCamSnapUrl(result);
				((DevCamera)dev).setSnapshotURL(camurl);
                IHUtils.logDebug(TAG, "updateDevice : cam snapurl " + camurl);
			} else if(dev instanceof DevDoor) {
				// Door, motion, smoke and flood sensors share one rule: tripped only at exactly
				// 100. The last trip time comes from the change date when it parses.
				int opval = Integer.parseInt(value);
				((DevDoor)dev).setTripped((opval) == 100);
				Date d = result.getLastDateChangeObj();
				if (d != null) {
					((DevDoor)dev).setLastTrip(d.getTime());
				}

				IHUtils.logDebug(TAG, "updateDevice : opened " + value);
			} else if(dev instanceof DevMotion) {
				int opval = Integer.parseInt(value);
				((DevMotion)dev).setTripped((opval) == 100);
				Date d = result.getLastDateChangeObj();
				if (d != null) {
					((DevMotion)dev).setLastTrip(d.getTime());
				}

				IHUtils.logDebug(TAG, "updateDevice : movement " + value);
			} else if(dev instanceof DevSmoke) {
				int opval = Integer.parseInt(value);
				((DevSmoke)dev).setTripped((opval) == 100);
				Date d = result.getLastDateChangeObj();
				if (d != null) {
					((DevSmoke)dev).setLastTrip(d.getTime());
				}

				IHUtils.logDebug(TAG, "updateDevice : smoke " + value);
			} else if(dev instanceof DevThermostat) {
				// A bad set point is caught here rather than by the outer catch, so the
				// thermostat's last change time is still updated.
				try {
					double opval = Double.parseDouble(value);
					((DevThermostat)dev).setSetPoint(opval);
					IHUtils.logDebug(TAG, "updateDevice : thermo1 " + value);
				} catch(Exception e) {
					IHUtils.logWarnWithError(TAG, "Error getting thermostat value", e);
				}
			} else if(dev instanceof DevFlood) {
				int opval = Integer.parseInt(value);
				((DevFlood)dev).setTripped((opval) == 100);
				Date d = result.getLastDateChangeObj();
				if (d != null) {
					((DevFlood)dev).setLastTrip(d.getTime());
				}

				IHUtils.logDebug(TAG, "updateDevice : flood " + value);
			}
			
			// Set last change time
			Date time = result.getLastDateChangeObj();
			if(time != null) {
				dev.setLastChanged(time.getTime());
			}
		} catch(NumberFormatException nfe) {
			// Parse errors are logged with the device id and class; the device keeps its previous
			// state and change time.
			IHUtils.logWarnWithError(TAG, "Could not parse value for device " +
					result.getDeviceId() + " " + dev.getClass().getName(), nfe);
		}
	}

	/**
	 * This method updates the current temperature of a thermostat from its description on eedomus.
	 * @param result Last value for the device.
	 * @param dev The IHDevice to update.
	 */
	private void updateThermoDevice(EedomusLastValue result, DevThermostat dev) {
		// Copies a child temperature sensor's value into the thermostat's current temperature. A
		// null value is ignored, and a non-numeric one is logged.
		String value;

		try {
			value = result.getLastValue();

			if(value == null) {
				return;
			}

			dev.setCurTemp(Double.parseDouble(value));
			IHUtils.logDebug(TAG, "updateDevice : thermotemp " + value);
		} catch(NumberFormatException nfe) {
			IHUtils.logWarnWithError(TAG, "Could not parse value for device2 " +
					result.getDeviceId() + " " + dev.getClass().getName(), nfe);
		}
	}
	
	// =============
	// == Methods ==
	// =============

	@Override
	public void clearCache() {
		// Clears both in-memory copies, so the next getGroups or getDevices call reloads the panel
		// list.
		panelList = null;
		strPanelList = null;

		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId,Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		// Also removes the preference copy, so that reload must go to the server instead of
		// reading a stale cache.
		ed.remove("eedomus_panellist");
		ed.commit();
	}

	@Override
	public boolean getCameraSnapshotCapability(DevCamera dev) {
		// A camera counts as snapshot-capable whenever a URL object is set, even one built from an
		// empty string.
		return (dev.getSnapshotURL() != null);
	}
	
	@Override
	public HashMap<String, String> getCameraSnapshotHeaders(DevCamera dev) {
		return null;
	}

	@Override
	public HttpGet getCameraSnapshotURL(DevCamera dev) {
		// Asks the box for the camera's latest value so the snapshot URL points to the newest
		// image, and falls back to the URL stored on the device if that fails.
		String url = null;
		ObjectMapper mapper = IHUtils.createMapper();
		
		try {
			String jsonUrl = "json_last_values.php?cm_list=" + dev.getRawId();
			
			// Passes true, so this request always goes to the cloud host, skipping the local IP
			// and the local retry.
			String json = sendRequestToEedomus(jsonUrl, true);
			if (json != null) {
				EedomusLastValues resp = mapper
						.readValue(json, EedomusLastValues.class);

				if (resp != null && resp.size() > 0) {
					for (EedomusLastValue res : resp) {
						// Only the entry whose id equals the camera's raw id is used; if several
						// match, the last one wins.
						if (String.valueOf(res.getDeviceId()).equals(dev.getRawId())) {
							url = getCamSnapUrl(String.valueOf(res.getDeviceId()), res.getLastDateChange(), res.getLastValue());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logErrorMessage(TAG, "Error getting camera image URL");
		}

		if(url != null) {
			return new HttpGet(url);
		}
		
		// Reached when the request, parsing or matching produced no URL.
		return dev.getSnapshotURL();
	}

	@Override
	public boolean getCameraStreamCapability(DevCamera dev) {
		// The connector offers snapshots only, never a live stream.
		return false;
	}

	@Override
	public String getCameraURL(DevCamera dev) {
		return dev.getURL();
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
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void getDevices(boolean forceReload) throws ConnectorException {
		// Reuses the panel list loaded by getGroups unless it is missing or a reload is requested,
		// so the two calls normally share one download.
		if (panelList == null || forceReload
				|| mForceFullDataReload) {
			getPanelList(forceReload);
		}

		// Unlike getGroups, a missing panel list here is an error, because no devices can be built
		// without it.
		if (panelList == null || panelList.periphs == null) {
			throw new ConnectorException(this, "eedomus : Could not get devices infos.");
		}

		// Order the list
		List<EedomusPeriph> sortedPeriphList = new LinkedList<EedomusPeriph>();
		for (EedomusPeriph periphDef : panelList.periphs) {
			sortedPeriphList.add(periphDef);
		}

		// Sorting by controller_module_id means a parent with a lower id is added before its
		// children, so the parent lookup below can find it. Equal ids compare as 0.
		Collections.sort(sortedPeriphList,
				new Comparator<EedomusPeriph>() {
					@Override
					public int compare(EedomusPeriph lhs, EedomusPeriph rhs) {
						if (lhs.controller_module_id == rhs.controller_module_id) {
							return 0;
						}
						
						if(lhs.controller_module_id < rhs.controller_module_id) {
							return -1;
						}

						return 1;
					}
				});

		// Get groups
		IHGroup ihGroup;

		// Assign to groups
		for (EedomusPeriph periph : sortedPeriphList) {
			ihGroup = null;
			// Peripherals with a room use that room's group. If getGroups skipped the room, for
			// example room 1 while hidden rooms are off, the lookup gives null and the peripheral
			// is skipped.
			if (periph.room_id > 0) {
				ihGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(periph.room_id));
			} else if (eedomusShowNoroom) {
				ihGroup = mIHm.getOrCreateDefaultGroup();
			}

			// No group means the peripheral is not shown at all: either its room was not created,
			// or it has no room and eedomusShowNoroom is false.
			if (ihGroup == null) {
				continue;
			}

			// Ignore devices that are inactive within eedomus
			if (periph.active == 0) {
				// Inactive peripherals are dropped before any type matching.
				continue;
			}

			// Create device
			IHDevice devCreated = null;

			// Parent device
			IHDevice parentDev = null;
			// The parent is found only if it was already added, which the sort above helps ensure.
			// It is used only to link temperature sensors to thermostats.
			if (periph.parent_controller_module_id > 0) {
				parentDev = mIHm.findDeviceFromUniqueID(
						mPrefix + "D_" + periph.parent_controller_module_id);
			}

			// Controller on / off
			if ((periph.module_id == 3 && periph.sub_type.equalsIgnoreCase("binary")) ||
					((periph.module_id == 58 || periph.module_id == 124 || periph.module_id == 122
							|| periph.module_id == 125 || periph.module_id == 78)
							&& (periph.utilisation_id == 1 || periph.utilisation_id == 2)
							&& periph.value_list.size() == 2)) {
				// The branches below are tested in order and the first match wins. For example,
				// module 58 with utilisation 1 or 2 and exactly two values becomes a switch here;
				// with utilisation 1 and more than two values it becomes a dimmer; any other case
				// falls through to the multi-value branch.
				devCreated = new DevSwitch(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				// Other binary switches
			} else if ((periph.module_id == 30 && periph.sub_type.equalsIgnoreCase("binary")) ||
					((periph.module_id == 55) && periph.sub_type.equalsIgnoreCase("binary"))) {
				devCreated = new DevSwitch(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				// Lock
			} else if (((periph.module_id == 53) || (periph.module_id == 104))
					&& periph.sub_type.equalsIgnoreCase("binary")) {
				devCreated = new DevLock(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				// Dimmer
			} else if ((periph.module_id == 3 && periph.sub_type.equalsIgnoreCase("analog")) ||
					(periph.module_id == 58 || periph.module_id == 124 || periph.module_id == 122
							|| periph.module_id == 125 || periph.module_id == 78)
							&& periph.utilisation_id == 1 && periph.value_list.size() > 2) {
				// The dimmer condition shares module ids with the switch branch above, so it only
				// sees peripherals the switch test rejected.
				devCreated = new DevDimmer(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				// Multi-value
			} else if (periph.value_list != null && periph.value_list.size() >= 1
					&& (periph.module_id == 41 || periph.module_id == 11 || periph.module_id == 48
						|| periph.module_id == 82 || periph.module_id == 58 || periph.module_id == 33
						|| periph.module_id == 68 || periph.module_id == 67 || periph.module_id == 95
						|| periph.module_id == 124
						|| ((periph.module_id == 122 || periph.module_id == 78) && periph.utilisation_id != 109))) {

				// If the value list is not empty and is some sort of
				// multiswitch, instanciate a DevMultiSwitch
				devCreated = new DevMultiSwitch(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				// Create available values map
				LinkedHashMap<String, CustomAction> availMap = new LinkedHashMap<String, CustomAction>();

				// Only entries whose fourth element is the number 1 become selectable choices.
				// Each is keyed by its value code and labelled with its text, in list order.
				for (EedomusValueList val : periph.value_list) {
					if (val.get(3) instanceof Number && ((Number) val.get(3)).intValue() == 1) {
						availMap.put((String) val.get(0), new CustomAction((String) val.get(0), (String) val.get(1)));
					}
				}

				((DevMultiSwitch) devCreated).setAvailableValues(availMap);

				// Humidity
			} else if (((periph.module_id == 45) || ((periph.module_id == 15) && periph.type.equalsIgnoreCase("humidity"))) ||
					((periph.module_id == 59 || periph.module_id == 51 || periph.module_id == 79 || periph.module_id == 123
								|| periph.module_id == 126)
									&& periph.utilisation_id == 22)) {
				// Each measurement branch adds a generic graph dimension of its data type. It
				// takes the unit from the box only when value_unit is non-empty.
				devCreated = new DevHygrometry(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				((DevHygrometry)devCreated).addGraphDimension(new GraphDimension(((DevHygrometry)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
				if(!periph.value_unit.equals("")) {
					((DevHygrometry)devCreated).updateUnitFromBox(Unit.DATA_TYPE_HYGROMETRY, periph.value_unit);
				}

				// Temp
			} else if (periph.module_id == 2 ||
					((periph.module_id == 15) && periph.type.equalsIgnoreCase("temperature")) ||
					((periph.module_id == 59 || periph.module_id == 51 || periph.module_id == 79 || periph.module_id == 123
							|| periph.module_id == 126) && periph.utilisation_id == 7) ||
					((periph.module_id == 15) && (periph.type != null) && (periph.type.equals("dewpoint")))) {

				// Peripheral is temperature and linked to parent thermostat.
				if (parentDev != null && parentDev instanceof DevThermostat) {
					// A temperature sensor whose parent is a thermostat creates no device. Its id
					// is recorded so polling writes its readings into the thermostat's current
					// temperature.
					tempThermoMapping.put(periph.controller_module_id, ((DevThermostat)parentDev));
				} else {
					// Standalone temperature sensor
					if (periph.type != null && periph.type.equals("dewpoint")) {
						// Dewpoint sensors get a localized fixed name, which getName presumably
						// returns instead of the box name when building the system name below.
						periph.custom_name = mIHm.getContext().getString(R.string.dewpoint);
					}
					devCreated = new DevTemperature(this,
							mPrefix + "D_" + String.valueOf(periph.controller_module_id));
					((DevTemperature)devCreated).addGraphDimension(new GraphDimension(((DevTemperature)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE));
					if(!periph.value_unit.equals("")) {
						((DevTemperature)devCreated).updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, periph.value_unit);
					}
				}

				// Pressure
			} else if (((periph.module_id == 15) && periph.type.equalsIgnoreCase("pressure")) ||
				((periph.module_id == 123 || periph.module_id == 126) && periph.utilisation_id == 32)) {
				devCreated = new DevPressure(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				((DevPressure)devCreated).addGraphDimension(new GraphDimension(((DevPressure)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_PRESSURE));
				if(!periph.value_unit.equals("")) {
					((DevPressure)devCreated).updateUnitFromBox(Unit.DATA_TYPE_PRESSURE, periph.value_unit);
				}

				// Wind
			} else if (((periph.module_id == 15) && periph.type.equalsIgnoreCase("windspeed")) ||
				((periph.module_id == 123 || periph.module_id == 126) && periph.utilisation_id == 29)) {
				devCreated = new DevWind(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				((DevWind)devCreated).addGraphDimension(new GraphDimension(((DevWind)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_WIND));
				if(!periph.value_unit.equals("")) {
					((DevWind)devCreated).updateUnitFromBox(Unit.DATA_TYPE_WIND, periph.value_unit);
				}

				// UV
			} else if (((periph.module_id == 15) && periph.type.equalsIgnoreCase("uv")) ||
				((periph.module_id == 123 || periph.module_id == 126) && periph.utilisation_id == 31)) {
				devCreated = new DevUV(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				((DevUV)devCreated).addGraphDimension(new GraphDimension(((DevUV)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_UV));
				if(!periph.value_unit.equals("")) {
					((DevUV)devCreated).updateUnitFromBox(Unit.DATA_TYPE_UV, periph.value_unit);
				}

			// Luminosity
			} else if ((periph.module_id == 36 || (periph.module_id == 35 && periph.utilisation_id == 24)
						|| (periph.module_id == 46 && periph.utilisation_id == 24)
						|| (periph.module_id == 126 && periph.utilisation_id == 24))) {
				devCreated = new DevLuminosity(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				((DevLuminosity)devCreated).addGraphDimension(new GraphDimension(((DevLuminosity)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_LUMINOSITY));
				if(!periph.value_unit.equals("")) {
					((DevLuminosity)devCreated).updateUnitFromBox(Unit.DATA_TYPE_LUMINOSITY, periph.value_unit);
				}

			// Electricity
			} else if ((periph.module_id == 25) || (periph.module_id == 52) ||
					(periph.module_id == 37) || (periph.module_id == 44)) {
				devCreated = new DevElectricity(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				((DevElectricity)devCreated).addGraphDimension(new GraphDimension(((DevElectricity)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITY));
				if(!periph.value_unit.equals("")) {
					((DevElectricity)devCreated).updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITY, periph.value_unit);
				}

			// Door / window sensor
			} else if (periph.module_id == 1 || ((periph.module_id == 59
					 || periph.module_id == 51 || periph.module_id == 79 || periph.module_id == 123 || periph.module_id == 126)
					&& (periph.utilisation_id == 10 || periph.utilisation_id == 11 || periph.utilisation_id == 12))) {
				// Door, motion, smoke and flood sensors are created armed, so a polled value of
				// 100 shows as tripped.
				devCreated = new DevDoor(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				((DevDoor)devCreated).setArmed(true);

			// Motion sensor
			} else if (periph.module_id == 17 ||
					(periph.module_id == 59 && periph.utilisation_id == 37) ||
					(periph.module_id == 51 && periph.utilisation_id == 37) ||
					(periph.module_id == 123 && periph.utilisation_id == 37) ||
					(periph.module_id == 126 && periph.utilisation_id == 37) ||
					(periph.module_id == 79 && periph.utilisation_id == 37)) {
				devCreated = new DevMotion(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				((DevMotion)devCreated).setArmed(true);

			// Number type
			} else if (periph.module_id == 51 || periph.module_id == 49 ||
					(periph.module_id == 11 && (periph.action == 0 || periph.value_list == null)) ||
					periph.module_id == 59 || periph.module_id == 62 ||
					periph.module_id == 96 || periph.module_id == 97 || periph.module_id == 79 || periph.module_id == 123 ||
					(periph.module_id == 15 && (periph.type != null) && (periph.type.equals("visibility")))) {

				// Visibility readings get a localized fixed name, the same way as dewpoint above.
				if (periph.type != null && periph.type.equals("visibility")) {
					periph.custom_name = mIHm.getContext().getString(R.string.visibility);
				}
				devCreated = new DevGenericSensor(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				((DevGenericSensor) devCreated).addGraphDimension(new GraphDimension(((DevGenericSensor) devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_UNKNOWN));
				if (!periph.value_unit.equals("")) {
					((DevGenericSensor) devCreated).updateUnitFromBox(Unit.DATA_TYPE_UNKNOWN, periph.value_unit);
				}

			// Rain sensor
			} else if ((periph.module_id == 15) && periph.type.equalsIgnoreCase("precip")) {
				devCreated = new DevRain(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				
				((DevRain)devCreated).addGraphDimension(new GraphDimension(((DevRain)devCreated), GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_RAIN));
				if(!periph.value_unit.equals("")) {
					((DevRain)devCreated).updateUnitFromBox(Unit.DATA_TYPE_RAIN, periph.value_unit);
				}
			
			// Shutter
			} else  if (periph.module_id == 42 ||
						(periph.module_id == 122 && periph.utilisation_id == 109) ||
						(periph.module_id == 125 && periph.utilisation_id == 109) ||
						(periph.module_id == 78 && periph.utilisation_id == 109)) {
					// Shutters start with stop capability off and gain it only if their value list
					// offers code "240" with flag 1, the same code stopShutter sends.
					devCreated = new DevShutter(this,
							mPrefix + "D_" + String.valueOf(periph.controller_module_id));
					
					// If our shutter has a stop action, we assign the stop interface
					((DevShutter) devCreated).setDimCapable(true);
					((DevShutter) devCreated).setPulseCapable(false);
					((DevShutter) devCreated).setStopCapable(false);

					for (EedomusValueList val : periph.value_list) {
						String key = (String) val.get(0);
						int value;

						// Check the value list so as to know if we have a STOP capability
						// val.get(3) can be an Integer or a Double. We must cast to the right type !
						if (val.get(3) instanceof Integer) {
							// The fourth element can parse as Integer or Double, so both are read
							// as int. Any other type counts as 0, so that entry never enables
							// stop.
							value = (int) val.get(3);
						} else {
							try {
								value = ((Double) val.get(3)).intValue();
							} catch (Exception e) {
								IHUtils.logWarnWithError(TAG, "Could not read shutter position", e);
								value = 0;
							}
						}

						// Only code "240" with flag 1 enables stop; other entries leave the
						// capability unchanged.
						if (key != null && key.equals("240") && value == 1) {
							((DevShutter) devCreated).setStopCapable(true);
						}
					}

				//Camera
			} else if (periph.module_id == 7) {
				// The initial snapshot URL comes from the panel list data; getCameraSnapshotURL
				// later refreshes it on demand.
				devCreated = new DevCamera(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				
				((DevCamera)devCreated).setSnapshotURL(getCamSnapUrl(periph));
				
			//Karotz 
			} else if (periph.module_id == 47) {
				devCreated = new DevKarotz(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				
				DevKarotz kar = (DevKarotz)devCreated;
				
				// Only the predefined texts added below can be spoken, and karotzSay maps a chosen
				// text back to its value code.
				kar.setCanSayFreeText(false);
				
				// Add predefined values
				for(EedomusValueList lst : periph.value_list) {
					// Each non-empty label becomes a predefined text; empty or null labels are
					// skipped.
					String data = (String) lst.get(1);
					if(data != null && !data.equals("")) {
						kar.addPredefinedText(data);
					}
				}
				
			//Smoke 
			} else if (periph.module_id == 32 || 
					((periph.module_id == 123 || periph.module_id == 126) && periph.utilisation_id == 36)) {
				devCreated = new DevSmoke(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				
				((DevSmoke)devCreated).setArmed(true);

			//Flood
			} else if (periph.module_id == 29) {
				devCreated = new DevFlood(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));

				((DevFlood)devCreated).setArmed(true);

			// Scenes
			} else if (periph.module_id == 65) {
				// Scenes are added inside handleScene, so devCreated stays null and the shared
				// setup below is skipped for them.
				handleScene(periph, ihGroup);
			
			// Thermo 
			} else if (periph.module_id == 43) {
				// Only the single main set point is supported, with whole-degree steps matching
				// the rounding in setThermostatSetPoint.
				devCreated = new DevThermostat(this,
						mPrefix + "D_" + String.valueOf(periph.controller_module_id));
				
				((DevThermostat)devCreated).setEnergyCapable(false);
				((DevThermostat)devCreated).setModeCapable(false);
				((DevThermostat)devCreated).setFanCapable(false);
				((DevThermostat)devCreated).setDualSetPointsCapable(false);
				((DevThermostat)devCreated).setStep(1.0);
				
			} else {
                // Unmatched peripherals are only logged and create no device.
                IHUtils.logWarn(TAG, "Ignoring unimplemented device type '" + periph.module_name + "' (" + periph.module_id + ")");
			}
				
			if(devCreated != null) {
				devCreated.setSystemName(periph.getName());
				// The raw id is the controller id, used by polling and by every command URL.
				devCreated.setRawId(String.valueOf(periph.controller_module_id));

				// We handle visibility here.
				if (periph.hidden == 1) {
					devCreated.setHiddenFromBox();
				}
				// Save the original device to the custom part.
				devCreated.setCustomData(periph);

				// Include the device in its group
				devCreated.addGroup(ihGroup);

				devCreated.setAntiFlipFlop(true);
				
				// Add custom actions
				if (periph.macro_list != null && periph.macro_list.size() > 0) {
					for (EedomusMacro macro : periph.macro_list) {

						// Skip macros whose name contains [X]
						if (macro.getName().toLowerCase().indexOf("[x]") != -1) {
							// Macros whose name contains "[x]", in any case, are not offered as
							// custom actions.
							continue;
						}
						
						// The macro id becomes the action id, which launchCustomAction sends as
						// macro_id.
						devCreated.addCustomAction(new CustomAction(String.valueOf(macro.getId()), macro.getName()));
					}
				}

				// Add to device list
				mIHm.addDevice(devCreated);

			}
		}
		
		// Records how many devices this connector now owns, scenes included, and marks the
		// connector as loaded.
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		mShouldReload = false;
	}

	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device,
			int dimension, Date startDate, Date endDate) {
		// Fetches one chart series for a device between two dates. It returns the points as (x, y)
		// pairs, or null when the dates cannot be formatted or the request or parsing fails.
		ObjectMapper mapper = IHUtils.createMapper();
		List<Map.Entry<Long, Double>> result = null;
		String startDateStr = null;
		String endDateStr = null;

		try {
			// Take care of dates (roughly)
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// Only the calendar day is kept, so any time of day in the range is ignored; both ends
			// are sent as whole days.
			startDateStr = df.format(startDate);
			endDateStr = df.format(endDate);
		}catch (Exception e) {
			IHUtils.logError(TAG, "Could not format graph dates", e);
		}

		// Try to load data from server
		if (startDateStr != null && endDateStr != null) {
			// The _dc parameter is the current time in milliseconds, so each request URL differs
			// from the last.
			String url ="chart/chart_data.php" +
				"?controller_module_id=" + device.getRawId() +
				"&chart_draw_line=1&start_date=" + startDateStr +
				"&end_date=" + endDateStr + "&chart_format=all&serie_type=line" +
				"&_dc=" + System.currentTimeMillis();
			
			IHUtils.logDebug(TAG, "Getting graph data " + url);
			
			try {
				// Forced to the cloud host, like the camera request.
				String resp = sendRequestToEedomus(url, true);
				// A null reply throws here; the catch logs it and the method returns null.
				IHUtils.logDebug(TAG, "Got Graph data response : " + resp.substring(0, Math.min(70, resp.length())));
				EedomusChart chart = mapper.readValue(resp, EedomusChart.class);

				// Only the first series is used. A series with no data list gives null, and an
				// empty data list gives an empty result.
				if (chart != null && chart.series != null && chart.series.size() >= 1) {
					EedomusSerie serie = chart.series.get(0);
					if (serie != null && serie.data != null) {
						result = new ArrayList<Map.Entry<Long, Double>>();
						for(EedomusData data : serie.data) {
							result.add(new AbstractMap.SimpleEntry<Long,Double>(data.getX(), data.getY()));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                IHUtils.logError(TAG, "Error parsing EedomusChart data",e);
			}
		}

		// Null means no data could be loaded, while an empty list means the server returned a
		// series with no points.
		return result;
	}

	@Override
	public void getGroups(boolean forceReload) throws ConnectorException {

		IHUtils.logInfo(TAG, "getGroups " + panelList + " - " + forceReload + " - " + mForceFullDataReload);
		// Loads the panel list when needed. A missing list or missing rooms simply creates no
		// groups, without raising an error.
		if (panelList == null || forceReload
				|| mForceFullDataReload) {
			getPanelList(forceReload);
		}

		if (panelList == null || panelList.rooms == null) {
			return;
		}

		IHGroup igrp;

		// Add groups
		for (int i = 0; i < panelList.rooms.size(); i++) {
			EedomusRoom room = panelList.rooms.get(i);
			
			IHUtils.logInfo(TAG, "getGroups found room '" + room.getName() + "'");
			// Room 1 is hidden unless eedomusShowInvisibleroom is set, and rooms with non-positive
			// ids are never created.
			if ((room.getId() == 1) && (! eedomusShowInvisibleroom)) {
				continue;
			} else if (room.getId() <= 0) {
				continue;
			}
			// The group id "<prefix>G_<roomId>" must match the lookup in getDevices, or devices of
			// that room are skipped.
			igrp = new IHGroup(mIHm, mPrefix + "G_" + String.valueOf(room.getId()), this);
			igrp.setName(room.getName());
			mIHm.addGroup(igrp);
		}
	}

	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(),
				CONN_ICON);
	}

	@Override
	public boolean setLockStatusFromUI(DevLock dev, boolean value) {
		// Locks use the same 100/0 encoding as switches, and updateDevice reads "100" back as
		// locked.
		return sendStatusToBox(dev, (value ? 100 : 0));
	}
	
	@Override
	public boolean setSwitchStatus(DevSwitch dev, boolean val) {
		return sendStatusToBox(dev, (val ? 100 : 0));
	}
	
	@Override
	public boolean setShutterPosition(DevShutter dev, Integer val) {
		// The position integer is sent as its decimal string.
		return sendStatusToBox(dev, val);
	}
	
	@Override
	public boolean setDimmerValue(IDimmableDevice dev, int newVal) {
		// The dimmer level is sent as is; polling later reads the same number back into
		// setDimValue.
		return sendStatusToBox((IHDevice) dev, newVal);
	}
	
	@Override
	public void karotzSay(DevKarotz dev, String txt) {
		// Finds the value code whose label equals the text. With duplicate labels the last match
		// wins, and a non-numeric code is skipped.
		Integer actionId = null;

		for(EedomusValueList lst : ((EedomusPeriph) dev.getCustomData()).value_list) {
			if(txt.equals(lst.get(1))) {
				try {
					actionId = Integer.parseInt((String) lst.get(0));
				} catch (Exception e) {
                    e.printStackTrace();
				}
			}
		}
		
		// A text that matches no predefined label sends nothing.
		if (actionId == null) {
			return;
		}
		
		IHAsyncTask<Object,Void,Boolean> task = new IHAsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				ObjectMapper mapper = IHUtils.createMapper();

				IHDevice ihd = (IHDevice)params[0];
				Integer val = (Integer)params[1];
				
				EedomusPeriph deviceCustomData = (EedomusPeriph)ihd.getCustomData();
				
		        // The command uses the same URL shape as sendStatusToBoxSync, but without encoding
		        // since the value is an integer.
		        String url = "output_exec.php?mobile=1&controller_module_id=" +  ihd.getRawId() + "&last_action=" + val +
							 "&type=" + deviceCustomData.type + "&module_id=" + deviceCustomData.module_id;
				IHUtils.logDebug(TAG, "ActionKarotz " + url);
				
				Boolean res = false;
	            try {
	    			EedomusResponse response = mapper.readValue(sendRequestToEedomus(url, false), EedomusResponse.class);
	    			// This reply counts as success when success is "true", and the result is not
	    			// reported back to the caller.
	    			if(response != null && response.success != null && response.success.equalsIgnoreCase("true")) {
	    				res = true;
	    			}
	            } catch (Exception e) {
	            	res = false;
	            }

				return res;
			}
		};
		task.launch(dev, actionId);
	}
	
	
	@Override
	public boolean launchCustomAction(IHDevice dev, CustomAction action, String option) {
		// Runs the macro in the background; the task's result is computed but not returned to the
		// caller.
		IHAsyncTask<Object,Void,Boolean> task = new IHAsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				ObjectMapper mapper = IHUtils.createMapper();

				IHDevice ihd = (IHDevice)params[0];
				CustomAction macro = (CustomAction)params[1];
	
		        // Sends the device's raw id with the macro id that getDevices stored as the action
		        // id.
		        String url = "macro_exec.php?mobile=1&controller_module_id=" +  ihd.getRawId() + "&macro_id=" + macro.getId();        
				IHUtils.logDebug(TAG, "ActionMacro " + url);
				
				Boolean res = false;
	            try {
	    			EedomusResponse response = mapper.readValue(sendRequestToEedomus(url, false), EedomusResponse.class);
					// Success here is success "1", the same test as sendStatusToBoxSync.
					if(response != null && response.success != null && response.success.equalsIgnoreCase("1")) {
	    				res = true;
	    			}
	            } catch (Exception e) {
	            	res = false;
	            }

				return res;
			}
		};

		task.launch(dev, action);

		// Always returns true right after launching, whatever the box later answers.
		return true;
	}
	
	@Override
	public boolean launchScene(DevScene dev) {
		// Unlike the other setters, this runs the request on the calling thread and returns the
		// box's real answer.
		return sendStatusToBoxSync(dev, dev.getSceneParam());
	}

	@Override
	public void savePrefs() {
		super.savePrefs();

		// Save panel list in prefs
		if (panelList != null && strPanelList != null) {
			// The panel list is written only after one has been loaded, so a later getPanelList
			// can read it back without a network call.
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId,Context.MODE_PRIVATE);
			Editor ed = prefs.edit(); 
			ed.putString("eedomus_panellist", strPanelList);
			ed.commit();
		}
	}

	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch mswitch, CustomAction action) {
		// The chosen value code, taken from the available-values map built in getDevices, is sent
		// as last_action.
		return sendStatusToBox((IHDevice) mswitch, action.getId());
	}
	
	@Override
	public boolean setThermostatSetPoint(DevThermostat dev, int mode, Double newSetPoint) {
		EedomusPeriph deviceCustomData = (EedomusPeriph)dev.getCustomData();
		// Only module 43 thermostats accept set points. Other devices, and any mode other than 0,
		// return true without sending anything.
		if(deviceCustomData.module_id != 43) {
			return true;
		}
		
		// Only the main set point is handled
		if(mode != 0) {
			return true;
		}

		IHAsyncTask<Object,Void,Boolean> task = new IHAsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				ObjectMapper mapper = IHUtils.createMapper();

				IHDevice ihd = (IHDevice)params[0];
				String setPoint = (String)params[1];

				EedomusPeriph deviceCustomData = (EedomusPeriph)ihd.getCustomData();

		        String url = "output_exec.php?mobile=1&controller_module_id=" +  ihd.getRawId() + "&last_action=" + setPoint +
						"&type=" + deviceCustomData.type + "&module_id=" + deviceCustomData.module_id;
				IHUtils.logDebug(TAG, "ActionThermo " + url);

				Boolean res = false;
	            try {
	    			EedomusResponse response = mapper.readValue(sendRequestToEedomus(url, false), EedomusResponse.class);
	    			// Success for set point commands is success "true".
	    			if(response != null && response.success != null && response.success.equalsIgnoreCase("true")) {
	    				res = true;
	    			}
	            } catch (Exception e) {
	            	res = false;
	            }

				return res;
			}
		};

		// The set point is rounded to a whole number, matching the step of 1.0 set in getDevices.
		// For example, 20.5 is sent as "21" and 20.4 as "20".
		String setp = String.valueOf(Math.round(newSetPoint));
		
		task.launch(dev, setp);
		
		return true;
	}
	
	@Override
	public void startRefresh() {
		// The mRefreshing guard keeps repeated calls from posting several parallel refresh chains.
		if(!mRefreshing) {
			if(mRefreshHandler == null) {
				mRefreshHandler = new Handler();
			}
			
			// The first refresh runs 500 ms after starting; later runs are scheduled by the task
			// itself.
			mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			mRefreshing = true;
		}
	}
	
	@Override
	public void stopRefresh() {
		// Removes only the pending post. A refresh already running sees mRefreshing false in
		// onPostExecute and does not reschedule.
		if(mRefreshHandler != null && mRefreshRunnable != null) {
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
		mRefreshing = false;
	}

	/**
	 * One refresh cycle runs per post. It skips if a cycle is still in flight, stops when focus no
	 * longer allows refreshing, and otherwise polls in the background before scheduling the next
	 * cycle.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		// Non-null while a poll is in flight, and set back to null in onPostExecute.
		IHAsyncTask<Void,Void,Boolean> refreshThread = null;

		@Override
		public void run() {
			
			// A post that arrives while a poll is still running is dropped and not rescheduled;
			// the running poll schedules the next one itself.
			if(refreshThread != null) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
				return;
			}
			
			// When the focus check refuses, the whole loop stops, and startRefresh is needed to
			// resume it.
			if(!focusCountAllowsRefresh()) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}

			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
                    try {
                        refreshDevicesStatus();
                    } catch(Exception e) {
						// Errors are swallowed here, so a failed poll does not stop the loop.
						return false;
					}

                    return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					mIHm.notifyEndAction();

					// Reschedules only while refreshing is still on and the interval is at least
					// 500 ms; a shorter interval leaves just the single refresh already done.
					if (mRefreshing && refreshRate >= 500) {
						mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
					}

					// Cleared last, so a post arriving during this method still counts as busy.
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

	@Override
	public boolean stopShutter(DevShutter dev) {
		// Sends code 240, the same code whose presence in the value list enabled stop capability
		// in getDevices.
		return sendStatusToBox(dev, 240);
	}
}
