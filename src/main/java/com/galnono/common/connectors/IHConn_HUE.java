/*
 * Connects the app to a HUE bridge over its local HTTP API. It turns bridge lights, sensors and
 * scenes into app devices under one group and sends state changes back to the bridge. Static
 * helpers discover bridges and register a username, and the constructor reads the IP, username, id
 * and group name from per-instance shared preferences. A full-state JSON snapshot, cached in
 * memory and in preferences, drives getGroups and getDevices. A Handler-posted runnable re-fetches
 * the state on a background task to update switch, dim, color and sensor values, while commands go
 * out as small JSON PUT bodies through sendRequestToHUE.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.HUEPrefsFragment;
import com.galnono.common.connectors.hue.FullState;
import com.galnono.common.connectors.hue.HUEBridges;
import com.galnono.common.connectors.hue.HUELight;
import com.galnono.common.connectors.hue.HUEScene;
import com.galnono.common.connectors.hue.HUESensor;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * HUE Bridge Connector.
 * Lights, scenes and sensors are supported.
 *
 */
public class IHConn_HUE extends IHConnector implements IDimmerHandler, IMultiSwitchHandler, IRGBLightHandler, ISwitchHandler {
    /**
     * getName, getDescription, getWizardClass, getShortName and getIconBitmap below return these
     * values.
     */
    public static final String CONN_NAME = "Philips HUE (Deprecated)";
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_hue_description;
    public static final Class<?> CONN_WIZARD = com.galnono.common.conf.HUEConfWizardActivity.class;
    public static final String CONN_SHORTNAME = "HU";
    public static int CONN_ICON = ResourceIds.DrawableRes.system_hue;
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_hue;

	/**
	 * Parsed bridge snapshot, null until getFullState loads it and reset by clearCache; getDevices
	 * and getGroups reload it whenever it is null.
	 */
	private FullState fullState = null;
    private String strFullState = null;		// FullState's original json string. Used to save in preferences.
	/**
	 * Passed straight to postDelayed, so it is in milliseconds; a value below 500 ends the refresh
	 * loop after the current cycle.
	 */
	private int refreshRate;
    /**
     * Created lazily in startRefresh, so it binds to the looper of the thread that first starts
     * refreshing.
     */
    private Handler mRefreshHandler = null;
    private String hueIp;
    private String hueUsername;
    private String hueId;
    private String hueGroupName;
    /**
     * When set, getFullState skips the preferences cache; it is cleared after a successful bridge
     * load.
     */
    private boolean mForceFullDataReload = false;

	static final String TAG = "IH_Conn_HUE";

    public IHConn_HUE(IHMain mainInstance) {
		this(mainInstance, null);
	}
	
	/**
	 * Preferences are keyed by mUniqueId, so each connector instance keeps its own bridge
	 * settings; missing values default to empty strings, except the group name.
	 */
	public IHConn_HUE(IHMain mainInstance, String uniqueId) {
		super(mainInstance, uniqueId);
        prefFragmentClass = HUEPrefsFragment.class;

        // Retrieve HUE's parameters from preference
        android.content.SharedPreferences pref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        hueId = pref.getString("hue_id", "");
        hueIp = pref.getString("hue_ip", "");
        hueUsername = pref.getString("hue_username", "");
        hueGroupName = pref.getString("hue_groupname", "Philips Hue");
        this.setCommonParameters(pref);

        // The bridge id is part of every device id, so devices from two bridges never clash;
        // bridge "abc" gives the prefix "HU_abc_".
        mPrefix = "HU_" + hueId + "_";
        // The result of readRefreshPref, with "5 seconds" as the fallback, becomes the delay used
        // by the refresh loop.
        refreshRate = readRefreshPref(pref, "hue_refresh", "5 seconds");
	}

