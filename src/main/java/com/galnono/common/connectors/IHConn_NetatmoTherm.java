/*
 * Connects a thermostat reached through the Netatmo API to the app. getDevices builds one
 * DevThermostat for each thermostat module of the configured device and attaches it to that
 * device's group. refreshDevicesStatus polls each module and copies its mode, measured temperature
 * and setpoint onto those devices. The two setters send setthermpoint requests through the inner
 * NetatmoAsyncHttpCall, which adds a checked access token, reads the response status and, through
 * its callback, schedules a refresh five seconds later. The access token, device id, Fahrenheit
 * flag and cached device list are inherited fields shared by all these methods.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NetatmoThermConfWizardActivity;
import com.galnono.common.conf.NetatmoThermPrefsFragment;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.netatmo.NetatmoActionResponse;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoModule;
import com.galnono.common.connectors.netatmo.NetatmoThermState;
import com.galnono.common.connectors.netatmo.NetatmoThermStateResponse;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.URLEncoder;
import java.util.HashMap;

public class IHConn_NetatmoTherm extends IHConn_NetatmoBase implements IThermostatHandler, IThermostatModeHandler {
	static final String TAG = "IH_Conn_NetatmoTherm";

	public static final String CONN_SHORTNAME = "NT";
	public static final String CONN_NAME = "Netatmo Thermostat";
	public static final int CONN_DESCRIPTION = R.string.pref_netatmotherm_description;
	public static final Class<?> CONN_WIZARD = NetatmoThermConfWizardActivity.class;
	public static int CONN_ICON = R.drawable.system_netatmo;
	public static int CONN_PREFRESOURCE = R.xml.prefs_netatmotherm;
	
	/**
	 * Length in seconds of a manual or max override. It is read once from the preferences,
	 * defaults to 10800 (three hours), and is added to the current epoch second to form
	 * setpoint_endtime.
	 */
	private int ntManualTime;
	
	public IHConn_NetatmoTherm(IHMain _ihm) {
		this(_ihm, null);
	}
	
	public IHConn_NetatmoTherm(IHMain _ihm, String uniqueID) {
		super(_ihm, uniqueID);
		
		prefFragmentClass = NetatmoThermPrefsFragment.class;
		
		// The preferences file is named by mUniqueId, so each connector instance keeps its own
		// manual time; a non-numeric stored value makes parseInt throw here.
		SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		ntManualTime = Integer.parseInt(settings.getString("netatmo_manualtime", "10800"));
		
		// 15 * 60 * 1000 = 900,000 ms, so status is polled every fifteen minutes.
		refreshRate = 15 * 60 * 1000;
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
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(),
				CONN_ICON);
	}

	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}
	
	@Override
	public String getScope() {
		return "app_thermostat";
	}
	
	@Override
	public void getDevices(boolean firstTimeGet) throws ConnectorException {
		IHUtils.logInfo(TAG, "Getting devices...");
		// The device list is fetched only on the first call or while the configured device is
		// still unknown; later calls reuse the cached ntDevices and just rebuild the thermostat
		// devices.
		if (ntDevice == null || firstTimeGet) {
			checkRefreshToken();
			
			try {
				ntDevices = getDevicesListAndCache(ntAccessToken, firstTimeGet);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (ntDevices == null)
				throw new ConnectorException(this, "Netatmo : Could not get devices infos");
			
			// If several devices share the configured id, the last match wins.
			for (NetatmoDevice nd : ntDevices.devices) {
				if (nd._id.equals(ntDeviceId))
					ntDevice = nd;
			}
		}
		
		if (ntDevice == null)
			throw new ConnectorException(this, "Netatmo : Could not find device");
			
		// Thermostats are attached to the group for this device; without that group nothing is
		// built, and the device count and mShouldReload stay unchanged.
		IHGroup gr = mIHm.findGroupFromUniqueID(mPrefix + "G_" + ntDeviceId);
		if (gr == null) return;
		
		for (NetatmoModule nm : ntDevices.modules) {
			// Only NATherm1 modules belonging to the configured device become devices; other
			// module types are skipped.
			if (nm.main_device.equals(ntDeviceId) && nm.type.equals("NATherm1")) {
				// The unique id mPrefix + module id + "MOD_T" is the key refreshDevicesStatus uses
				// to find this device again. The module id stored as custom data fills the
				// module_id parameter of every command.
				DevThermostat dt = new DevThermostat(this, mPrefix + nm._id + "MOD_T");
				dt.setSystemName(nm.module_name);
				dt.setRawId("MOD_T");
				dt.setCustomData(nm._id);

				// Thermostat supports mode selection
				dt.setModeCapable(true);

                dt.setEnergyCapable(false);
                dt.setFanCapable(false);
                dt.setDualSetPointsCapable(false);
				
				// The keys are the setpoint_mode strings sent to and read back from the API;
				// "manual" is handled separately in setThermostatMode.
				HashMap<String, CustomAction> availableModes = new HashMap<String, CustomAction>();
				availableModes.put("program", new CustomAction("program", R.string.thermo_mode_program));
				availableModes.put("away", new CustomAction("away", R.string.thermo_mode_away));
				availableModes.put("hg", new CustomAction("hg", R.string.thermo_mode_hg));
				availableModes.put("manual", new CustomAction("manual", R.string.thermo_mode_manual));
				availableModes.put("off", new CustomAction("off", R.string.thermo_mode_off));
				availableModes.put("max", new CustomAction("max", R.string.thermo_mode_max));
				
				dt.setAvailableModes(availableModes);
				
				// The setpoint unit sits beside the temperature unit, and both get the Fahrenheit
				// unit when the account uses Fahrenheit.
				dt.addUnit(Unit.DATA_TYPE_SPTEMPERATURE);
                if (ntFahrenheit) {
                    dt.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "°F");
                    dt.updateUnitFromBox(Unit.DATA_TYPE_SPTEMPERATURE, "°F");
                }

				// Only the temperature dimension passes the extra true flag; the setpoint
				// dimension uses the constructor's default.
				dt.addGraphDimension(new GraphDimension(dt, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
				dt.addGraphDimension(new GraphDimension(dt, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_SPTEMPERATURE));

				dt.addGroup(gr);
				mIHm.addDevice(dt);
			}
		}
		
		// Records how many devices this connector now owns and clears mShouldReload once the list
		// is built.
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		mShouldReload = false;
	}

	/*
	 * This gets the thermostat state directly. It's a bit different 
	 * from the main readings call.
	 */
	protected NetatmoThermState getThermostatState(String mod_id) throws ConnectorException {
		// Unknown JSON fields are ignored, so extra fields in the response do not make parsing
		// fail.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		NetatmoThermStateResponse resp = null;
		
		// Build url
		String urlString = null;
		try {
			// Only the token is URL-encoded; the device and module ids are inserted as they are.
			urlString = "https://api.netatmo.net/api/" +
				"getthermstate?access_token=" +  
				URLEncoder.encode(ntAccessToken, "UTF-8") +
				"&device_id=" + ntDeviceId +
				"&module_id=" + mod_id;
		} catch (Exception ex) {
			throw new ConnectorException(this, "Error getting Netatmo thermostat mode (url encoding)");
		}
		
		// Make call
		IHUtils.logDebug(TAG, "Getting thermostat mode " + IHConn_NetatmoBase.stripNetatmoUrl(urlString));
		// A new client is made for each call and closed in the finally block, even when the try
		// block returns.
		IHHttpClient ihTempClient = new IHHttpClient(15000, false, false);
		try {
			String jsonResp = ihTempClient.executeForResponse(urlString);
			resp = mapper.readValue(jsonResp, NetatmoThermStateResponse.class);
			// A status of "ok" with a body returns the state, and any other parsed response
			// returns null. A network or parse failure is logged and falls through to the
			// ConnectorException after the block.
			if (resp != null && resp.status != null && resp.status.equals("ok") && resp.body != null) {
				return resp.body;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			IHUtils.logError(TAG, "Error getting thermostat mode", ex);
		} finally {
			ihTempClient.close();
		}
		
		throw new ConnectorException(this, "Error getting Netatmo thermostat mode");
	}
	
	@SuppressWarnings("static-access")
	@Override
	protected void refreshDevicesStatus() throws Exception {
		checkRefreshToken();
        // If the cached device has no modules, there is nothing to poll.
        if (ntDevice.modules == null || ntDevice.modules.size() < 1) return;

		// Each module of the configured device gets its own getthermstate request; a
		// ConnectorException from any module aborts the whole refresh.
		for (NetatmoModule nm : ntDevices.modules) {
			if (nm.main_device.equals(ntDeviceId)) {
				NetatmoThermState nts = getThermostatState(nm._id);
				try {
					DevThermostat dt = (DevThermostat)mIHm.findDeviceFromUniqueID(mPrefix + nm._id + "MOD_T");
					// A state without setpoint or measured data leaves the device unchanged.
					if (dt != null && nts != null && nts.setpoint != null && nts.measured != null) {
						// The mode is copied only if it is one of the six keys registered in
						// getDevices, so an unknown mode string keeps the previous mode.
						if (nts.getSetPointMode() != null && dt.getAvailableModes() != null && dt.getAvailableModes().containsKey(nts.getSetPointMode()))
							dt.setMode(nts.getSetPointMode());
						
						dt.setCurTemp(this.convertTemperature(nts.measured.temperature));
						dt.setSetPoint(this.convertTemperature(nts.getSetPointTemperature()));
						// API times are epoch seconds, and the L suffix makes the product a long:
						// for example, 1,500 s becomes 1,500,000 ms.
						dt.setLastChanged(nts.measured.time * 1000L);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					IHUtils.logErrorMessage(TAG, "Error parsing module measures");
					// Any failure while updating devices, including a failed cast, is rethrown as
					// one generic exception.
					throw new Exception("Netatmo : Error parsing module measures");
				}
			}
		}
	}

	@Override
	public boolean setThermostatMode(DevThermostat device, CustomAction mode) {
		if (mode.getId().equalsIgnoreCase("manual")) {
			// Manual mode does not exist in Netatmo. Do a manual heating instead
			setThermostatSetPoint(device, 0, device.getSetPoint(0));
			return true;
		}
		
		// The access token is not part of this URL; NetatmoAsyncHttpCall appends it after checking
		// it.
		String urlString = "https://api.netatmo.net/api/" +
				"setthermpoint?device_id=" + ntDeviceId + 
				"&module_id=" + device.getCustomData().toString() + 
				"&setpoint_mode=" + mode.getId();
		// Only max gets an end time: the current epoch second plus ntManualTime. For example, at
		// second 1,000 with the default 10800 the end is 11,800. Other modes are sent without an
		// end time.
		if (mode.getId().equalsIgnoreCase("max"))
			urlString += "&setpoint_endtime=" + ((System.currentTimeMillis() / 1000) + ntManualTime);
		
		(new NetatmoAsyncHttpCall()).launch(urlString, new IDeviceActionFeedback() {
			
			@Override
			public void deviceActionFeedback(boolean success, String jobId) {
				// The callback ignores success and always restarts the refresh after 5000 ms, so
				// the next poll shows the mode the thermostat really has.
				reStartRefresh(5000);
			}
		});
		
		return true;
	}

	@Override
	public boolean setThermostatSetPoint(DevThermostat device, int decimals, Double setPoint) {
		// The end time is worked out the same way as for max mode.
		long endtime = (System.currentTimeMillis() / 1000) + this.ntManualTime;

        // Conversion might be needed
        Double netatmoSetPoint = setPoint;
        if (ntFahrenheit) {
            // Convert to Celsius
            netatmoSetPoint = Math.ceil(IHUtils.fahrenheitToCelsius(setPoint) * 2) / 2;
        }

		String urlString = "https://api.netatmo.net/api/" +
				"setthermpoint?device_id=" + this.ntDeviceId + 
				"&module_id=" + device.getCustomData().toString() + 
				"&setpoint_mode=manual&setpoint_temp=" + netatmoSetPoint +
				"&setpoint_endtime=" + endtime;
		
		// The mode is set locally before the request finishes; the refresh scheduled in the
		// feedback later replaces it with the polled mode.
		device.setMode("manual");
		(new NetatmoAsyncHttpCall()).launch(urlString, new IDeviceActionFeedback() {
			
			@Override
			public void deviceActionFeedback(boolean success, String jobId) {
				reStartRefresh(5000);
			}
		});

		return true;
	}

	/**
	 * Runs one command URL off the main thread. params[0] is the URL without a token and the
	 * optional params[1] is the feedback callback, matching the two arguments the setters pass to
	 * launch.
	 */
	public class NetatmoAsyncHttpCall extends IHAsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean result = false;
			IHHttpClient http = null;
			
			try {
				// The token is checked and read inside the background task, so a token refreshed
				// here is the one that gets appended.
				checkRefreshToken();
				String url = (String)params[0] + "&access_token=" + URLEncoder.encode(ntAccessToken, "UTF-8");
				IHUtils.logDebug(TAG, "Executing Netatmo action " + IHConn_NetatmoBase.stripNetatmoUrl(url));
				if (params.length > 1) callback = (IDeviceActionFeedback)params[1];
				
				http = new IHHttpClient(15000, false, false);
				String jsonResp = http.executeForResponse(url);
				
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				NetatmoActionResponse respObj = mapper.readValue(jsonResp, NetatmoActionResponse.class);
				// Returns true only for a parsed status of "ok"; any other response or exception
				// ends with false.
				if (respObj != null && respObj.status != null && respObj.status.equals("ok"))
					return true;
			} catch (Exception ex) {
				IHUtils.logError(TAG, "Error executing Netatmo request", ex);
				result = false;
			}
			finally {
				if (http != null) http.close();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			try {
				if (callback != null) {
					// The callback receives the result with a null job id, and any error it throws
					// is logged rather than propagated.
					callback.deviceActionFeedback(result, null);
				}
			} catch (Exception ex) {
				IHUtils.logError(TAG, "Error executing Netatmo request", ex);
			}
		}
	}
}
