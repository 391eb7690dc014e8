/*
 * Connects the app to a Zipabox controller. It loads device definitions, either from a JSON cache
 * in this connector's preferences or by reading JSON for rooms, lights, meters, sensors, scenes
 * and thermostats, and turns them into app groups and devices. Each device is tagged with ZpLinks
 * that pair it with the box's cluster and attribute ids. A Handler-driven runnable polls last
 * values and routes each one through updateDevice by matching cluster ids. User actions become GET
 * or PUT requests built on the REST base URL, and an empty reply triggers one re-login and retry.
 * Room devices are only created when getGroups has already added the group whose id getDevices
 * looks up, and savePrefs persists whatever definitions JSON getDefinitions last loaded.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ZipaboxConfWizardActivity;
import com.galnono.common.conf.ZipaboxPrefsFragment;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.zipabox.AttributeDefinitionRest;
import com.galnono.common.connectors.zipabox.AttributeRest;
import com.galnono.common.connectors.zipabox.CameraRest;
import com.galnono.common.connectors.zipabox.ClusterEndpointRest;
import com.galnono.common.connectors.zipabox.RoomRest;
import com.galnono.common.connectors.zipabox.SceneRest;
import com.galnono.common.connectors.zipabox.ThermostatConfig;
import com.galnono.common.connectors.zipabox.ThermostatEndpointRest;
import com.galnono.common.connectors.zipabox.ThermostatPreset;
import com.galnono.common.connectors.zipabox.ThermostatRest;
import com.galnono.common.connectors.zipabox.UserSessionRest;
import com.galnono.common.connectors.zipabox.Zipabox;
import com.galnono.common.connectors.zipabox.ZpDefinitions;
import com.galnono.common.connectors.zipabox.ZpLastValue;
import com.galnono.common.connectors.zipabox.ZpLink;
import com.galnono.common.connectors.zipabox.ZpLinks;
import com.galnono.common.connectors.zipabox.ZpResponse;
import com.galnono.common.devices.ADevSensor;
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
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSiren;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Zipabox connector
 *
 */