    /**
     * Get generated username if parameters are correct. Null otherwise
     * @param ip    Bridge IP
     * @return  Username for requests on the bridge
     */
    static public String createUser(String ip) {
        // Stays null unless the bridge answers HTTP 200 with a first array element holding
        // success.username; a non-200 code, an error element or any exception leaves it null.
        String ret = null;

        // Uses a 6-second client that the finally block closes even when parsing throws.
        IHHttpClient httpclient = new IHHttpClient(6000, false);
        try {
            String url = "http://" + ip + "/api";
            HttpPost request = new HttpPost(url);
            // Posting a devicetype to /api asks the bridge to generate a username for this app.
            StringEntity body = new StringEntity("{\"devicetype\": \"GalnoNo\"}");
            request.setEntity(body);

            IHUtils.logDebug(TAG, "Creating user...");

            HttpResponse response = httpclient.execute(request);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                IHUtils.logDebug(TAG, "Got createUser response");
                // Only the first element of the reply array is read:
                // [{"success":{"username":"xyz"}}] yields "xyz", an error element yields null, and
                // an empty array throws, which is caught and also gives null.
                List<Map<String,Object>> responseArray = IHUtils.createMapper().readValue(strResponse, ArrayList.class);
                if (responseArray != null && responseArray.get(0) != null) {
                    Map<String, Object> responseObj = responseArray.get(0);
                    if (responseObj.get("success") != null) {
                        if (((HashMap)responseObj.get("success")).get("username") != null) {
                            ret = (String) ((HashMap) responseObj.get("success")).get("username");
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Unable to create user", e);
        } finally {
            httpclient.close();
        }
        return ret;
    }
	
	/**
	 * Discover HUE bridges on the network, according to meethue.com
	 * @return  HUEBridges structure containing all the bridges as expressed by meethue.com
	 */
	static public HUEBridges discoverBridge() {
		// Tries two discovery services in order and uses the second only if the first produced
		// nothing; returns null if both fail.
		HUEBridges bridges = null;

        // Uses a 30-second timeout, longer than the bridge calls; one client serves both attempts
        // and is closed at the end.
        IHHttpClient httpclient = new IHHttpClient(30000, false, false, true,null, null);
        ObjectMapper mapper = IHUtils.createMapper();
		
		// Try with meethue.com first
		try {
			String urlStr = "https://www.meethue.com/api/nupnp";
			HttpGet request = new HttpGet(urlStr);
			
			IHUtils.logDebug(TAG, "Getting bridges try1 " + urlStr);
			
			HttpResponse response = httpclient.execute(request);
			String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
			// A non-200 reply leaves bridges null, so the fallback runs; a parse error is caught
			// and has the same effect.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && strResponse != null) {
				bridges = mapper.readValue(strResponse, HUEBridges.class);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Unable to find bridges try 1", e);
		}

        // Then with the fallback discovery service
        if (bridges == null) {
            try {
                String urlStr = "https://client-eastwood-dot-hue-prod-us.appspot.com/api/nupnp";
                HttpGet request = new HttpGet(urlStr);

                IHUtils.logDebug(TAG, "Getting bridges try2 " + urlStr);

                HttpResponse response = httpclient.execute(request);
                String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && strResponse != null) {
                    bridges = mapper.readValue(strResponse, HUEBridges.class);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to find bridges try 2", e);
            }
        }

        // Closed outside any finally block, which works because both attempts catch their own
        // exceptions.
        httpclient.close();
		
		return bridges;
	}
	
	/**
	 * Get full state from the preferences.
	 * If fullstate is unavailable from preferences or unable to read, then read from the bridge
	 * @param forceReload   If set to true, will not try to read from preferences, but from the bridge
	 * @return  True if the full state was loaded from the bridge
	 */
	private boolean getFullState(boolean forceReload) {
        // Returns true only when the snapshot came from the bridge; a preferences hit returns
        // false.
        ObjectMapper mapper = IHUtils.createMapper();
		
		// Cleared first so that a failed load leaves it null, which getDevices then reports as an
		// error.
		fullState = null;
		
		// Get FullState from preferences instead of net, if possible
        boolean forceRead = (forceReload) || mForceFullDataReload;
        // The cached JSON is used only when neither the argument nor mForceFullDataReload asks for
        // a bridge read.
        if (!forceRead) {
            android.content.SharedPreferences pref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            strFullState = pref.getString("hue_fullstate", "");
            // The "" default means savePrefs never stored a snapshot; a stored snapshot that fails
            // to parse is logged, and the code falls through to the bridge.
            if (!strFullState.equals("")) {
                IHUtils.logInfo(TAG, "Getting FullState from prefs...");

                try {
                    fullState = mapper.readValue(strFullState, FullState.class);
                } catch(Exception e) {
                    IHUtils.logErrorMessage(TAG, "Error getting fullstate from preference");
                }
            }
        }
		
		if(fullState == null) {
			// Failures inside getFullStateImpl propagate as ConnectorException instead of
			// returning; the raw JSON is kept so savePrefs can persist it.
			fullState = getFullStateImpl();
			if(fullState != null) {
				strFullState = fullState.jsonContent;
	
                mForceFullDataReload = false;
				return true;
			}
		}
	
		return false;
	}

    /**
     * SneakyThrows lets the checked ConnectorException escape without a throws clause, so
     * getFullState and refreshDevicesStatus receive it unchecked.
     */
    @SneakyThrows
    private FullState getFullStateImpl() {
        ObjectMapper mapper = IHUtils.createMapper();
        IHUtils.logInfo(TAG, "Getting Full State...");

        FullState fullState = null;
        try {
            // A GET on /api/<username> returns one JSON object, mapped onto FullState, whose
            // lights, sensors and scenes maps the rest of the class reads.
            String url = "http://" + hueIp + "/api/" + hueUsername;
            HttpGet request = new HttpGet(url);

            String strResponse = sendRequestToHUE(request);
            IHUtils.logDebug(TAG, "Full State : " + strResponse.substring(0, Math.min(128, strResponse.length() - 1)));
            if (strResponse == null) {
                IHUtils.logErrorMessage(TAG, "Error understanding hue state : " + strResponse);
                throw new Exception(mIHm.getContext().getString(ResourceIds.StringIds.error_hue_data));
            }

            fullState = mapper.readValue(strResponse, FullState.class);
            if (fullState != null) {
                // Keeps the raw text on the object so getFullState can copy it into strFullState
                // for savePrefs.
                fullState.jsonContent = strResponse;
            }
        }
        catch(Exception e) {
            IHUtils.logError(TAG, "Error getting full state", e);
            // Every failure, parse errors included, is rethrown as ConnectorException carrying the
            // localized error_hue_data message.
            throw new ConnectorException(this, mIHm.getContext().getString(ResourceIds.StringIds.error_hue_data));
        }
        return fullState;
    }

    /**
     * Runs on the refresh task's background thread and does nothing when the connector has no
     * devices. It fetches a fresh snapshot without replacing fullState, then matches each device
     * to a light or sensor by its raw id.
     */
    private void refreshDevicesStatus() {
        // Get all devices/groups from connector
        List<IHDevice> lDevices = mIHm.getDevicesFromConnector(this);
        if (lDevices != null && lDevices.size() > 0) {
            // Get full state
            FullState freshFullState = getFullStateImpl();

            if (freshFullState != null && freshFullState.lights != null && freshFullState.lights.size() > 0) {
                for (IHDevice dev : lDevices) {
                    // Raw ids are light keys in the snapshot; when the lookup returns null, every
                    // light update below is skipped for that device.
                    HUELight l = freshFullState.lights.get(dev.getRawId());

                    // Update on / off status
                    if (dev instanceof DevSwitch) {
                        DevSwitch s = (DevSwitch)dev;
                        // Skipped for unreachable lights, so the device keeps its previous status.
                        if (l != null && l.state.reachable) {
                            s.setStatus(l.state.on);
                            IHUtils.logDebug(TAG, "Setting status of light " + s.getName() + " : " + l.state.on);
                        }
                    }


                    // Update Dim
                    if (dev instanceof DevDimmer) {
                        DevDimmer d = (DevDimmer)dev;
                        if (l != null && l.state.reachable) {
                            // bri range : 1 (lowest - not off) 254 (highest)
                            int newDim;
                            // Rounded: bri 128 gives 50, bri 102 gives 40; bri 1 or less gives 0
                            // and 254 or more gives 100.
                            if (l.state.bri <= 1) newDim = 0;
                            else if (l.state.bri >= 254) newDim = 100;
                            else newDim = ((l.state.bri - 1) * 100 + 126) / 253;
                            d.setDimValue(newDim);
                        }
                    }

                    // Update RGBDim
                    if (dev instanceof DevRGBLightDim) {
                        DevRGBLightDim c = (DevRGBLightDim)dev;
                        if (l != null && l.state.reachable) {
                            // hue : 0-65535, sat : 0-255
                            int newColorValue = Color.HSVToColor(new float[]{l.state.hue * 360f / 65535f, l.state.sat * 1.0f / 255f, 1.0f});
                            c.setColorARGBValue(newColorValue);
                        }
                    }
                }
            }

            // Runs independently of the light pass, so sensors still update when the snapshot has
            // no lights.
            if (freshFullState != null && freshFullState.sensors != null && freshFullState.sensors.size() > 0) {
                for (IHDevice dev : lDevices) {
                    HUESensor s = freshFullState.sensors.get(dev.getRawId());

                    // Update sensors
                    if (dev instanceof DevTemperature) {
                        DevTemperature t = (DevTemperature)dev;
                        // Set even when no sensor matches; the value divides by 100, so 2150
                        // becomes 21.5.
                        t.setSensorUnit(" °C");
                        if (s != null) {
                            t.setSensorValue(s.state.temperature / 100.0);
                        }
                    }
                    if (dev instanceof DevMotion) {
                        DevMotion t = (DevMotion)dev;
                        if (s != null) {
                            t.setTripped(s.state.presence);
                        }
                    }
                    if (dev instanceof DevLuminosity) {
                        DevLuminosity t = (DevLuminosity)dev;
                        t.setSensorUnit("Lux");
                        if (s != null) {
                            t.setSensorValue(s.state.lightlevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as the task is launched; the task's own Boolean is not read here, and
     * failures show only in the log.
     */
    private boolean sendActionToHue(IHDevice dev, String json) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objs) {
                // Arguments arrive through the launch varargs as device, then JSON, and must be
                // passed in that order.
                IHDevice dev = (IHDevice)objs[0];
                String json = (String)objs[1];
                Boolean result = false;

                try {
                    // A PUT on /lights/<rawId>/state applies the JSON fields to that one light.
                    String url = "http://" + hueIp + "/api/" + hueUsername + "/lights/" + dev.getRawId() + "/state";
                    HttpPut request = new HttpPut(url);
                    StringEntity body = new StringEntity(json);
                    request.setEntity(body);

                    String strResponse = sendRequestToHUE(request);
                    result = true;
                }
                catch(Exception e) {
                    Log.e(TAG, "Error while changing state of " + dev.getUniqueId(), e);
                }
                return result;
            }
        }.launch(dev, json);
        return true;
    }

    /**
     * Same pattern as sendActionToHue, but it targets /groups/<id>/action; setMultiSwitchStatus
     * uses it to recall scenes.
     */
    private boolean sendGroupActionToHue(String sidGroup, String json) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objs) {
                String sidGroup = (String)objs[0];
                String json = (String)objs[1];
                Boolean result = false;

                try {
                    String url = "http://" + hueIp + "/api/" + hueUsername + "/groups/" + sidGroup + "/action";
                    HttpPut request = new HttpPut(url);
                    StringEntity body = new StringEntity(json);
                    request.setEntity(body);

                    String strResponse = sendRequestToHUE(request);
                    result = true;
                }
                catch(Exception e) {
                    Log.e(TAG, "Error while action on group " + sidGroup, e);
                }
                return result;
            }
        }.launch(sidGroup, json);
        return true;
    }

    /**
     * Every bridge call goes through here, each with a fresh 6-second client. It returns the body
     * only for HTTP 200, and null for any other code or any exception.
     */
    private String sendRequestToHUE(HttpRequestBase httpRequest) {
        IHHttpClient httpClient = new IHHttpClient(6000, false);
        String strResponse = null;
        try {
            // Hide the bridge username from logs
            String uri = String.valueOf(httpRequest.getURI());
            if (hueUsername != null && hueUsername.length() > 0) {
                uri = uri.replace(hueUsername, "***");
            }
            IHUtils.logDebug(TAG, "Sending request to HUE: " + uri);
            HttpResponse response = httpClient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        }
        catch(Exception e) {
            IHUtils.logError(TAG, "Error executing request", e);
        } finally {
            try {
                httpClient.close();
            }
            catch (Exception e) {
                IHUtils.logError(TAG, "issue while closing resources", e);
            }
        }
        return strResponse;
    }

    /**
     * Drops both in-memory copies and the saved snapshot, so the next getDevices or getGroups has
     * to fetch from the bridge.
     */
    @Override
    public void clearCache() {
        fullState = null;
        strFullState = null;

        SharedPreferences pref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("hue_fullstate");
        // commit writes synchronously, so the key is gone before the method returns.
        editor.commit();
    }

    @Override
	public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

    /**
     * Depends on getGroups having registered group HU_G_<hueId>: without it no device is added and
     * the method returns silently. A snapshot with no lights throws ConnectorException.
     */
    @Override
    public void getDevices(boolean forceReload) throws ConnectorException {
        // Reloads only when there is no snapshot or a reload is requested; otherwise it reuses the
        // snapshot getGroups loaded.
        if(fullState == null || forceReload || mForceFullDataReload)
            getFullState(forceReload);

        // Populate devices
        if (fullState != null && fullState.lights != null && fullState.lights.size() >= 1) {
            // Check that group exists
            IHGroup grp = mIHm.findGroupFromUniqueID("HU_G_" + hueId);
            if (grp == null) {
                return;
            }

            List<String> listDevices = new ArrayList<String>();

            for (String sidLight: fullState.lights.keySet()) {
                HUELight l = fullState.lights.get(sidLight);
                // Light "3" on bridge "abc" becomes HU_abc_D_3.
                String suid = mPrefix + "D_" + sidLight;

                IHDevice dev = null;
                // Dimmable and color-temperature lights become plain dimmers; every other type,
                // unknown ones included, becomes an RGB dimmable light.
                if (l.type.equals("Dimmable light")) {
                    dev = new DevDimmer(this, suid);
                    ((DevDimmer)dev).setLinkDimToStatus(false);
                    listDevices.add(suid);
                }
                else if (l.type.equals("Color temperature light")) {
                    dev = new DevDimmer(this, suid);
                    ((DevDimmer)dev).setLinkDimToStatus(false);
                    listDevices.add(suid);
                }
                else {
                    dev = new DevRGBLightDim(this, suid);
                    ((DevRGBLightDim)dev).setLinkDimToStatus(false);
                    listDevices.add(suid);
                }

                if (dev != null) {
                    dev.setSystemName(l.name);
                    dev.setRawId(sidLight);
                    dev.setCustomData(l);
                    dev.addGroup(grp);
                    dev.setAntiFlipFlop(true);
                    mIHm.addDevice(dev);
                }
            }

            // Add sensors
            if (fullState.sensors != null) {
                for (String sidSensor : fullState.sensors.keySet()) {
                    HUESensor s = fullState.sensors.get(sidSensor);
                    String suid = mPrefix + "D_" + sidSensor;
                    // Sensor keys can equal light keys, so a clash switches to a D_s_ prefix:
                    // sensor "3" next to light "3" becomes HU_abc_D_s_3.
                    if(listDevices.contains(suid))
                        suid = mPrefix + "D_s_" + sidSensor;

                    IHDevice dev = null;
                    // Only these three sensor types are mapped; the continue below skips the rest.
                    if (s.type.equals("ZLLTemperature")) {
                        dev = new DevTemperature(this, suid);
                    } else if (s.type.equals("ZLLPresence")) {
                        dev = new DevMotion(this, suid);
                    } else if (s.type.equals("ZLLLightLevel")) {
                        dev = new DevLuminosity(this, suid);
                    } else {
                        IHUtils.logInfo(TAG, "Unknown Sensor");
                        continue;
                    }

                    dev.setSystemName(s.name);
                    dev.setRawId(sidSensor);
                    dev.setCustomData(s);
                    dev.addGroup(grp);
                    dev.setAntiFlipFlop(true);
                    mIHm.addDevice(dev);
                }
            }

            // Device containing all scenes
            DevMultiSwitch scenesDevice = new DevMultiSwitch(this, mPrefix + "DS_" + 0);
            scenesDevice.setSystemName("Hue Global Scene");
            scenesDevice.setRawId("0");
            scenesDevice.addGroup(grp);
            scenesDevice.setSetStatusOnUI(false);
            mIHm.addDevice(scenesDevice);

            // Add scenes in this device
            LinkedHashMap<String, CustomAction> mapScenes = new LinkedHashMap<String, CustomAction>();
            for (String sidScene : fullState.scenes.keySet()) {
                HUEScene s = fullState.scenes.get(sidScene);
                // A scene with no active field counts as active, and only an explicit false hides
                // it; the LinkedHashMap keeps the snapshot's iteration order.
                if (s != null && (s.active == null || s.active)) {
                    mapScenes.put(sidScene, new CustomAction(sidScene, s.getName()));
                }
            }
            scenesDevice.setAvailableValues(mapScenes);

            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        }
        else {
            // Also thrown when the snapshot loaded but held no lights.
            throw new ConnectorException(this, "Philips Hue : Could not get devices information");
        }
        // Not reached on the missing-group return or when an exception is thrown, so the flag
        // stays set in those cases.
        mShouldReload = false;
    }

    /**
     * Loads the snapshot so that a following getDevices can reuse it. It then registers the group
     * HU_G_<hueId> that getDevices looks up, but only if loading did not throw.
     */
    @Override
    public void getGroups(boolean forceReload) {
        IHUtils.logInfo(TAG, "Getting groups...");
        if (fullState == null || forceReload || mForceFullDataReload) {
            getFullState(forceReload);
        }
        mShouldReload = false;

        IHGroup group = new IHGroup(mIHm, "HU_G_" + hueId, this);
        group.setName(hueGroupName);
        mIHm.addGroup(group);
    }
	
	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), IHConn_HUE.CONN_ICON);
	}

	@Override
	public String getName() {
		return IHConn_HUE.CONN_NAME;
	}

	@Override
	public String getShortName() {
		return IHConn_HUE.CONN_SHORTNAME;
	}

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    /**
     * Stores the raw snapshot after the base preferences, so the next start can use it in
     * getFullState without a bridge fetch.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();

        if (fullState != null && strFullState != null) {
            android.content.SharedPreferences pref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("hue_fullstate", strFullState);
            editor.commit();
        }
    }

    /**
     * Android hue runs 0-360 degrees and saturation 0-1; these are scaled to 0-65535 and 0-255,
     * and the color's value is dropped. Pure red 0xFFFF0000 gives hue 0 and sat 255; the device is
     * marked on locally without waiting for the bridge.
     */
    @Override
	public boolean setColorValue(DevRGBLight device, int colorValue) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorValue, hsv);
        int hue = (int)(hsv[0] * 65535 / 360);
        int sat = (int)(hsv[1] * 255);

