/*
 * Connects the app to a LightManager box over plain HTTP GET requests. Settings come from shared
 * preferences named by the connector's unique id. The box's config.xml, or a copy cached in those
 * preferences, is parsed with Simple XML into an LMRoot, which getGroups turns into groups and
 * getDevices turns into scene, actuator and temperature devices. Dimmer, shutter, switch and scene
 * actions become "control?" requests, and a reply containing "OK" counts as success. While
 * refreshing is on, a Handler-posted runnable polls the temperature on a background task. Zone
 * actuators are added only if their group is already registered, for example by getGroups.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.LightManagerConfWizardActivity;
import com.galnono.common.conf.LightManagerPrefsFragment;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.lightmanager.LMActuator;
import com.galnono.common.connectors.lightmanager.LMActuators;
import com.galnono.common.connectors.lightmanager.LMRoot;
import com.galnono.common.connectors.lightmanager.LMScene;
import com.galnono.common.connectors.lightmanager.LMScenes;
import com.galnono.common.connectors.lightmanager.LMZone;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class IHConn_LightManager extends IHConnector implements IDimmerHandler, ISceneHandler, IShutterPositionHandler, ISwitchHandler {
	private static final String TAG = "IH_Conn_LightManager";

	public static final String 	CONN_NAME 		 = "LightManager";
	public static final String 	CONN_SHORTNAME 	 = "LM";
	public static final int     CONN_DESCRIPTION = ResourceIds.StringIds.pref_lightmanager_description;
	public static final Class<?>CONN_WIZARD 	 = LightManagerConfWizardActivity.class;
	public static int 	CONN_ICON 		 = ResourceIds.DrawableRes.system_lightmanager;
	public static int	CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_lightmanager;

	// Net and parameters
	private String lmIp, lmHost, lmLogin, lmPass;
	/**
	 * When true, the temperature sensor, the scenes and the top-level actuators are added to the
	 * default group; zone actuators are added either way.
	 */
	private boolean lmShowNoroom;
	/**
	 * Delay passed to postDelayed between polls; a value below 500 stops rescheduling after the
	 * first poll.
	 */
	private int refreshRate;

	// Serialized LightManager configuration
	private LMRoot xmlConfig = null;
	/**
	 * Raw XML text of the current config, written by savePrefs under "lightmanager_lmconfig" so
	 * later starts can skip the network fetch.
	 */
	private String strXmlConfig = null;

	// Refresh timer
	private Handler mRefreshHandler = null;	
	/**
	 * Runs on the Handler's thread and starts at most one background refresh at a time.
	 */
	private Runnable mRefreshRunnable = new Runnable(){
		// Non-null while a refresh task is in flight; cleared in onPostExecute, so a run arriving
		// meanwhile is skipped.
		private IHAsyncTask<Void, Void, Boolean> refreshThread = null;
		public void run() {
			if (refreshThread != null) {
				IHUtils.logWarn(TAG,  "Skipped refresh runnable cause already running");
				return;
			}
			// A locked focus count ends the whole polling cycle rather than skipping one tick, so
			// startRefresh must be called again to resume.
			if (!focusCountAllowsRefresh()) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}

			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
				// Any failure, including an unparsable temperature, only turns the result false;
				// onPostExecute ignores the result and keeps polling.
				protected Boolean doInBackground(Void... data) {
					try {
						refreshDevicesStatus();
					} catch (Exception ex) {
						return false;
					}
					return true;
				}

				protected void onPostExecute(final Boolean success) {
					mIHm.notifyEndAction();
					// mRefreshing is cleared by stopRefresh, so a task that ends after stopping
					// does not repost itself.
					if (mRefreshing && refreshRate >= 500) {
						mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
					}
					refreshThread = null;
				}

				protected void onPreExecute() {
					mIHm.notifyStartAction();
				}
			};
			refreshThread.launch();
		}
	};

	public IHConn_LightManager(IHMain aMainInstance) {
		this(aMainInstance, null);
	}

	/**
	 * Reads every setting once here; changed preferences take effect only on a new instance.
	 */
	public IHConn_LightManager(IHMain aMainInstance, String uniqueID) {
		super(aMainInstance, uniqueID);
		prefFragmentClass = LightManagerPrefsFragment.class;

		// Parse LightManager parameters
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		lmIp = prefs.getString("lightmanager_ip", "");
		lmHost = prefs.getString("lightmanager_host", "");
		lmLogin = prefs.getString("lightmanager_login", "");
		lmPass = prefs.getString("lightmanager_password", "");
		lmShowNoroom = prefs.getBoolean("lightmanager_shownoroom", true);
		setCommonParameters(prefs);

		// Computed values
		mPrefix = CONN_SHORTNAME + "_" + lmIp + "_";
		// Device ids are mPrefix plus "D_", "S_" or "G_" plus an id, so actuator "7" becomes
		// mPrefix + "D_7"; ids therefore change if the IP preference changes.
		refreshRate = readRefreshPref(prefs, "lightmanager_refresh", "5 seconds");
	}

	private String constructURL(final String extension) {
		String url = lmIp;

		if (isRemoteImpl() && lmHost != null && !lmHost.equals("")) {
			url = lmHost;
		}
		return "http://" + url + "/" + extension;
	}

	/**
	 * Returns null for a type of zero or below with no log, and for an unknown positive type or a
	 * null id with a warning.
	 */
	private IHDevice getDevice(LMActuator actuator) {
		IHDevice device = null;
		if (actuator.getType() > 0) {
			if (actuator.getType() == LMActuator.TYPE_SHUTTER) {
				device = new DevShutter(this, mPrefix + "D_" + actuator.getId());
				((DevShutter)device).setDimCapable(false);
				((DevShutter)device).setStopCapable(false);
				((DevShutter)device).setPulseCapable(false);
			} else if (actuator.getType() == LMActuator.TYPE_DIMMER) {
				device = new DevDimmer(this, mPrefix + "D_" + actuator.getId());
				((DevDimmer)device).setStepValue(6.25); // 1/16
			} else if (actuator.getType() == LMActuator.TYPE_SWITCH) {
				device = new DevSwitch(this, mPrefix + "D_" + actuator.getId());
			}

			if (device != null && actuator.getId() != null) {
				device.setRawId(actuator.getId());
				device.setSystemName(actuator.name);
				// The actuator kept here is read back by the setter methods to look up its command
				// strings, so those casts rely on this step.
				device.setCustomData(actuator);
			} else {
				IHUtils.logWarn(TAG, "Ignoring unimplemented device type '" + actuator.name);
			}
		}
		return device;
	}

	/**
	 * Returns true only when the config came from the box, false when the cached copy parsed.
	 * xmlConfig is cleared first so that a cached copy that fails to parse falls through to the
	 * network. If both sources fail, it throws.
	 */
	private boolean getLMConfig(boolean forceRefresh) throws ConnectorException {
		// Try to get the cached config
		xmlConfig = null;
		boolean fromServer = false;
		if (!forceRefresh) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			strXmlConfig = prefs.getString("lightmanager_lmconfig", "");
			if (!strXmlConfig.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				Serializer serializer = new Persister();
				try {
					xmlConfig = serializer.read(LMRoot.class, new StringReader(strXmlConfig), false);
				} catch (Exception ex) {
					IHUtils.logError(TAG, "Error getting config from preference", ex);
				}
			}
		}

		// If nothing found, try to get it from LightManager itself
		if (xmlConfig == null) {
			String output = null;
			try {
				output = sendRequestToLightManager(new HttpGet(constructURL("config.xml")));
				Serializer serializer = new Persister();
				xmlConfig = serializer.read(LMRoot.class, new StringReader(output), false);
			} catch (Exception ex) {
				IHUtils.logErrorMessage(TAG, "Error getting config from LightManager");
				IHUtils.logErrorMessage(TAG, ex.toString());
			}

			if (xmlConfig != null) {
				// Keeps the raw text alongside the parsed tree so savePrefs can store exactly what
				// the box sent.
				strXmlConfig = output;
				fromServer = true;
			} else {
				throw new ConnectorException(this , "Error getting config from LightManager");
			}
		}

		return fromServer;
	}

	/**
	 * Polls only the temperature, and only if getDevices created the sensor; a non-numeric reply
	 * throws NumberFormatException to the caller.
	 */
	private void refreshDevicesStatus() {
		// Get temperature sensor
		DevTemperature temp = (DevTemperature)mIHm.findDeviceFromUniqueID(mPrefix + "D_Temp0");
		if(temp != null) {
			String tempOutput = sendRequestToLightManager(
					new HttpGet(constructURL("temp.htm?ts=" + (new Date()).getTime())));

			if (tempOutput!=null) {
				double tempValue = Double.parseDouble(tempOutput);
				temp.setValue(tempValue);
				IHUtils.logDebug(TAG, "updateDevice : temperature 0 set to " + tempValue);
			}
		}
	}

	private boolean sendCommandToBox(String cmd) {
		return sendCommandToBox(cmd, null);
	}

	/**
	 * Returns true at once, before the request runs; the real result reaches only the callback, on
	 * the task's post-execute step.
	 */
	private boolean sendCommandToBox(String cmd, IDeviceActionFeedback callback) {
		new IHAsyncTask<Object, Void, Boolean>() {
			private IDeviceActionFeedback callback;

			@Override
			protected Boolean doInBackground(Object... args) {
				String cmd = (String)args[0];
				// The callback travels as a launch argument and is stored in the task, so
				// onPostExecute can reach it.
				callback = (IDeviceActionFeedback)args[1];
				return sendCommandToBoxSync(cmd);
			}

			protected void onPostExecute(final Boolean result) {
				if (callback != null) {
					callback.deviceActionFeedback(result, null);
				}
			}
		}.launch(cmd, callback);

		return true;
	}

	/**
	 * Blocks until the box answers; a null command returns false with no request. For "key=3" the
	 * URL is "control?key=3&ts=" plus the current milliseconds. Any reply containing "OK" as a
	 * substring counts as success.
	 */
	private boolean sendCommandToBoxSync(String cmd) {
		boolean ret = false;

		if (cmd != null) {
			String urlCmd = constructURL("control?" + cmd + "&ts=" + (new Date()).getTime());

			IHUtils.logInfo(TAG, "Action " + urlCmd);

			try {
				String output = sendRequestToLightManager(new HttpGet(urlCmd));
				if (output != null && output.contains("OK")) {
					ret = true;
				} else {
					ret = false;
				}
			} catch (Exception ex) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Credentials are set only when both login and password are non-empty. A status other than
	 * 200, or any exception, yields null, so callers treat null as failure.
	 */
	private static String sendRequestToLightManager(String login, String password, HttpRequestBase req) {
		String output = null;

		IHHttpClient httpclient = new IHHttpClient(10000, false);
		if (login != null && password != null && !login.equals("") && !password.equals("")) {
			httpclient.setCredentials(login, password);
		}

		GZIPInputStream gzipStream = null; InputStreamReader reader = null; BufferedReader bufferedReader = null;
		try {
			HttpResponse postResponse = httpclient.execute(req);
			if (postResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = postResponse.getEntity();
				Header contentEncoding = responseEntity.getContentEncoding();
				boolean isZipped = false;
				if (contentEncoding != null) {
					HeaderElement[] codecs = contentEncoding.getElements();
					for (int i = 0; i < codecs.length; i++) {
						// Only a gzip entry in Content-Encoding switches to manual decompression;
						// any other encoding is read by EntityUtils as is.
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							gzipStream = new GZIPInputStream(responseEntity.getContent());
							isZipped = true;
							break;
						}
					}
				}
				if (isZipped) {
					reader = new InputStreamReader(gzipStream, "ISO-8859-1");
					bufferedReader = new BufferedReader(reader);
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line terminators, so a gzipped multi-line body comes back
					// joined with no newlines, unlike the EntityUtils path.
					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}
					output = sb.toString();
				}
				// Reached for unzipped bodies; both paths decode as ISO-8859-1.
				if (output == null) {
					output = EntityUtils.toString(responseEntity, "ISO-8859-1");
				}
			}
		} catch (Exception ex) {
			IHUtils.logErrorMessage(TAG, "Error executing request");
		} finally {
			// Closes the readers in reverse order of wrapping, then the client; a failure while
			// closing is logged and the output is still returned.
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (gzipStream != null) {
					gzipStream.close();
				}
				httpclient.close();
			} catch (Exception ex) {
				IHUtils.logError(TAG, "issue while closing resources", ex);
			}
		}

		return output;
	}

	private String sendRequestToLightManager(HttpRequestBase req) {
		return sendRequestToLightManager(lmLogin, lmPass, req);
	}

	/**
	 * Static so it can probe an address before any connector exists; any 200 reply to config.xml
	 * counts as success, whatever its content.
	 */
	public static boolean testConnection(String address, String login, String password) {
		String output = null;
		try {			
			HttpRequestBase req = new HttpGet("http://" + address + "/config.xml");
			output = sendRequestToLightManager(login, password, req);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (output != null);
	}

	@Override
	public void clearCache() {
		// Clearing both the fields and the stored copy makes the next getDevices or getGroups
		// fetch config.xml from the box.
		xmlConfig = null;
		strXmlConfig = null;

		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("lightmanager_lmconfig");
		editor.commit();
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	@Override
	public void getDevices(boolean forceReload) throws ConnectorException {
		if (xmlConfig == null || forceReload) {
			getLMConfig(forceReload);
		}

		if (xmlConfig != null) {
			if (lmShowNoroom) {
				IHGroup noroom = mIHm.getOrCreateDefaultGroup();

				// Temperature
				String tempOutput = null;
				try {
					tempOutput = sendRequestToLightManager(new HttpGet(constructURL("temp.htm?ts=" + new java.util.Date().getTime())));
				} catch(Exception ex) {
					IHUtils.logError(TAG, "Error getting LM devices", ex);
				}
				if(tempOutput != null) {
					DevTemperature temp = new DevTemperature(this, mPrefix + "D_Temp0");
					temp.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.lightmanager_temperature));
					temp.setRawId("Temp0");
					temp.addGroup(noroom);
					mIHm.addDevice(temp);
				}

				// Scenes
				LMScenes scenes = xmlConfig.lightscenes;
				if (scenes != null && scenes.scenes != null && scenes.scenes.size()>0) {
					IHDevice dev;
					for (LMScene scene : scenes.scenes) {
						dev = new DevScene(this, mPrefix + "S_" + scene.getId());
						dev.setSystemName(scene.name);
						dev.setRawId(scene.getId());
						dev.addGroup(noroom);
						mIHm.addDevice(dev);
					}
				}

				// Actuators
				if (xmlConfig.actuators != null && xmlConfig.actuators.size()>0) {
					IHDevice dev;
					for (LMActuator actuator : xmlConfig.actuators) {
						dev = getDevice(actuator);
						if (dev != null) {
							dev.addGroup(noroom);
							mIHm.addDevice(dev);
						}
					}
				}
			}

			// Zone actuators
			if (xmlConfig.zones != null && xmlConfig.zones.size()>0) {
				IHDevice dev;
				IHGroup group;
				LMActuators themActuators;
				LMActuator actuator;

				for (LMZone zone : xmlConfig.zones) {
					// The id must be built exactly as in getGroups; zones whose group is not
					// registered are skipped with their actuators.
					group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + zone.name);
					if (group != null) {
						themActuators = zone.actuators;
						if (themActuators != null && themActuators.actuators != null && themActuators.actuators.size()>0) {
							for (Iterator<LMActuator> iter = themActuators.actuators.iterator(); iter.hasNext(); ) {
								actuator = iter.next();
								dev = getDevice(actuator);
								if (dev != null) {
									dev.addGroup(group);
									mIHm.addDevice(dev);
								}
							}
						}
					}
				}
			}

			// Counts every device the main instance holds for this connector, not only the ones
			// added in this call.
			setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
			// Cleared only on success; the throw below leaves the reload flag as it was.
			mShouldReload = false;
		} else {
			throw new ConnectorException(this, "LightManager : Could not get devices infos.");
		}
	}

	@Override
	public void getGroups(boolean forceReload) throws ConnectorException {
		IHUtils.logInfo(TAG, "getGroups " + xmlConfig + " - " + forceReload);
		if (xmlConfig == null || forceReload) {
			getLMConfig(forceReload);
		}
		if (xmlConfig == null) {
			return;
		}

		if(xmlConfig.zones != null && xmlConfig.zones.size()>0) {
			for (LMZone zone: xmlConfig.zones){
				IHUtils.logInfo(TAG, "getGroups found zone '" + zone.name + "'");
				// Zones without a name get no group, so their actuators are never added by
				// getDevices either.
				if (zone.name != null) {
					IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + zone.name, this);
					group.setName(zone.name);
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

	/**
	 * Synchronous, unlike the other actions, so the caller waits for the box's reply.
	 */
	@Override
	public boolean launchScene(DevScene scn) {
		String cmd = "";
		cmd = "key=" + scn.getRawId();
		return sendCommandToBoxSync(cmd);
	}

	@Override
	public void savePrefs() {
		super.savePrefs();

		if (xmlConfig != null && strXmlConfig != null) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lightmanager_lmconfig", strXmlConfig);
			editor.commit();
		}
	}

	/**
	 * Level 0 maps to "off", 100 to "on", and any other level to a named step, so 50 looks up
	 * "50%". A level with no matching command returns false without a request. Otherwise true only
	 * means the request was queued.
	 */
	@Override
	public boolean setDimmerValue(IDimmableDevice dimmer, int newlevel) {
		IHDevice mdimmer = ((IHDevice)dimmer);
		LMActuator actuator = (LMActuator)mdimmer.getCustomData();

		String cmd = null;
		if(newlevel==0) {
			cmd = actuator.getCommandFromName("off");
		} else if (newlevel==100) {
			cmd = actuator.getCommandFromName("on");
		} else {
			cmd = actuator.getCommandFromName(newlevel+"%");
		}
		if (cmd != null) {
			return sendCommandToBox(cmd);
		}
		return false;
	}

	/**
	 * Only positions 0 ("down") and 100 ("up") map to commands. Any other position, a null
	 * position or a missing actuator leaves cmd null: the call still returns true, and the
	 * background send returns false without a request.
	 */
	@Override
	public boolean setShutterPosition(DevShutter shutter, Integer position) {
		LMActuator actuator = (LMActuator)shutter.getCustomData();
		String cmd = null;
		if (actuator != null && position!=null) {
			if(position==0) {
				cmd = actuator.getCommandFromName("down");
			} else if (position==100) {
				cmd = actuator.getCommandFromName("up");
			}
		}
		return sendCommandToBox(cmd);
	}

	/**
	 * Commands are matched by prefix "cmd=on" or "cmd=off", unlike the dimmer's lookup by name. A
	 * device without an actuator logs and returns false.
	 */
	@Override
	public boolean setSwitchStatus(DevSwitch gDevice, boolean status) {
		LMActuator actuator = (LMActuator)gDevice.getCustomData();
		String cmd = null;
		if (actuator != null) {
			cmd = status ? actuator.getCommandFromPrefix("cmd=on") : actuator.getCommandFromPrefix("cmd=off");
		} else {
			IHUtils.logWarn(TAG, "Error sending command to switch " + gDevice.getName());
			return false;
		}
		return sendCommandToBox(cmd);
	}

	/**
	 * The first poll comes 500 ms after the call, and later polls follow every refreshRate. The
	 * Handler is bound to the calling thread's Looper. Repeated calls while refreshing do nothing.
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
	 * Removes only pending posts; a task already running finishes but does not reschedule, because
	 * mRefreshing is now false.
	 */
	@Override
	public void stopRefresh() {
		if (mRefreshHandler != null && mRefreshRunnable != null) {
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
		mRefreshing = false;
	}
}