public class IHConn_Zipabox extends IHConnector implements IDimmerHandler,
		IGraphableHandler, ILockHandler, IMultiSwitchHandler,
		IRGBLightHandler, ISceneHandler, IShutterPositionHandler,
		ISwitchHandler, IThermostatHandler, IThermostatModeHandler {
	/**
	 * Log tag passed to every IHUtils log call in this class.
	 */
	static final String TAG = "IH_Conn_Zipabox";
	static final boolean FAKEDATA = true;

	/**
	 * Connector metadata returned as-is by getName, getShortName, getDescription, getWizardClass
	 * and getIconBitmap.
	 */
	public static final String CONN_NAME = "Zipabox";
	public static final String CONN_SHORTNAME = "ZP";
	public static final int CONN_DESCRIPTION = R.string.pref_zipabox_description;
	public static final Class<?> CONN_WIZARD = ZipaboxConfWizardActivity.class;
	public static int CONN_ICON = R.drawable.system_zipabox;
	public static int CONN_PREFRESOURCE = R.xml.prefs_zipabox;

	/**
	 * Credentials and box address, read once in the constructor from this instance's preference
	 * file; an empty IP makes getBaseURL fall back to the cloud URL.
	 */
	private String zipaboxLogin;
	private String zipaboxPass;
	private String zipaboxIp;
	private String zipaboxSerial;
	/**
	 * When false, devices whose room is zero or negative are skipped, and scenes and cameras are
	 * not created at all, because they only ever go into the default group.
	 */
	private boolean zipaboxShowNoroom;

	/**
	 * Delay in milliseconds between the end of one refresh and the start of the next; the runnable
	 * stops rescheduling when this is below 500.
	 */
	private int refreshRate;

	/**
	 * Built once per class; getGraphableValues uses it to turn a graph dimension into the
	 * attribute-name suffix that picks a device link.
	 */
	private static final Map<Integer, String> attributes = createAttributes();

	// Graph dimension -> Zipabox attribute name
	private static Map<Integer, String> createAttributes() {
		// Several dimensions share a name, e.g. DATA_TYPE_CONSO_TOTAL and DATA_TYPE_ELECTRICITYACC
		// both give CUMULATIVE_CONSUMPTION, so either dimension finds the same link on an
		// electricity device.
		Map<Integer, String> attrs = new HashMap<Integer, String>();
		attrs.put(Unit.DATA_TYPE_TEMPERATURE, "TEMPERATURE");
		attrs.put(Unit.DATA_TYPE_LUMINOSITY, "LUMINANCE");
		attrs.put(Unit.DATA_TYPE_HYGROMETRY, "HUMIDITY");
		attrs.put(Unit.DATA_TYPE_CONSO_CURRENT, "CURRENT_CONSUMPTION");
		attrs.put(Unit.DATA_TYPE_CONSO_TOTAL, "CUMULATIVE_CONSUMPTION");
		attrs.put(Unit.DATA_TYPE_ELECTRICITYACC, "CUMULATIVE_CONSUMPTION");
		attrs.put(Unit.DATA_TYPE_ELECTRICITY, "CURRENT_CONSUMPTION");
		return attrs;
	}

	/**
	 * Socket timeout in milliseconds (30 s) for every IHHttpClient this instance creates; the
	 * static box listing uses its own 15 s.
	 */
	private int zpSocketTimeout = 30000;

	/**
	 * Parsed definitions shared by getGroups and getDevices; null means not loaded yet and makes
	 * either of them call getDefinitions.
	 */
	private ZpDefinitions zpDefinitions = null;
	/**
	 * JSON form of zpDefinitions, kept so savePrefs can write it to the "zipabox_definitions"
	 * cache key without serialising again.
	 */
	private String strZpDefinitions = null;

	// Refresh thread
	private Handler mRefreshHandler = null;

	// If true, definitions are reloaded from the Zipabox instead of the
	// prefs cache
	private boolean mForceFullDataReload = false;

	/**
	 * Performs one refresh per run on a background task and reschedules itself from onPostExecute,
	 * so runs never overlap and the delay counts from the end of the previous refresh.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		// Non-null while a refresh task is in flight; reset in onPostExecute so the next run can
		// start one.
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;

		@Override
		public void run() {
			// A run posted while a slow refresh is still going returns at once without
			// rescheduling; the in-flight task reposts the runnable when it finishes, so the loop
			// keeps going.
			if (refreshThread != null) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
				return;
			}
			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						IHConn_Zipabox.this.refreshDevicesStatus();
					} catch (Exception ex) {
						// Failures only change the Boolean, which onPostExecute ignores, so one
						// failed poll does not stop later polls.
						return Boolean.FALSE;
					}
					return Boolean.TRUE;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Balances notifyStartAction from onPreExecute whether the refresh succeeded
					// or not.
					IHConn_Zipabox.this.mIHm.notifyEndAction();
					// Reposts only while mRefreshing is set, so after stopRefresh a refresh still
					// in flight does not start a new cycle.
					if (IHConn_Zipabox.this.mRefreshing && IHConn_Zipabox.this.refreshRate >= 500)
						IHConn_Zipabox.this.mRefreshHandler.postDelayed(IHConn_Zipabox.this.mRefreshRunnable,
								IHConn_Zipabox.this.refreshRate);
					// Cleared after the repost is queued; the next run happens at least
					// refreshRate ms later, by which time this is null again.
					refreshThread = null;
				}

				@Override
				protected void onPreExecute() {
					IHConn_Zipabox.this.mIHm.notifyStartAction();
				}
			};
			refreshThread.launch();
		}
	};

	/**
	 * Creates the connector with no unique id; the two-argument constructor and the superclass
	 * decide what that means.
	 */
	public IHConn_Zipabox(IHMain ihm) {
		this(ihm, null);
	}

	public IHConn_Zipabox(IHMain ihm, String uniqueId) {
		super(ihm, uniqueId);

		prefFragmentClass = ZipaboxPrefsFragment.class;

		// The preference file is named by mUniqueId, so each connector instance keeps its own
		// login, address, refresh rate and definitions cache.
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(
				mUniqueId, Context.MODE_PRIVATE);
		zipaboxLogin = prefs.getString("zipabox_login", "");
		zipaboxPass = prefs.getString("zipabox_password", "");
		zipaboxIp = prefs.getString("zipabox_ip", "");
		zipaboxSerial = prefs.getString("zipabox_serial", "");
		// Defaults to true, so room-less devices, scenes and cameras are shown unless the user
		// turns this off.
		zipaboxShowNoroom = prefs.getBoolean("zipabox_shownoroom", true);

		setCommonParameters(prefs);
		// Every group and device id is built from this prefix, e.g. serial "ABC" and endpoint "42"
		// give device id "ZP_ABC_D_42", which keeps ids from different boxes apart.
		mPrefix = "ZP_" + zipaboxSerial + "_";
		// The returned value is used directly as a postDelayed delay, so it is in milliseconds.
		refreshRate = readRefreshPref(prefs, "zipabox_refresh", "5 seconds");
	};

	// Get devices lists
	private boolean getDefinitions(boolean forceRefresh)
			throws ConnectorException {
		// Fills zpDefinitions, preferring the preference cache unless the caller or
		// mForceFullDataReload asks for fresh data, and fetching with getDefinitionsImpl
		// otherwise.
		ObjectMapper mapper = IHUtils.createMapper();
		boolean retval = false;

		// Reset first so that a cache miss or a cache parse error leaves null and falls through to
		// the fetch below.
		zpDefinitions = null;
		if (!forceRefresh && !mForceFullDataReload) {
			// Is device list still in prefs cache ?
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(
					mUniqueId, Context.MODE_PRIVATE);
			strZpDefinitions = prefs.getString("zipabox_definitions", "");
			// An empty string means nothing is cached for this instance.
			if (!strZpDefinitions.equals("")) {
				IHUtils.logInfo(TAG, "Getting Definitions from prefs...");
				try {
					zpDefinitions = mapper.readValue(strZpDefinitions,
							ZpDefinitions.class);
				} catch (Exception ex) {
					// A corrupt cache is only logged; zpDefinitions stays null and the fetch below
					// replaces it.
					IHUtils.logErrorMessage(TAG,
							"Error getting Definitions from preference");
				}
			}
		}

		if (zpDefinitions == null) {
			zpDefinitions = getDefinitionsImpl();
			if (zpDefinitions != null) {
				// Keeps the fetched JSON so savePrefs can cache it for the next start.
				strZpDefinitions = zpDefinitions.jsonContent;
				// The forced-reload flag is cleared only after a successful fetch, so a failed
				// fetch is retried on the next getDevices or getGroups call.
				mForceFullDataReload = false;
				retval = true;
			}
		}
		// True only for a fresh fetch; a cache hit returns false although zpDefinitions is then
		// set.
		return retval;
	}

	/**
	 * Builds a ZpDefinitions section by section from JSON text; a section whose text is null is
	 * logged and left unset, while any exception aborts the whole load as a ConnectorException.
	 */
	private ZpDefinitions getDefinitionsImpl() throws ConnectorException {
		ZpDefinitions def = new ZpDefinitions();
		ObjectMapper mapper = IHUtils.createMapper();
		String jsonResp = null;
		// One client serves all thermostat config requests in this load and is closed in the
		// finally block.
		IHHttpClient ihhc = new IHHttpClient(zpSocketTimeout, true,
				mIHm.getContext(), mPrefix);

		// First, get ZipaBox definitions list
		IHUtils.logInfo(TAG, "Getting Zipabox definitions...");
		try {
			// Room map keys are room ids as strings; getGroups turns each key except "-1" into a
			// group id.
			jsonResp = readFileToString("testing/zipa_rooms.txt");
			if (jsonResp != null) {
				Map<String, RoomRest> rooms = mapper.readValue(jsonResp,
						new TypeReference<Map<String, RoomRest>>() {
						});
				if (rooms != null)
					def.rooms = rooms;
			} else
				IHUtils.logDebug(TAG,
						mIHm.getContext().getString(
								R.string.error_zipabox_data));

			// Light clusters later become switches, locks, RGB lights, shutters, sirens or dimmers
			// in getDevices, depending on uiType and iconType.
			jsonResp = readFileToString("testing/zipa_lights.txt");
			if (jsonResp != null) {
				Map<String, ClusterEndpointRest> lights = mapper.readValue(
						jsonResp,
						new TypeReference<Map<String, ClusterEndpointRest>>() {
						});
				if (lights != null)
					def.setLights(lights);
			} else
				IHUtils.logDebug(TAG,
						mIHm.getContext().getString(
								R.string.error_zipabox_data));

			// Meter clusters give one sensor device per defined attribute in getDevices.
			jsonResp = readFileToString("testing/zipa_meters.txt");
			if (jsonResp != null) {
				Map<String, ClusterEndpointRest> meters = mapper.readValue(
						jsonResp,
						new TypeReference<Map<String, ClusterEndpointRest>>() {
						});
				if (meters != null)
					def.setMeters(meters);
			} else
				IHUtils.logDebug(TAG,
						mIHm.getContext().getString(
								R.string.error_zipabox_data));

			jsonResp = readFileToString("testing/zipa_sensors.txt");
			if (jsonResp != null) {
				Map<String, ClusterEndpointRest> sensors = mapper.readValue(
						jsonResp,
						new TypeReference<Map<String, ClusterEndpointRest>>() {
						});
				if (sensors != null)
					def.setSensors(sensors);
			} else
				IHUtils.logDebug(TAG,
						mIHm.getContext().getString(
								R.string.error_zipabox_data));

			// Scene keys become DevScene raw ids, which launchScene sends back in
			// "scenes/<id>/run".
			jsonResp = readFileToString("testing/zipa_scenes.txt");
			if (jsonResp != null) {
				Map<String, SceneRest> scenes = mapper.readValue(jsonResp,
						new TypeReference<Map<String, SceneRest>>() {
						});
				if (scenes != null)
					def.scenes = scenes;
			} else
				IHUtils.logDebug(TAG,
						mIHm.getContext().getString(
								R.string.error_zipabox_data));

			jsonResp = readFileToString("testing/zipa_thermostats.txt");
			if (jsonResp != null) {
				Map<String, ThermostatRest> thermostats = mapper.readValue(
						jsonResp,
						new TypeReference<Map<String, ThermostatRest>>() {
						});
				if (thermostats != null) {
					// Each thermostat needs a second GET for "thermostats/<id>/config"; getDevices
					// reads the room, description and presets from that config, and skips
					// thermostats that have none.
					for (String id : thermostats.keySet()) {
						String jsonThermoConfig = sendGetRequestToZipabox(
								"thermostats/" + id + "/config", ihhc, false);
						ThermostatConfig thermostatConfig = mapper.readValue(
								jsonThermoConfig, ThermostatConfig.class);
						ThermostatRest thermostat = thermostats.get(id);
						thermostat.config = thermostatConfig;
					}
					def.thermostats = thermostats;
				}
			} else
				IHUtils.logDebug(TAG,
						mIHm.getContext().getString(
								R.string.error_zipabox_data));

			// The whole definition, including the attached thermostat configs, is serialised back
			// to JSON, so a later cache load needs no extra requests.
			jsonResp = mapper.writeValueAsString(def);
			def.jsonContent = jsonResp;
		} catch (Exception ex) {
			// The cause is logged, and callers only get a localized generic message; the partly
			// filled definition is discarded.
			IHUtils.logError(TAG, "Error getting definitions list", ex);
			throw new ConnectorException(this, mIHm.getContext().getString(
					R.string.error_zipabox_data));
		} finally {
			ihhc.close();
		}
		return def;
	}

	// Do Login to Zipabox
	private boolean login(IHHttpClient ihhc, boolean remoteConnection) {
		// Authenticates in three steps: fetch a nonce, send a hashed token, then select the
		// configured box by serial; returns true only when all three succeed.
		ObjectMapper mapper = IHUtils.createMapper();
		String baseUrl = getBaseURL(remoteConnection);
		String preUrl;
		String loginUrl;
		// A cloud base URL gets the user/init and user/login?token endpoints; a local URL gets
		// Initialize and Login?method=SHA1 with the same hash in its password parameter.
		if (baseUrl.contains("my.zipato.com")) {
			preUrl = baseUrl + "user/init";
			loginUrl = baseUrl + "user/login?username=$username&token=$totalhash";
		} else {
			preUrl = baseUrl + "Initialize";
			loginUrl = baseUrl + "Login?method=SHA1&username=$username&password=$totalhash";
		}

		boolean authenticated = false;
		try {
			// The init reply must report success and carry a nonce, otherwise no login is tried
			// and false is returned.
			String jsonResp = ihhc.executeForResponse(new HttpGet(preUrl));
			UserSessionRest userSession = mapper.readValue(jsonResp,
					UserSessionRest.class);
			if (userSession != null && userSession.success
					&& userSession.nonce != null) {
				// The token is hex(SHA-1(nonce + hex(SHA-1(password)))), with lowercase hex
				// digests of 40 characters each, so the request carries no plain password.
				String totalhash = userSession.nonce
						+ new String(Hex.encodeHex(DigestUtils
								.sha1(zipaboxPass)));
				totalhash = new String(Hex.encodeHex(DigestUtils
						.sha1(totalhash)));
				// Fills the $username and $totalhash placeholders set up above.
				loginUrl = loginUrl.replace("$username", zipaboxLogin);
				loginUrl = loginUrl.replace("$totalhash", totalhash);
				jsonResp = ihhc
						.executeForResponse(new HttpGet(loginUrl));
				userSession = mapper.readValue(jsonResp,
						UserSessionRest.class);
				if (userSession != null && userSession.success) {
					// Now get connected zipabox selection
					preUrl = baseUrl + "zipabox/select?serial="
							+ zipaboxSerial;
					jsonResp = ihhc.executeForResponse(new HttpGet(preUrl));
					Zipabox zipabox = mapper.readValue(jsonResp,
							Zipabox.class);
					// Authentication counts only if the box that is returned echoes the configured
					// serial, compared case-insensitively.
					if (zipabox != null && zipabox.serial != null
							&& zipabox.serial.equalsIgnoreCase(zipaboxSerial))
						authenticated = true;
				}
			}
		} catch (Exception ex) {
			// Network and parse errors are logged and reported as false to the caller.
			IHUtils.logError(TAG, "Error executing request", ex);
		}
		return authenticated;
	}

	private String getBaseURL(boolean forceremoteurl) {
		String baseUrl = "https://my.zipato.com/zipato-web/rest/";

		// IP address present -> use that address in local network
		if (!forceremoteurl && !isRemoteImpl() && zipaboxIp != null && !zipaboxIp.equals("")) {
			baseUrl = "http://" + zipaboxIp + "/zipato-web/json/";
		}

		return baseUrl;
	}

	// Refresh devices
	private void refreshDevicesStatus() throws Exception {
		// Nothing is read when this connector has no devices yet.
		List<IHDevice> devices = mIHm.getDevicesFromConnector(this);

		if (devices != null && devices.size() > 0) {
			ObjectMapper mapper = IHUtils.createMapper();

			String lastLog;
			try {
				// The last-values text is a JSON list of ZpLastValue; null text is treated as an
				// error below.
				lastLog = readFileToString("testing/zipa_lastlog.txt");
				if (lastLog == null)
					throw new Exception(mIHm.getContext().getString(
							R.string.error_zipabox_data));

				List<ZpLastValue> values = mapper.readValue(lastLog,
						new TypeReference<List<ZpLastValue>>() {
						});

				// Each device's links are matched against each value by cluster id alone, so every
				// value from a matching cluster is passed to updateDevice, and the attribute name
				// decides there what changes.
				if (values != null && values.size() > 0) {
					for (IHDevice device : devices) {
						if (device.getCustomData() != null) {
							ZpLinks links = (ZpLinks) device.getCustomData();
							for (ZpLink link : links)
								for (ZpLastValue val : values) {
									if (val.cluster != null
											&& val.cluster
													.equalsIgnoreCase(link
															.getClusterId())) {
										updateDevice(device, val, link);
									}
								}
						}
					}
				}
			} catch (Exception e) {
				// Every failure is rethrown with the generic localized message, which the refresh
				// runnable catches.
				IHUtils.logError(TAG, "Error getting last status", e);
				throw new Exception(mIHm.getContext().getString(
						R.string.error_zipabox_data));
			}
		}
	}

	// Applies a last-log value to the matching device
	private void updateDevice(IHDevice device, ZpLastValue value, ZpLink link) {
		// Copies one value into the device according to its class and the value's attribute name;
		// unknown attribute names leave the device unchanged apart from its last-changed time.
		String val = null;
		// A number that cannot be parsed is logged as a warning, and the device's last-changed
		// time is then not updated for that value.
		try {
			String attrName = value.attribute;
			val = value.value;
			// A null value skips the type handling but still updates the last-changed time below.
			if (val != null) {
				// The first matching instanceof branch wins, so a device that is an instance of
				// several listed classes is handled only by the earliest of them.
				if (device instanceof DevRGBLightDim) {
					DevRGBLightDim light = (DevRGBLightDim) device;
					int deviceColor;
					// A light with no colour yet starts from 0, so all three channels begin at
					// zero.
					if (light.getColor() == null)
						deviceColor = 0;
					else
						deviceColor = light.getColor();
					// The incoming value replaces one channel and the colour is rebuilt with alpha
					// 255, e.g. current 0xFF102030 and attribute "green" = "200" give argb(255,
					// 16, 200, 48).
					int blue = Color.blue(deviceColor);
					int red = Color.red(deviceColor);
					int green = Color.green(deviceColor);
					if (attrName.equalsIgnoreCase("red")) {
						red = Integer.valueOf(val);
					} else if (attrName.equalsIgnoreCase("blue")) {
						blue = Integer.valueOf(val);
					} else if (attrName.equalsIgnoreCase("green")) {
						green = Integer.valueOf(val);
					} else if (attrName.equalsIgnoreCase("INTENSITY")|| attrName.equalsIgnoreCase("value")) {
						light.setDimValue(Integer.valueOf(Integer.parseInt(val)));
						light.setStatus(Integer.parseInt(val) <= 0 ? false : true);
					}

					IHUtils.logDebug(TAG, "updateDevice : rgblight " + device.getUniqueId() + " " + attrName + " set to " + val);
					// Runs for every attribute, so an intensity update rewrites the colour with
					// its channels unchanged.
					light.setColorARGBValue(Color.argb(255, red, green, blue));
				} else if (device instanceof DevDimmer) {
					// Whether the dimmer has a separate level link decides how its "state"
					// attribute is read below.
					ZpLink linkForLevel = null;
					ZpLinks links = (ZpLinks) device.getCustomData();
					if (links != null) {
						linkForLevel = links.getLinkByAttrName("INTENSITY");
						if (linkForLevel == null)
							linkForLevel = links.getLinkByAttrName("value");
					}

					// Without an INTENSITY or value link, "state" carries a numeric level ("60"
					// means on at 60); with one, "state" is boolean text, where Boolean.valueOf
					// gives true only for "true" in any case.
					if (attrName.equalsIgnoreCase("state")&& linkForLevel == null) {
						((DevDimmer) device).setDimValue(Integer.valueOf(Integer.parseInt(val)));
						((DevDimmer) device).setStatus(Integer.parseInt(val) <= 0 ? false : true);
					} else if (attrName.equalsIgnoreCase("state")) {
						((DevDimmer) device).setStatus(Boolean.valueOf(val));
					} else if (attrName.equalsIgnoreCase("CURRENT_CONSUMPTION")) {
						((DevDimmer)device).setCurPower(Double.valueOf(val));
					} else if (attrName.equalsIgnoreCase("INTENSITY")|| attrName.equalsIgnoreCase("value")|| attrName.equalsIgnoreCase("LEVEL")) {
						((DevDimmer)device).setDimValue(Integer.valueOf(Integer.parseInt(val)));
						((DevDimmer)device).setStatus(Integer.parseInt(val) <= 0 ? false : true);
					}
					IHUtils.logDebug(TAG, "updateDevice : dimmer " + device.getUniqueId() + " " + attrName + " set to " + val);
				} else if (device instanceof DevSwitch) {
					// Switches take their on/off from "state" and their power from the
					// CURRENT_CONSUMPTION link that getDevices adds for meters on the same
					// endpoint.
					if (attrName.equalsIgnoreCase("state")) {
						((DevSwitch) device).setStatus(Boolean.valueOf(val));
					} else if (attrName.equalsIgnoreCase("CURRENT_CONSUMPTION")) {
						((DevSwitch) device).setCurPower(Double.valueOf(val));
					}
					IHUtils.logDebug(TAG, "updateDevice : switch " + device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevLock && attrName.equalsIgnoreCase("state")) {
					((DevLock) device).setStatus(Boolean.valueOf(val));
					IHUtils.logDebug(TAG, "updateDevice : lock "+ device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevHygrometry && attrName.equalsIgnoreCase("HUMIDITY")) {
					((DevHygrometry) device).setValue(Double.valueOf(val));
					// Only HUMIDITY values reach hygrometry devices; other attributes on the same
					// cluster are ignored.
					IHUtils.logDebug(TAG, "updateDevice : hygrometry "
							+ device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevTemperature
						&& (attrName.contains("TEMPERATURE")
								|| attrName.equalsIgnoreCase(link.getAttrName()))) {
					((DevTemperature) device).setValue(Double.valueOf(val));
					// Temperature devices accept any attribute name containing TEMPERATURE, or one
					// equal to the link's own name, which covers generic meter attributes on
					// meter.temperature endpoints.
					IHUtils.logDebug(TAG, "updateDevice : temperature "
							+ device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevLuminosity && attrName.equalsIgnoreCase("LUMINANCE")) {
					((DevLuminosity) device).setValue(Double.valueOf(val));
					IHUtils.logDebug(TAG, "updateDevice : luminosity "
							+ device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevShutter
						&& (attrName.equalsIgnoreCase("POSITION")
								|| attrName.equalsIgnoreCase("value"))) {
					((DevShutter) device)
							.setPosition(Integer.valueOf(Integer
									.parseInt(val)));
					// Shutters accept POSITION or value as an integer position.
					IHUtils.logDebug(TAG, "updateDevice : shutter "
							+ device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevDoor && attrName.equalsIgnoreCase("state")) {
					((DevDoor) device).setTripped(Boolean.valueOf(val));
					((DevDoor) device).setLastTrip(value.timestamp);
					// Door and motion sensors record both the tripped flag and the value's
					// timestamp as the last trip.
					IHUtils.logDebug(TAG, "updateDevice : opened " + val);
				} else if (device instanceof DevMotion && attrName.equalsIgnoreCase("state")) {
					((DevMotion) device).setTripped(Boolean.valueOf(val));
					((DevMotion) device).setLastTrip(value.timestamp);
					IHUtils.logDebug(TAG, "updateDevice : movement " + val);
				} else if (device instanceof DevSmoke && attrName.equalsIgnoreCase("state")) {
					((DevSmoke) device).setTripped(Boolean.valueOf(val));
					IHUtils.logDebug(TAG, "updateDevice : smoke " + device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevCO2Alert && attrName.equalsIgnoreCase("state")) {
					((DevCO2Alert) device).setTripped(Boolean.valueOf(val));
					IHUtils.logDebug(TAG, "updateDevice : co2alert " + device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevFlood && attrName.equalsIgnoreCase("state")) {
					((DevFlood) device).setTripped(Boolean.valueOf(val));
					IHUtils.logDebug(TAG, "updateDevice : flood " + device.getUniqueId() + " set to " + val);
				} else if (device instanceof DevElectricity) {
					// endsWith matches names with a prefix, the same test getDevices uses when it
					// creates the shared electricity device.
					if (attrName.endsWith("CURRENT_CONSUMPTION")) {
						((DevElectricity) device).setCurPower(Double.valueOf(val));
					} else if (attrName.endsWith("CUMULATIVE_CONSUMPTION")) {
						((DevElectricity) device).setConsoTotal(Double.valueOf(val));
					}
					IHUtils.logDebug(TAG, "updateDevice : electricity " + device.getUniqueId() + " " + attrName + " set to " + val);
				} else if (device instanceof DevGenericSensor && attrName.equalsIgnoreCase(link.getAttrName())) {
					((DevGenericSensor) device).setValue(val);
					// Generic sensors keep the raw string without parsing, and only for an
					// attribute equal to the link's name.
					IHUtils.logDebug(TAG, "updateDevice : generic sensor "
							+ device.getUniqueId() + " " + attrName
							+ " set to " + val);
				} else if (device instanceof DevThermostat) {
					// The names preset, actual and target are the fixed names getDevices gives the
					// thermostat links, whose attribute id is -1.
					if (attrName.equalsIgnoreCase("preset")) {
						((DevThermostat) device).setMode(val);
					} else if (attrName.equalsIgnoreCase("actual")) {
						((DevThermostat) device).setCurTemp(Double.valueOf(val));
					} else if (attrName.equalsIgnoreCase("target")) {
						((DevThermostat) device).setSetPoint(Double.valueOf(val));
					}
					IHUtils.logDebug(TAG, "updateDevice : generic sensor " + device.getUniqueId() + " " + attrName + " set to " + val);
				} else if (device instanceof DevSiren && attrName.equalsIgnoreCase("SIREN STATUS")) {
					// The siren level maps to bands: 0 off, 1–33 flash, 34–66 siren, 67–100 both;
					// e.g. 50 gives MODE_SIREN, and values outside 0–100 leave the status
					// unchanged.
					int sirenArg = Integer.parseInt(val);
					if (sirenArg == 0)
						((DevMultiSwitch)device).setStatus(DevSiren.MODE_OFF);
					else if (sirenArg > 0 && sirenArg <= 33)
						((DevMultiSwitch)device).setStatus(DevSiren.MODE_FLASH);
					else if (sirenArg > 33 && sirenArg <= 66)
						((DevMultiSwitch)device).setStatus(DevSiren.MODE_SIREN);
					else if (sirenArg > 66 && sirenArg <= 100)
						((DevMultiSwitch)device).setStatus(DevSiren.MODE_BOTH);

					IHUtils.logDebug(TAG, "updateDevice : siren " + device.getUniqueId() + " " + attrName + " set to " + val);
				}
			}
			// Recorded for every value that reaches here, including ones no branch above used.
			device.setLastChanged(value.timestamp);
		} catch (NumberFormatException ex) {
			IHUtils.logWarn(TAG, "Could not parse value for device "+ device.getUniqueId() + " " + device.getClass().getName());
		}
	}

	// Http methods calls
	private String sendGetRequestToZipabox(String request, IHHttpClient ihhc,
			boolean appendsession) {
		// Appends the request path to the base URL, e.g. "scenes/7/run" becomes
		// "<base>scenes/7/run".
		String url = "";
		url += getBaseURL(true);
		url += request;

		IHUtils.logDebug(TAG, "Sending req Zipabox " + url);
		HttpGet httpGet;
		try {
			httpGet = new HttpGet(url);
		} catch (Exception ex) {
			// A URL that HttpGet rejects gives null, which callers must handle as a failed
			// request.
			return null;
		}
		// When ihhc is null, sendRequestToZipaboxRaw creates and closes a client for this one
		// call.
		return sendRequestToZipaboxRaw(httpGet, ihhc, true);
	}

	/**
	 * Sends param as a JSON-typed body; the value that callers pass is plain text such as "true",
	 * "75" or a hex colour.
	 */
	private String sendPutRequestToZipabox(String request, String param,
			boolean appendsession) {
		String url = "";
		url += getBaseURL(true);
		url += request;

		IHUtils.logDebug(TAG, "Sending req Zipabox PUT " + url + " (body="
				+ param + ")");
		HttpPut httpPut;
		try {
			httpPut = new HttpPut(url);
			httpPut.addHeader("Content-Type", "application/json");
			httpPut.setEntity(new StringEntity(param));
		} catch (Exception ex) {
			// A request that cannot be built gives null, the same as a failed one.
			return null;
		}
		// Always runs on a fresh client, which sendRequestToZipaboxRaw closes afterwards.
		return sendRequestToZipaboxRaw(httpPut, null, true);
	}

	/**
	 * Runs one request and treats an empty reply as an expired session: it logs in on the same
	 * client and retries exactly once.
	 */
	private String sendRequestToZipaboxRaw(HttpRequestBase req,
			IHHttpClient ihhc, boolean appendsession) {
		String result = null;
		// Ownership rule: a client passed in belongs to the caller and stays open; one created
		// here is closed in finally.
		IHHttpClient httpClient = ihhc;
		if (httpClient == null)
			httpClient = new IHHttpClient(zpSocketTimeout, true, mIHm.getContext(),
					mPrefix);
		try {
			result = httpClient.executeForResponse(req);
			// If response is empty it means we have been disconnected
			if (result.equals("")) {
				// A second empty reply is returned as it is and not retried again.
				IHUtils.logWarn(TAG, "Empty response : trying to login again");
				if (login(httpClient, appendsession))
					result = httpClient.executeForResponse(req);
				else
					IHUtils.logWarn(TAG, "Error logging in");
			}
		} catch (Exception ex) {
			// Errors are logged and the result stays null, so callers see a failure as null.
			ex.printStackTrace();
			IHUtils.logError(TAG, "Error executing request", ex);
		} finally {
			// Only close the client created here
			if (ihhc == null)
				httpClient.close();
		}
		return result;
	}

	/**
	 * Fire-and-forget form with no feedback callback.
	 */
	private boolean sendStatusToBox(String request, String param) {
		return sendStatusToBox(request, param, null);
	}

	/**
	 * Runs the request on a background task and returns true as soon as it is queued; the real
	 * outcome reaches only the feedback callback, so callers returning this value report queuing,
	 * not success.
	 */
	private boolean sendStatusToBox(String request, String param, IDeviceActionFeedback feedback) {
		new IHAsyncTask<Object, Void, Boolean>() {
			IDeviceActionFeedback callback;

			@Override
			protected Boolean doInBackground(Object... params) {
				// The parameters come in the order given to launch: request path, body, feedback.
				String req = (String) params[0];
				String body = (String) params[1];
				callback = (IDeviceActionFeedback) params[2];
				return IHConn_Zipabox.this.sendStatusToBoxSync(req, body);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Reports the result on the thread that runs onPostExecute; without a callback the
				// result is dropped.
				if (callback != null)
					callback.deviceActionFeedback(result, null);
			}
		}.launch(request, param, feedback);
		return true;
	}

	/**
	 * Blocking form: true only when the reply parses as a ZpResponse whose success flag is set.
	 */
	private boolean sendStatusToBoxSync(String request, String param) {
		ObjectMapper mapper = IHUtils.createMapper();
		Boolean retVal = Boolean.FALSE;
		try {
			IHUtils.logDebug(TAG, "Action " + request);
			// GET without body, PUT otherwise
			String jsonResp = param == null ? sendGetRequestToZipabox(request, null, false)
					: sendPutRequestToZipabox(request, param, false);
			// A null body means GET; any exception from the request or from parsing ends in the
			// catch and gives false.
			ZpResponse response = mapper.readValue(jsonResp, ZpResponse.class);
			if (response != null && response.success)
				retVal = Boolean.TRUE;
		} catch (Exception ex) {
			retVal = Boolean.FALSE;
		}
		return retVal;
	}

	// Connector methods implementations
	@Override
	public void clearCache() {
		// Drops definitions in memory and in the preference cache, so the next getGroups or
		// getDevices fetches them again.
		zpDefinitions = null;
		strZpDefinitions = null;
		Context context = mIHm.getContext();
		SharedPreferences prefs = context.getSharedPreferences(mUniqueId,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prEdit = prefs.edit();
		prEdit.remove("zipabox_definitions");
		// commit writes synchronously, so the cache is gone before the next load can read it.
		prEdit.commit();
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	@Override
	public void getDevices(boolean forceRefresh) throws ConnectorException {

		// Definitions load lazily; a forced refresh or a pending full reload fetches them again.
		if (zpDefinitions == null || forceRefresh || mForceFullDataReload)
			getDefinitions(forceRefresh);

		if (zpDefinitions == null)
			throw new ConnectorException(this, "Zipabox : Could not get devices infos.");

		IHGroup group;
		ClusterEndpointRest device;

		// Get scenes
		if (zipaboxShowNoroom) {
			// Scenes have no room and go into the default group only.
			group = mIHm.getOrCreateDefaultGroup();
			if (zpDefinitions.scenes != null) {
				for (String key : zpDefinitions.scenes.keySet()) {
					SceneRest scene = zpDefinitions.scenes.get(key);
					if (scene != null) {
						// Scene ids use "S_" where other devices use "D_", so a scene key equal to
						// an endpoint id gives a different device.
						DevScene ds = new DevScene(this, mPrefix + "S_" + key);
						ds.setSystemName(scene.name);
						ds.setRawId(key);
						ds.addGroup(group);
						mIHm.addDevice(ds);
					}
				}
			}
		}

		// Get lights
		if (zpDefinitions.lights != null) {
			for (String key : zpDefinitions.lights.keySet()) {
				device = zpDefinitions.lights.get(key);
				// A null offline flag counts as online; only an explicit true skips the cluster.
				if (device != null && (device.offline == null || !device.offline)) {
					// Room zero or below means no room: the default group, or skip when no-room
					// devices are hidden. Otherwise the group id is built as in getGroups, and a
					// device whose group is not found is skipped.
					if (device.room <= 0) {
						if (zipaboxShowNoroom)
							group = mIHm.getOrCreateDefaultGroup();
						else
							group = null;
					} else
						group = mIHm.findGroupFromUniqueID(mPrefix + "G_"+ String.valueOf(device.room));

					if (group != null) {
						IHDevice ih = null;
						AttributeRest attribute = null;
						// The class is picked from uiType and iconType: a SWITCH actuator or
						// virtual.http is a switch, a SWITCH sensor.door a lock, COLOR an RGB
						// light, and an HSLIDER a shutter, siren or dimmer.
						if ((device.uiType.equalsIgnoreCase("SWITCH")	&& (device.iconType.startsWith("actuator") || device.iconType.equalsIgnoreCase("virtual.http")))) {
							ih = new DevSwitch(this, mPrefix + "D_" + device.endpoint);
							((DevSwitch) ih).setAntiFlipFlop(true);
							attribute = device.getAttributeByName("state");
						} else if (device.uiType.equalsIgnoreCase("SWITCH")	&& device.iconType.equalsIgnoreCase("sensor.door")) {
							ih = new DevLock(this, mPrefix + "D_"+ device.endpoint);
							attribute = device.getAttributeByName("state");
						} else if (device.uiType.equalsIgnoreCase("COLOR")) {
							// A dimmable device already made for this endpoint is removed and its
							// links are reused, so a level link added earlier stays on the RGB
							// light that replaces it.
							ih = mIHm.findDeviceFromUniqueID(mPrefix + "D_"+ device.endpoint);
							ZpLinks links;
							if (ih != null && ih instanceof IDimmableDevice) {
								mIHm.delDevice(ih);
								links = (ZpLinks) ih.getCustomData();
							} else
								links = new ZpLinks();

							AttributeRest redAttr = device.getAttributeByName("red");
							AttributeRest greenAttr = device.getAttributeByName("green");
							AttributeRest blueAttr = device.getAttributeByName("blue");
							// All three channel attributes are needed; if one is missing no device
							// is added for this cluster.
							if (redAttr != null && greenAttr != null && blueAttr != null) {
								ih = new DevRGBLightDim(this, mPrefix + "D_"+ device.endpoint);
								((DevRGBLightDim) ih).setLinkDimToStatus(false);
								// Link names prefer the definition name over the raw attribute
								// name, and updateDevice tests attribute names against these.
								links.add(new ZpLink(device.id, redAttr.id,
										redAttr.definition != null ? redAttr.definition.name : redAttr.name));
								links.add(new ZpLink(device.id, greenAttr.id,
										greenAttr.definition != null ? greenAttr.definition.name : greenAttr.name));
								links.add(new ZpLink(device.id, blueAttr.id,
										blueAttr.definition != null ? blueAttr.definition.name : blueAttr.name));
								// Links are set here so the check before addDevice keeps them
								// instead of an empty ZpLinks.
								ih.setCustomData(links);
							} else
								ih = null;
						} else if (device.uiType.equalsIgnoreCase("HSLIDER")) {
							if (device.iconType
									.equalsIgnoreCase("actuator.shade")
									|| device.iconType
											.equalsIgnoreCase("actuator.shutters")) {
								// Shutters are created inverted, with position control and without
								// pulse or stop, and linked to their "value" attribute.
								ih = new DevShutter(this, mPrefix + "D_"+ device.endpoint);
								attribute = device.getAttributeByName("value");
								((DevShutter) ih).setInverted(true);
								((DevShutter)ih).setDimCapable(true);
								((DevShutter)ih).setPulseCapable(false);
								((DevShutter)ih).setStopCapable(false);
							} else if (device.iconType.equalsIgnoreCase("actuator.siren")) {
								ih = new DevSiren(this, mPrefix + "D_"+ device.endpoint);
								attribute = device.getAttributeByName("value");
							} else if ((device.iconType.startsWith("actuator") && !device.iconType.equalsIgnoreCase("actuator.radiator")) || device.iconType.equalsIgnoreCase("virtual.http")) {
								attribute = device.getAttributeByName("value");
								ih = mIHm.findDeviceFromUniqueID(mPrefix + "D_"+ device.endpoint);
								// When the endpoint already has a dimmable device, e.g. an RGB
								// light from a COLOR cluster, it only gains the level link;
								// whichever cluster is met first, the endpoint ends with one
								// device holding both.
								if (ih != null && ih instanceof IDimmableDevice) {
									// Existing dimmable device only gets the level link
									ZpLinks linksForFunc = (ZpLinks) ih.getCustomData();
									linksForFunc.add(new ZpLink(device.id, attribute.id,
													attribute.definition != null ? attribute.definition.name : attribute.name));
									ih = null;
								} else {
									// Dimmers are created with their dim level not tied to their
									// on/off status; setSwitchStatus and updateDevice handle level
									// and status separately.
									ih = new DevDimmer(this, mPrefix + "D_"+ device.endpoint);
									((DevDimmer) ih).setLinkDimToStatus(false);
									((DevDimmer) ih).setAntiFlipFlop(true);
								}
							}
						}

						// Shared setup for light devices: a link to the chosen attribute, names,
						// raw id set to the endpoint, and the group.
						if (ih != null) {
							ZpLinks links = new ZpLinks();
							if (attribute != null)
								links.add(new ZpLink(device.id, attribute.id,
										attribute.definition != null ? attribute.definition.name : attribute.name));

							ih.setSystemName(device.name);
							ih.setRawId(device.endpoint);
							ih.setDescription(device.description);
							ih.addGroup(group);
							// Keeps links already on the device, such as the RGB channel links,
							// instead of replacing them with the single-attribute set.
							if (ih.getCustomData() == null)
								ih.setCustomData(links);
							mIHm.addDevice(ih);
						}
					}
				}
			}
		}

		// Get sensors
		if (zpDefinitions.sensors != null) {
			// Sensor clusters follow the same offline and room rules as lights.
			for (String key : zpDefinitions.sensors.keySet()) {
				device = zpDefinitions.sensors.get(key);
				if (device != null && (device.offline == null || !device.offline)) {
					if (device.room <= 0) {
						if (zipaboxShowNoroom)
							group = mIHm.getOrCreateDefaultGroup();
						else
							group = null;
					} else
						group = mIHm.findGroupFromUniqueID(mPrefix + "G_"+ String.valueOf(device.room));
					if (group != null) {
						IHDevice ih = null;
						AttributeRest attribute = null;
						// sensor.light, sensor.motion, virtual.http and any other SENSOR become
						// motion sensors; sensor.door and sensor.window become door sensors. Every
						// SENSOR is linked to its "state" attribute.
						if (device.uiType.equalsIgnoreCase("SENSOR")
								&& (device.iconType.equalsIgnoreCase("sensor.light") || device.iconType.equalsIgnoreCase("sensor.motion"))) {
							ih = new DevMotion(this, mPrefix + "D_"+ device.endpoint);
							attribute = device.getAttributeByName("state");
						} else if (device.uiType.equalsIgnoreCase("SENSOR") && (device.iconType.equalsIgnoreCase("sensor.door") || device.iconType
												.equalsIgnoreCase("sensor.window"))) {
							ih = new DevDoor(this, mPrefix + "D_"+ device.endpoint);
							attribute = device.getAttributeByName("state");
						} else if (device.uiType.equalsIgnoreCase("SENSOR")
								&& device.iconType.equalsIgnoreCase("virtual.http")) {
							ih = new DevMotion(this, mPrefix + "D_"+ device.endpoint);
							attribute = device.getAttributeByName("state");
						} else if (device.uiType.equalsIgnoreCase("SENSOR") && device.iconType.equalsIgnoreCase("sensor.fire")) {
							ih = new DevSmoke(this, mPrefix + "D_" + device.endpoint);
							attribute = device.getAttributeByName("state");
							((DevSmoke)ih).setTripped(false);
							// Smoke, CO and flood alarms start as not tripped with a known status
							// instead of waiting for a first value.
							ih.setStatusUnknown(false);
						} else if (device.uiType.equalsIgnoreCase("SENSOR") && device.iconType.equalsIgnoreCase("sensor.co")) {
							ih = new DevCO2Alert(this, mPrefix + "D_" + device.endpoint);
							attribute = device.getAttributeByName("state");
							((DevCO2Alert)ih).setTripped(false);
							ih.setStatusUnknown(false);
						} else if (device.uiType.equalsIgnoreCase("SENSOR") && device.iconType.equalsIgnoreCase("sensor.flood")) {
							ih = new DevFlood(this, mPrefix + "D_" + device.endpoint);
							attribute = device.getAttributeByName("state");
							((DevFlood)ih).setTripped(false);
							ih.setStatusUnknown(false);
						} else if (device.uiType.equalsIgnoreCase("SENSOR")) {
							ih = new DevMotion(this, mPrefix + "D_" + device.endpoint);
							attribute = device.getAttributeByName("state");
							((DevMotion)ih).setTripped(false);
						}

						if (ih != null) {
							ZpLinks links = new ZpLinks();
							if (attribute != null)
								links.add(new ZpLink(device.id, attribute.id,
										attribute.definition != null ? attribute.definition.name : attribute.name));

							ih.setSystemName(device.name);
							ih.setRawId(device.endpoint);
							ih.setDescription(device.description);
							ih.addGroup(group);
							// Sensor devices are always new here, so their links are set
							// unconditionally.
							ih.setCustomData(links);
							mIHm.addDevice(ih);
						}
					}
				}
			}
		}

		// Get meters
		if (zpDefinitions.meters != null) {
			// Meter clusters give one device per attribute that has a definition; attributes
			// without one are skipped.
			for (String key : zpDefinitions.meters.keySet()) {
				device = zpDefinitions.meters.get(key);
				if (device != null && (device.offline == null || !device.offline)) {
					if (device.room <= 0) {
						if (zipaboxShowNoroom)
							group = mIHm.getOrCreateDefaultGroup();
						else
							group = null;
					} else
						group = mIHm.findGroupFromUniqueID(mPrefix + "G_"+ String.valueOf(device.room));

					if (group != null) {
						if (device.attributes != null && device.attributes.size() > 0) {
							for (AttributeRest attribute : device.attributes.values()) {
								AttributeDefinitionRest def = attribute.definition;
								int dimension;
								if (def != null) {
									ADevSensor devc;
									String deviceName = device.name;
									boolean isNew = false;
									// Power and consumption share one
									// electricity device per endpoint
									if (def.name.endsWith("CURRENT_CONSUMPTION")) {
										// Current and cumulative consumption share one electricity
										// device per endpoint, with id suffix "_ELEC"; it is
										// looked up first so the second attribute reuses it, and
										// isNew stays false then so it is not added twice.
										devc = (DevElectricity) mIHm.findDeviceFromUniqueID(mPrefix + "D_"+ device.endpoint	+ "_ELEC");
										if (devc == null) {
											devc = new DevElectricity(this, mPrefix + "D_"+ device.endpoint	+ "_ELEC");
											isNew = true;
										}

										// If there's a switch, we store the
										// power link in its custom data
										IHDevice keyDev = mIHm
												.findDeviceFromUniqueID(mPrefix
														+ "D_" + device.endpoint);
										// A switch on the same endpoint also gets the power link,
										// so refreshes update its current power through
										// updateDevice.
										if (keyDev != null
												&& keyDev instanceof DevSwitch) {
											ZpLinks links = (ZpLinks) keyDev
													.getCustomData();
											if (links == null)
												links = new ZpLinks();
											links.add(new ZpLink(device.id,
													attribute.id, def.name));
											keyDev.setCustomData(links);
										}

										dimension = Unit.DATA_TYPE_ELECTRICITY;
									} else if (def.name.endsWith("CUMULATIVE_CONSUMPTION")) {
										devc = (DevElectricity) mIHm.findDeviceFromUniqueID(mPrefix + "D_"+ device.endpoint + "_ELEC");
										if (devc == null) {
											devc = new DevElectricity(this, mPrefix + "D_"+ device.endpoint + "_ELEC");
											isNew = true;
										}

										dimension = Unit.DATA_TYPE_ELECTRICITYACC;
									} else if (def.name.equalsIgnoreCase("TEMPERATURE")) {
										// Other known names get their own device per attribute,
										// with the name as id suffix, e.g.
										// "<prefix>D_42_TEMPERATURE".
										devc = new DevTemperature(this, mPrefix + "D_"+ device.endpoint + "_"+ def.name);
										dimension = Unit.DATA_TYPE_TEMPERATURE;
										isNew = true;
									} else if (def.name.equalsIgnoreCase("HUMIDITY")) {
										devc = new DevHygrometry(this, mPrefix + "D_"+ device.endpoint + "_"+ def.name);
										dimension = Unit.DATA_TYPE_HYGROMETRY;
										isNew = true;
									} else if (def.name.equalsIgnoreCase("LUMINANCE")) {
										devc = new DevLuminosity(this, mPrefix + "D_"+ device.endpoint + "_"+ def.name);
										dimension = Unit.DATA_TYPE_LUMINOSITY;
										isNew = true;
									} else if (def.name.equalsIgnoreCase("PRESSURE")) {
										devc = new DevPressure(this, mPrefix + "D_"+ device.endpoint + "_"+ def.name);
										dimension = Unit.DATA_TYPE_PRESSURE;
										isNew = true;
									} else {
										// Generic sensor
										if (device.iconType != null && device.iconType.equalsIgnoreCase("meter.temperature"))
											devc = new DevTemperature(this, mPrefix + "D_"+ device.endpoint + "_"+ def.name);
										else
											devc = new DevGenericSensor(this, mPrefix + "D_"+ device.endpoint + "_"+ def.name);
										// The attribute name is added to the display name so
										// several generic attributes of one endpoint can be told
										// apart.
										deviceName += " - " + def.name;
										ZpLinks links = (ZpLinks) devc.getCustomData();
										if (links == null)
											links = new ZpLinks();
										// A generic device is linked under the raw attribute name
										// here and under the definition name below, so
										// updateDevice matches a value reported under either name.
										links.add(new ZpLink(device.id, attribute.id, attribute.name));
										devc.setCustomData(links);
										dimension = Unit.DATA_TYPE_UNKNOWN;
										isNew = true;
									}

									if (devc != null) {
										ZpLinks linksForSens = (ZpLinks) devc.getCustomData();
										if (linksForSens == null)
											linksForSens = new ZpLinks();
										// Each device links to its attribute under the definition
										// name, which updateDevice and getGraphableValues match
										// against.
										linksForSens.add(new ZpLink(device.id,attribute.id, def.name));

										devc.setSystemName(deviceName);
										devc.setRawId(device.endpoint);
										devc.setDescription(device.description);
										devc.addGroup(group);
										devc.setCustomData(linksForSens);
										// The unit from the box is applied only when it is
										// non-empty, otherwise the device keeps its default unit.
										if (def.unit != null && !def.unit.equals(""))
											devc.updateUnitFromBox(dimension, def.unit);
										// A reused electricity device gets one graph dimension per
										// attribute, e.g. ELECTRICITY for current and
										// ELECTRICITYACC for cumulative consumption.
										devc.addGraphDimension(new GraphDimension(devc, GraphDimension.GENERIC_GRAPH, dimension));
										if (isNew)
											mIHm.addDevice(devc);
									}
								}
							}
						}
					}
				}
			}
		}

		// Get cameras
		if (zipaboxShowNoroom) {
			// Cameras, like scenes, go only into the default group.
			group = mIHm.getOrCreateDefaultGroup();
			if (zpDefinitions.cameras != null) {
				for (String key : zpDefinitions.cameras.keySet()) {
					CameraRest camera = zpDefinitions.cameras.get(key);
					if (camera != null) {
						DevCamera cam = new DevCamera(this, mPrefix + "D_"+ key);
						// URLs that are empty or contain "UNKNOWN" are left unset on the camera.
						if (camera.snapshot != null
								&& camera.snapshot.length() > 0
								&& !camera.snapshot.contains("UNKNOWN"))
							cam.setSnapshotURL(camera.snapshot);
						if (camera.mjpegUrl != null
								&& camera.mjpegUrl.length() > 0
								&& !camera.mjpegUrl.contains("UNKNOWN"))
							cam.setURL(camera.mjpegUrl);
						cam.setAuth(camera.username, camera.password);
						cam.setSystemName(camera.name);
						cam.setRawId(key);
						cam.addGroup(group);
						mIHm.addDevice(cam);
					}
				}
			}
		}

		// Get thermostats
		if (zpDefinitions.thermostats != null) {
			for (String key : zpDefinitions.thermostats.keySet()) {
				ThermostatRest thermostat = zpDefinitions.thermostats.get(key);
				ThermostatConfig config = thermostat.config;
				Map<String, ThermostatEndpointRest> endpoints = thermostat.endpoints;
				// A thermostat is created only with a config and both MASTER and HEATING
				// endpoints, since its links need those endpoint uuids.
				if (thermostat != null && config != null && endpoints != null  && endpoints.containsKey("MASTER")
						&& endpoints.containsKey("HEATING")) {
					// The room comes from the fetched config rather than from the thermostat
					// entry.
					if (config.room <= 0) {
						if (zipaboxShowNoroom)
							group = mIHm.getOrCreateDefaultGroup();
						else
							group = null;
					} else
						group = mIHm.findGroupFromUniqueID(mPrefix + "G_"+ String.valueOf(config.room));

					if (group != null) {
						DevThermostat dt = new DevThermostat(this, mPrefix + "D_" + key);
						dt.setDualSetPointsCapable(false);
						ZpLinks links = new ZpLinks();
						// Mode control is offered only when presets exist; presets whose names
						// start with "Today" are left out, and each mode's id and label are the
						// preset name, which setThermostatMode sends back.
						if (config.presets != null && config.presets.size() > 0) {
							dt.setModeCapable(true);
							HashMap<String, CustomAction> availableModes = new HashMap<String, CustomAction>();
							for (ThermostatPreset preset : config.presets) {
								if (preset.name != null && (!preset.name.startsWith("Today")))
									availableModes.put(preset.name, new CustomAction(preset.name, preset.name));
							}
							dt.setAvailableModes(availableModes);
							// Attribute id -1 marks these links as matched by cluster uuid and
							// fixed name only; the preset, target and actual names are what
							// updateDevice tests.
							links.add(new ZpLink(endpoints.get("MASTER").uuid, -1, "preset"));
						}
						links.add(new ZpLink(endpoints.get("HEATING").uuid, -1, "target"));
						links.add(new ZpLink(endpoints.get("HEATING").uuid, -1, "actual"));
						dt.setSystemName(thermostat.name);
						// The raw id is the thermostat uuid, used in the "thermostats/<rawId>/..."
						// paths for mode and set point.
						dt.setRawId(thermostat.uuid);
						dt.setDescription(config.description);
						dt.addGroup(group);
						dt.setCustomData(links);
						mIHm.addDevice(dt);
					}
				}
			}
		}

		// Records how many devices this connector now owns and clears the reload request.
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		mShouldReload = false;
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

	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(),
				CONN_ICON);
	}

	@Override
	public boolean launchScene(DevScene scn) {
		// Runs synchronously as a GET with no body, returning true only when the box reports
		// success.
		return sendStatusToBoxSync("scenes/" + scn.getRawId() + "/run", null);
	}

	@Override
	public void savePrefs() {
		super.savePrefs();

		// Definitions are cached only when both the parsed and JSON forms are loaded, so a failed
		// load leaves the previous cache in place.
		if (zpDefinitions != null && strZpDefinitions != null) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(
					mUniqueId, Context.MODE_PRIVATE);
			SharedPreferences.Editor prEdit = prefs.edit();
			prEdit.putString("zipabox_definitions", strZpDefinitions);
			prEdit.commit();
		}
	}

	@Override
	public boolean setColorValue(DevRGBLight device, int color) {
		// The colour always goes to the red link's cluster on attribute 213 as one value, rather
		// than through three per-channel requests.
		ZpLinks linksForColor = (ZpLinks) device.getCustomData();
		ZpLink redLink = linksForColor.getLinkByAttrName("red");
		// Alpha is masked off and six lowercase hex digits are sent, e.g. 0xFF336699 gives
		// "336699" and 0xFF0000FF gives "0000ff".
		String hex = String.format("%06X", 0xFFFFFF & color).toLowerCase();
		return sendStatusToBox("lights/" + redLink.getClusterId()+ "/attributes/213/value", hex);
	}

	@Override
	public boolean setDimmerValue(IDimmableDevice device, int dimValue) {
		// The level link is searched in the order INTENSITY, LEVEL, value, STATE, e.g. a device
		// with value and STATE links is dimmed through value.
		boolean retVal = false;
		ZpLinks links = (ZpLinks) ((IHDevice) device).getCustomData();
		if (links != null) {
			ZpLink linkForLevel = links.getLinkByAttrName("INTENSITY");
			if (linkForLevel == null)
				linkForLevel = links.getLinkByAttrName("LEVEL");
			if (linkForLevel == null)
				linkForLevel = links.getLinkByAttrName("value");
			if (linkForLevel == null)
				linkForLevel = links.getLinkByAttrName("STATE");
			// With none of these links nothing is sent and false is returned; otherwise the result
			// means the request was queued.
			if (linkForLevel != null)
				retVal = sendStatusToBox("lights/" + linkForLevel.getClusterId()
						+ "/attributes/" + linkForLevel.getAttrId() + "/value",	String.valueOf(dimValue));
		}
		return retVal;
	}

	@Override
	public boolean setLockStatusFromUI(DevLock device, boolean checked) {
		// Locks are driven by writing "true" or "false" to their state attribute.
		ZpLinks links = (ZpLinks) device.getCustomData();
		if (links != null) {
			ZpLink linkForStatus = links.getLinkByAttrName("state");
			if (linkForStatus != null)
				return sendStatusToBox("lights/" + linkForStatus.getClusterId()
						+ "/attributes/" + linkForStatus.getAttrId() + "/value", String.valueOf(checked));
		}
		return false;
	}

	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch device, CustomAction status) {
		boolean retVal = false;
		if (device instanceof DevSiren) {
			// Each mode is turned into a level inside the band updateDevice decodes: 15 flash, 50
			// siren, 75 both; an unknown id keeps 0, which means off.
			int sirenValue = 0;
			if (status.getId().equalsIgnoreCase(DevSiren.MODE_OFF))
				sirenValue = 0;
			else if (status.getId().equalsIgnoreCase(DevSiren.MODE_FLASH))
				sirenValue = 15;
			else if (status.getId().equalsIgnoreCase(DevSiren.MODE_SIREN))
				sirenValue = 50;
			else if (status.getId().equalsIgnoreCase(DevSiren.MODE_BOTH))
				sirenValue = 75;

			ZpLinks links = (ZpLinks) device.getCustomData();
			if (links != null) {
				// Non-siren multi-switches, and sirens without a SIREN STATUS link, return false
				// without sending anything.
				ZpLink linkForStatus = links.getLinkByAttrName("SIREN STATUS");
				if (linkForStatus != null)
					retVal = sendStatusToBox("lights/" + linkForStatus.getClusterId()
							+ "/attributes/" + linkForStatus.getAttrId() + "/value", String.valueOf(sirenValue));
			}
		}

		return retVal;
	}

	@Override
	public boolean setShutterPosition(DevShutter device, Integer position) {
		ZpLinks links = (ZpLinks) device.getCustomData();
		if (links != null) {
			// POSITION is preferred over value, matching what updateDevice reads for shutters.
			ZpLink linkForDim = links.getLinkByAttrName("POSITION");
			if (linkForDim == null)
				linkForDim = links.getLinkByAttrName("value");
			if (linkForDim != null)
				return sendStatusToBox("lights/" + linkForDim.getClusterId()
						+ "/attributes/" + linkForDim.getAttrId() + "/value", String.valueOf(position.intValue()));
		}

		return false;
	}

	@Override
	public boolean setSwitchStatus(DevSwitch device, boolean checked) {
		// Sends on/off through the state link or the dimmer level, depending on the links the
		// device has.
		boolean retVal = false;
		ZpLinks links = (ZpLinks) device.getCustomData();
		if (links != null) {
			String status = String.valueOf(checked);
			ZpLink linkForStatus = null, linkForDim = null;
			// The level link is looked up only for dimmable devices, since only they can be
			// switched by level.
			linkForStatus = links.getLinkByAttrName("state");
			if (device instanceof IDimmableDevice) {
				linkForDim = links.getLinkByAttrName("INTENSITY");
				if (linkForDim == null)
					linkForDim = links.getLinkByAttrName("value");
			}

			// The order decides: a dimmable device without a level link is set to 100 or 0;
			// otherwise a state link gets "true" or "false"; otherwise a dimmable device falls
			// back to 100 or 0. E.g. a DevDimmer with state and INTENSITY links gets "true".
			if (device instanceof  IDimmableDevice && linkForDim == null)
				// Dimmer without a level link: switch through the dimmer value
				retVal = setDimmerValue((IDimmableDevice) device, checked ? 100 : 0);
			else if (linkForStatus != null)
				retVal = sendStatusToBox("lights/" + linkForStatus.getClusterId()
						+ "/attributes/" + linkForStatus.getAttrId() + "/value",
						status);
			else if (device instanceof IDimmableDevice)
				retVal = setDimmerValue((IDimmableDevice) device, checked ? 100 : 0);

			// RGB lights: reapply the current color when switching on
			if (device instanceof DevRGBLight) {
				if (checked)
					((DevRGBLight)device).setColorValueFromUI(((DevRGBLight)device).getColor());
			}
		}
		// For RGB lights this reports only the on/off request; the colour request goes out
		// separately.
		return retVal;
	}

	@Override
	public boolean setThermostatMode(DevThermostat device, CustomAction mode) {

		// The mode id is the preset name taken from the thermostat config, written to the MASTER
		// endpoint's preset value.
		return sendStatusToBox("thermostats/" + device.getRawId()
				+ "/endpoints/MASTER/values/preset", mode.getId());
	}

	@Override
	public boolean setThermostatSetPoint(DevThermostat thermostat, int armedMode, Double setPoint) {
		// The set point is sent as Double text, e.g. 21.5 becomes "21.5", to the HEATING
		// endpoint's target value.
		return sendStatusToBox("thermostats/" + thermostat.getRawId()
				+ "/endpoints/HEATING/values/target", String.valueOf(setPoint));
	}

	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int graphDimension, Date startTime, Date endTime) {
		// The dimension gives an attribute name, and the device's link whose name ends with it is
		// used, so prefixed meter names still match.
		String zpAttribute = attributes.get(graphDimension);
		ZpLink link = null;
		if (zpAttribute != null && device.getCustomData() != null)
			link = ((ZpLinks) device.getCustomData()).getLinkByAttrNameEnd(zpAttribute);

		// Without a matching link or both bounds, null is returned without any request.
		if (link != null && startTime != null && endTime != null) {
			String jsonResp;
			ObjectMapper mapper = IHUtils.createMapper();
			List<Map.Entry<Long, Double>> result = null;

			IHUtils.logDebug(TAG, "Getting graph data ");
			try {
				// Fetches the attribute's whole log and filters it here by timestamp, inclusive of
				// both bounds in epoch milliseconds.
				jsonResp = sendGetRequestToZipabox("log/attribute/"	+ link.getClusterId() + "/" + link.getAttrId() + "/", null, false);
				IHUtils.logDebug(TAG, "Graph data : " + jsonResp);

				// Parse result
				List<ZpLastValue> vv = mapper.readValue(jsonResp,
						new TypeReference<List<ZpLastValue>>() {
						});
				// An empty log gives null; a log with nothing in range gives an empty list.
				if (vv != null && vv.size() >= 1) {
					result = new ArrayList<Map.Entry<Long, Double>>();
					for (ZpLastValue val : vv) {
						if (val.timestamp >= startTime.getTime()
								&& val.timestamp <= endTime.getTime())
							result.add(new AbstractMap.SimpleEntry<Long, Double>(
									val.timestamp, Double.valueOf(val.value)));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				IHUtils.logError(TAG, "Error parsing Zipabox data", ex);
			}
			return result;
		}
		return null;
	}

	@Override
	public void startRefresh() {
		// Starts the loop once: the first refresh runs 500 ms later and later runs are posted by
		// the runnable itself.
		if (!mRefreshing) {
			// new Handler() binds to the calling thread's Looper, so startRefresh must be called
			// from a thread that has one.
			if (mRefreshHandler == null)
				mRefreshHandler = new Handler();

			mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			mRefreshing = true;
		}
	}

	@Override
	public void stopRefresh() {
		// Removes pending runs; a refresh already in flight finishes but does not repost because
		// mRefreshing is false.
		if (mRefreshHandler != null && mRefreshRunnable != null)
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		mRefreshing = false;
	}

	/**
	 * Used before any connector exists: logs in to the cloud service with the given credentials
	 * and lists the boxes on the account, returning null on any failure.
	 */
	public static ArrayList<Zipabox> testConnectionAndGetBoxes(String login, String password) {
		ObjectMapper mapper = IHUtils.createMapper();
		ArrayList<Zipabox> result = null;
		IHHttpClient ihhc = new IHHttpClient(15000, true);

		try {
			String preUrlLogin = "https://my.zipato.com/zipato-web/rest/user/init";
			String jsonResp = ihhc.executeForResponse(new HttpGet(preUrlLogin));
			UserSessionRest userSession = mapper.readValue(jsonResp,
					UserSessionRest.class);
			if (userSession != null && userSession.success
					&& userSession.nonce != null) {
				// Same token as login(): hex(SHA-1(nonce + hex(SHA-1(password)))).
				String totalhash = userSession.nonce + new String(Hex.encodeHex(DigestUtils.sha1(password)));
				new String(DigestUtils.sha1(password));
				totalhash = new String(Hex.encodeHex(DigestUtils.sha1(totalhash)));

				// The login is URL-encoded here so special characters survive in the query string.
				String loginUrl = "https://my.zipato.com/zipato-web/rest/user/login?username="	+ Uri.encode(login) + "&token=" + totalhash;
				jsonResp = ihhc.executeForResponse(new HttpGet(loginUrl));
				userSession = mapper.readValue(jsonResp,
						UserSessionRest.class);
				if (userSession != null && userSession.success) {
					// The session from the login above lets the same client list the account's
					// boxes.
					jsonResp = ihhc.executeForResponse(new HttpGet("https://my.zipato.com/zipato-web/rest/zipabox/list"));
					result = mapper.readValue(jsonResp, new TypeReference<ArrayList<Zipabox>>() {});
					if (result == null)
						IHUtils.logErrorMessage(TAG,"Error trying to connect to Zipabox. Empty response.");
				}
			}
		} catch (Exception ex) {
			IHUtils.logError(TAG, "Error trying to connect to Zipabox", ex);
		} finally {
			// This client is created here, so it is always closed here.
			ihhc.close();
		}
		return result;
	}

	@Override
	public void getGroups(boolean forceRefresh)
			throws ConnectorException {
		IHUtils.logInfo(TAG, "getGroups " + zpDefinitions + " - " + forceRefresh + " - " + mForceFullDataReload);
		// Loads definitions with the same rules as getDevices, so whichever runs first fills
		// zpDefinitions for the other.
		if (zpDefinitions == null || forceRefresh || mForceFullDataReload)
			getDefinitions(forceRefresh);

		// Create groups
		if (zpDefinitions != null && zpDefinitions.rooms != null) {
			// Each room becomes a group with id prefix + "G_" + key, the same id getDevices looks
			// up, except key "-1", which gets no group.
			for (String key : zpDefinitions.rooms.keySet()) {
				RoomRest room = zpDefinitions.rooms.get(key);
				IHUtils.logInfo(TAG, "getGroups found room '" + room.name + "'");
				if (!key.equals("-1")) {
					IHGroup grp = new IHGroup(mIHm, mPrefix + "G_" + key, this);
					grp.setName(room.name);
					mIHm.addGroup(grp);
				}
			}
		}
	}
}