        String body = "{\"hue\":" + hue + " , \"sat\":" + sat + " ,\"on\":true}";
        sendActionToHue(device, body);
        device.setStatus(true, true);
        return true;
	}

	/**
	 * The cast below requires each device passed here to be a DevSwitch; any other IDimmableDevice
	 * throws ClassCastException.
	 */
	@Override
	public boolean setDimmerValue(IDimmableDevice dev, int dimValue) {
        // Convert from 0 - 100 to 1 - 254
        int newValue;
        // Reverse of the refresh mapping: 50 gives 50*253/100+1 = 127; 0 gives 1, which stays lit;
        // 100 gives 254. Reading 127 back shows 50.
        if (dimValue == 100)
            newValue = 254;
        else if (dimValue == 0)
            newValue = 1;
        else
            newValue = (dimValue * 253 / 100) + 1;

        String body = "{\"bri\": " + newValue + ",\"on\":true}";
        DevSwitch sw = (DevSwitch)dev;
        sendActionToHue(sw, body);
        sw.setStatus(true, true);
        return true;
	}

	/**
	 * Recalls a scene by sending its id to the group action of the device's raw id, which
	 * getDevices sets to "0"; no local status changes.
	 */
	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch device, CustomAction action) {
        String body = "{\"scene\": \"" + action.getId() + "\"}";
        sendGroupActionToHue(device.getRawId(), body);
		return true;
	}

	/**
	 * Unlike the color and dim setters, it sets no local status; it returns what sendActionToHue
	 * returns, which is true once the task is launched.
	 */
	@Override
	public boolean setSwitchStatus(DevSwitch device, boolean status) {
        String body = "{\"on\": " + String.valueOf(status) + "}";
        return sendActionToHue(device, body);
	}

    /**
     * The first cycle fires after 500 ms; the mRefreshing guard keeps a second call from starting
     * a duplicate chain.
     */
    @Override
	public void startRefresh() {
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
	}
	
	/**
	 * Removes only pending posts; a cycle already running still finishes, and its onPostExecute
	 * sees mRefreshing false and does not reschedule.
	 */
	@Override
	public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
	}

    /**
     * Each run starts at most one background cycle, and the next run is posted from onPostExecute.
     * Cycles therefore never overlap, and the interval counts from the end of the previous one.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
            } else if(!focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                // Refusing stops the loop instead of retrying later, so startRefresh has to be
                // called again.
                stopRefresh();
            } else {
                refreshThread =  new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            refreshDevicesStatus();
                        } catch (Exception e) {
                            // Any exception, ConnectorException from getFullStateImpl included,
                            // ends the cycle quietly; onPostExecute still reschedules.
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean ret) {
                        mIHm.notifyEndAction();

                        if (mRefreshing && refreshRate >= 500) {
                            mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                        }
                        // Cleared last so that the next run may start a new cycle.
                        refreshThread = null;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Paired with notifyEndAction in onPostExecute around each cycle.
                        mIHm.notifyStartAction();
                    }
                };
                refreshThread.launch();
            }
        }
    };
}
