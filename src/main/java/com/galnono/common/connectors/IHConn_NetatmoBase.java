/*
 * Talks to the Netatmo web API on behalf of one station, whose id is stored in per-connector
 * preferences along with the OAuth tokens and a unit flag. checkRefreshToken renews the tokens
 * when they expire and writes them back to preferences. getGroups then loads the station list,
 * either from the cached JSON or over HTTP, picks the station and registers one group for it.
 * getGraphableValues and getLastMeasures query getmeasure with the current access token. A
 * Handler-driven runnable repeatedly runs the subclass's refreshDevicesStatus on a background
 * task, waiting refreshRate milliseconds between runs.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.netatmo.AuthTokens;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoDevices;
import com.galnono.common.connectors.netatmo.NetatmoDevicesResponse;
import com.galnono.common.connectors.netatmo.NetatmoMeasureResponse;
import com.galnono.common.connectors.netatmo.NetatmoMeasureSerie;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public abstract class IHConn_NetatmoBase extends IHConnector implements IGraphableHandler {
	private final static String TAG = "IH_Conn_NetatmoBase";

	// Device id
	static final String DID_MODTHERMO = "MOD_T";
	static final String DID_MODTEMPHYGRO = "MOD_TH";
	static final String DID_MODWIND = "MOD_W";
	static final String DID_MODRAIN = "MOD_R";
	static final String DID_MODCO2 = "MOD_C";

	static final String DID_DEVTEMPHYGRO = "DEV_TH";
	static final String DID_DEVCO2 = "DEV_C";
	static final String DID_DEVNOISE = "DEV_N";
	static final String DID_DEVPRESSURE = "DEV_P";

	/**
	 * Epoch milliseconds after which the access token must be renewed; the stored default of 0
	 * makes the first checkRefreshToken call always refresh.
	 */
	protected long ntExpireTime;

	protected NetatmoDevices ntDevices = null;
	protected NetatmoDevice ntDevice = null;

	// Config variables
	protected String ntAccessToken;
	protected String ntRefreshToken;
	protected String ntDeviceId;
	protected boolean ntFahrenheit = false;
	protected int refreshRate;

	private Handler mRefreshHandler = null;

	public IHConn_NetatmoBase(IHMain ihm) {
		this(ihm, null);
	}

	public IHConn_NetatmoBase(IHMain ihm, String inter) {
		super(ihm, inter);

		// Preferences are keyed by mUniqueId, so each connector instance keeps its own tokens,
		// device id and cached device list.
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		ntDeviceId = prefs.getString("netatmo_deviceid", "");
		ntAccessToken = prefs.getString("netatmo_accesstoken", "");
		ntRefreshToken = prefs.getString("netatmo_refreshtoken", "");
		ntExpireTime = prefs.getLong("netatmo_expiretime", 0);
		ntFahrenheit = prefs.getBoolean("netatmo_fahrenheit", false);
		setCommonParameters(prefs);

		// Built after ntDeviceId is read so the prefix embeds it, e.g. short name "AB" and device
		// "d1" give "AB_d1_".
		this.mPrefix = getShortName() + "_" + ntDeviceId + "_";
		refreshRate = 300000; // 5 min default
	}

	public abstract String getScope();

	/**
	 * Logs in with the password grant and lists the stations of the given app type. The tokens are
	 * attached to the result so the caller can store them. Any failure, or a missing access token,
	 * yields null instead of throwing.
	 */
	public static NetatmoDevices discoverNetatmo(IHMain ihm, String ntUsername, String ntPassword, String appType) {
		NetatmoDevices ntDevices = null;
		try {
			AuthTokens tokens = getTokens(ihm, ntUsername, ntPassword);
			if (tokens.access_token != null) {
				ntDevices = getDevicesListStatic(tokens.access_token, appType);
				ntDevices.tokens = tokens;
			}
		} catch (Exception e) {
		}
		return ntDevices;
	}

	protected abstract void refreshDevicesStatus() throws Exception;

	/**
	 * Wraps every fetch or parse failure into a generic Exception; the result is null when the API
	 * status is not "ok".
	 */
	private static NetatmoDevices getDevicesListStatic(String accessToken, String appType) throws Exception {
		NetatmoDevices ntDevices = null;

		try {
			String resp = getDevicesListStr(accessToken, appType);
			ntDevices = readDevicesStr(resp);
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logErrorMessage(TAG, "Error getting Devices list");
			throw new Exception("Netatmo : Error during netatmo devices retrieval 1");
		}
		return ntDevices;
	}

	/**
	 * The access token is URL-encoded, but appType is appended as given. Only a sanitised URL is
	 * logged.
	 */
	private static String getDevicesListStr(String accessToken, String appType) throws UnsupportedEncodingException {
		IHHttpClient cl = new IHHttpClient(15000, false, false);
		String resp;

		try {
			String url = "https://api.netatmo.net/api/devicelist"
			+ "?access_token=" + URLEncoder.encode(accessToken, "UTF-8")
			+ "&app_type=" + appType;
			IHUtils.logDebug(TAG, "Getting devices " + stripNetatmoUrl(url));

			resp = cl.executeForResponse(url);
		} catch (Exception ex) {
			throw ex;
		} finally {
			cl.close();
		}
		return resp;
	}

	private static AuthTokens getTokens(IHMain ihm, String refreshToken) throws Exception {
		return getTokens(ihm, null, null, refreshToken);
	}

	private static AuthTokens getTokens(IHMain ihm, String ntUsername, String ntPassword) throws Exception {
		return getTokens(ihm, ntUsername, ntPassword, null);
	}

	/**
	 * The password grant is used only when both credentials are non-null and no refresh token is
	 * given; every other combination sends a refresh_token grant. A failure to attach the form
	 * body is only logged, and the request is still posted.
	 */
	private static AuthTokens getTokens(IHMain ihm, String ntUsername, String ntPassword, String refreshToken) throws Exception {
		AuthTokens tokens = null;
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		IHHttpClient cl = new IHHttpClient(15000, false, false);
		String resp;

		String uri = ihm.getInternalParam("netatmo_token_uri");
		IHUtils.logDebug(TAG, "Getting tokens " + stripNetatmoUrl(uri));
		HttpPost httppost = new HttpPost(uri);

		List<NameValuePair> postparams = new ArrayList<NameValuePair>();
		postparams.add(new BasicNameValuePair("client_id", ihm.getInternalParam("netatmo_client_id")));
		postparams.add(new BasicNameValuePair("client_secret", ihm.getInternalParam("netatmo_client_secret")));
		if (ntUsername != null && ntPassword != null && refreshToken == null) {
			postparams.add(new BasicNameValuePair("grant_type", "password"));
			postparams.add(new BasicNameValuePair("username", ntUsername));
			postparams.add(new BasicNameValuePair("password", ntPassword));
			postparams.add(new BasicNameValuePair("scope", "read_station read_thermostat write_thermostat"));
		} else {
			postparams.add(new BasicNameValuePair("grant_type", "refresh_token"));
			postparams.add(new BasicNameValuePair("refresh_token", refreshToken));
		}
		try {
			httppost.setEntity(new UrlEncodedFormEntity(postparams));
		} catch (Exception ex) { IHUtils.logWarnWithError(TAG, "Could not ass post data", ex); }

		try {
			resp = cl.executeForResponse(httppost);

			// Unknown JSON properties are ignored by this mapper, so extra fields in the token
			// response don't break parsing.
			tokens = mapper.readValue(resp, AuthTokens.class);
		} catch (Exception e) {
			e.printStackTrace();

			IHUtils.logError(TAG, "Error during netatmo auth", e);
			throw new Exception("Error during netatmo auth");
		} finally {
			cl.close();
		}
		if (tokens == null)
			throw new Exception("Error during netatmo auth2");

		IHUtils.logDebug(TAG, "Got Netatmo accessToken");
		return tokens;
	}

	/**
	 * Unless force is set, the JSON cached under "nt_devices" is tried first. A parse error there
	 * is only logged and falls back to the network.
	 */
	protected NetatmoDevices getDevicesListAndCache(String accessToken, boolean force) throws Exception {
		NetatmoDevices ntDevices = null;

		if (!force) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			String ntDevicesJson = prefs.getString("nt_devices", "");

			if (!ntDevicesJson.equals("")) {
				IHUtils.logDebug(TAG, "Getting devices from prefs...");
				try {
					ntDevices = readDevicesStr(ntDevicesJson);
				} catch (Exception ex) { IHUtils.logWarn(TAG, "Error getting devs from preference"); }
			}
		}

		if (ntDevices == null) {
			try {
				String resp = getDevicesListStr(accessToken, getScope());
				ntDevices = readDevicesStr(resp);
				// Keeps the raw response in the ntDevicesJson field only when it parsed with
				// status "ok", so savePrefs persists only a usable list.
				if (ntDevices != null) ntDevicesJson = resp;
			} catch (Exception e) {
				e.printStackTrace();
				IHUtils.logErrorMessage(TAG, "Error getting Devices list");
				throw new Exception("Netatmo : Error during netatmo devices retrieval 2");
			}
		}

		// A null result never overwrites a device list already loaded.
		if (ntDevices != null) this.ntDevices = ntDevices;

		return ntDevices;
	}

	@Override
	public void getGroups(boolean force) throws ConnectorException {
		IHUtils.logInfo(TAG, "Getting groups...");
		// The device list is reloaded when no station is selected yet or when forced. The token
		// check comes first so the request uses a valid access token.
		if (ntDevice == null || force) {
			checkRefreshToken();
			try {
				this.ntDevices = getDevicesListAndCache(ntAccessToken, force);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ntDevices == null)
				throw new ConnectorException(this, "Netatmo : Could not get devices infos");

			// The loop scans every entry, so if ids repeated, the last matching station would win.
			for (NetatmoDevice dev : ntDevices.devices) {
				if (dev._id.equals(ntDeviceId))
					ntDevice = dev;
			}
		}
		if (ntDevice == null)
			throw new ConnectorException(this, "Netatmo : Could not find device");

		mShouldReload = false;
		// The group id repeats the device id after the prefix, e.g. "AB_d1_G_d1".
		IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + ntDeviceId, this);
		group.setName(ntDevice.station_name);
		mIHm.addGroup(group);
	}

	private static NetatmoDevices readDevicesStr(String json) throws IOException {
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			NetatmoDevicesResponse ntResp = mapper.readValue(json, NetatmoDevicesResponse.class);
			// A parsed response whose status is anything other than "ok" returns null rather than
			// throwing; parse errors are rethrown.
			if (ntResp.status.equals("ok"))
				return ntResp.body;
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	protected void checkRefreshToken() throws ConnectorException {
		Date now = new Date();
		IHUtils.logDebug(TAG, "Checking refresh " + now.getTime() + " >? " + ntExpireTime);
		// Tokens are kept until the current time passes ntExpireTime.
		if (now.getTime() <= ntExpireTime) return;

		IHUtils.logWarn(TAG, "Refreshing token !");
		AuthTokens tokens;
		try {
			tokens = getTokens(mIHm, ntRefreshToken);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Error refreshing tokens", e);
			throw new ConnectorException(this, "Error refreshing tokens");
		}

		ntAccessToken = tokens.access_token;
		ntRefreshToken = tokens.refresh_token;
		// expire_in is in seconds, so 10800 becomes now + 10,800,000 ms. The new tokens are
		// committed at once so they survive a restart.
		ntExpireTime = now.getTime() + tokens.expire_in*1000L;

		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("netatmo_accesstoken", ntAccessToken);
		editor.putString("netatmo_refreshtoken", ntRefreshToken);
		editor.putLong("netatmo_expiretime", ntExpireTime);
		editor.commit();
	}

	@Override
	public void savePrefs() {
		super.savePrefs();

		// Only a list that was both loaded and received raw from the network is written; a list
		// read from preferences isn't rewritten.
		if (ntDevices != null && ntDevicesJson != null) {
			IHUtils.logDebug(TAG, "Saving json");
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("nt_devices", ntDevicesJson);
			editor.commit();
		}
	}

	@Override
	public void clearCache() {
		// Dropping the key makes the next non-forced getDevicesListAndCache go to the network.
		ntDevicesJson = null;
		SharedPreferences prefs =  mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("nt_devices");
		editor.commit();
	}

	@Override
	public List<Map.Entry<Long,Double>> getGraphableValues(final IHDevice dev, final int formDeviceType, final Date startDate, final Date stopDate) {
		List<Map.Entry<Long,Double>> toRet = null;

		String ntType = "";
		// The device's custom data carries the module id; an empty string means the station
		// itself, so no module_id is sent.
		String ntModuleId = (String)dev.getCustomData();
		if (ntModuleId != null && ntModuleId.equals(""))
			ntModuleId = null;

		// Combined sensors pick the measure type from formDeviceType. A raw id or form type not
		// listed here leaves ntType empty.
		if (dev.getRawId().equals(DID_MODTEMPHYGRO) || dev.getRawId().equals(DID_DEVTEMPHYGRO)) {
			if (formDeviceType == Unit.DATA_TYPE_TEMPERATURE)
				ntType = "Temperature";
			if (formDeviceType == Unit.DATA_TYPE_HYGROMETRY)
				ntType = "Humidity";
		} else if (dev.getRawId().equals(DID_DEVCO2) || dev.getRawId().equals(DID_MODCO2)) {
			ntType = "CO2";
		} else if (dev.getRawId().equals(DID_DEVNOISE)) {
			ntType = "Noise";
		} else if (dev.getRawId().equals(DID_DEVPRESSURE)) {
			ntType = "Pressure";
		} else if (dev.getRawId().equals(DID_MODRAIN)) {
			ntType = "Rain";
		} else if (dev.getRawId().equals(DID_MODWIND)) {
			ntType = "WindStrength";
		} else if (dev.getRawId().equals(DID_MODTHERMO)) {
			if (formDeviceType == Unit.DATA_TYPE_TEMPERATURE)
				ntType = "Temperature";
			if (formDeviceType == Unit.DATA_TYPE_SPTEMPERATURE)
				ntType = "Sp_Temperature";
		}

		// The span picks the API resolution. For example, 7 days = 604,800,000 ms exceeds 49 h but
		// not 15 days, so the scale is "30min".
		Long timeSpan = stopDate.getTime() - startDate.getTime();
		String scale = "max";
		if (timeSpan <= 176400000L) { scale = "max"; } // 49 hours
		else if (timeSpan <= 1296000000L) { scale = "30min"; } // 15 days
		else if (timeSpan <= 5356800000L) { scale = "3hours"; } // 62 days
		else { scale = "1day"; }

		ObjectMapper mapper = IHUtils.createMapper();
		IHHttpClient cl = new IHHttpClient(15000, false, false);
		NetatmoMeasureResponse ntResp = null;

		String url;
		try {
			// The API takes Unix seconds, so the millisecond dates are divided by 1000.
			Long endDate = stopDate.getTime() / 1000;
			Long begDate = startDate.getTime() / 1000;

			url = "https://api.netatmo.net/api/getmeasure"
			+ "?access_token=" + URLEncoder.encode(this.ntAccessToken, "UTF-8")
			+ "&device_id=" + this.ntDeviceId
			+ "&scale=" + scale
			+ "&type=" + ntType
			+ "&date_end=" + endDate
			+ "&date_begin=" + begDate;
		} catch (Exception e) {
			IHUtils.logError(TAG, "Error building graph data url", e);
			cl.close();
			return null;
		}
		if (ntModuleId != null && !ntModuleId.equals("")) {
			url += "&module_id=" + ntModuleId;
		}
		IHUtils.logDebug(TAG, "Getting measures " + stripNetatmoUrl(url));

		NetatmoMeasureSerie ntSer = null;
		try {
			String resp = cl.executeForResponse(url);
			ntResp = mapper.readValue(resp, NetatmoMeasureResponse.class);
			if (ntResp.status.equals("ok")) {
				toRet = new ArrayList<Map.Entry<Long,Double>>();
				for (NetatmoMeasureSerie ser : ntResp.body) {
					// Each point's time is beg_time plus one more step, converted to ms. With
					// beg_time 1000 s and step 1800 s, the first point is at 2,800,000 ms. Only
					// the first column of each point is used.
					Long beg = ser.beg_time * 1000L;
					for (List<Double> pts : ser.value) {
						beg += ser.step_time * 1000L;
						if (ntType.equals("Temperature") || ntType.equals("Sp_Temperature"))
							toRet.add(new AbstractMap.SimpleEntry<Long, Double>(beg, convertTemperature(pts.get(0))));
						else if (ntType.equals("WindStrength"))
							toRet.add(new AbstractMap.SimpleEntry<Long, Double>(beg, convertSpeed(pts.get(0))));
						else
							toRet.add(new AbstractMap.SimpleEntry<Long, Double>(beg, pts.get(0)));
					}
				}
				// The first series is kept only for the emptiness check below.
				ntSer = ntResp.body.get(0);
			}
		} catch (Exception ex) {
			IHUtils.logError(TAG, "Error getting Measures", ex);
		} finally {
			cl.close();
		}

		// If that first series has no values, null is returned. If no series was read, the check
		// throws inside the try, is logged, and toRet is returned as it stands.
		try {
			if (ntSer.value.size() < 1)
				return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			IHUtils.logErrorMessage(TAG, "Error parsing measures");
		}

		return toRet;
	}

	/**
	 * The single ntFahrenheit preference switches temperatures to Fahrenheit here and wind speed
	 * to miles in convertSpeed.
	 */
	protected Double convertTemperature(Double temp) {
		if (ntFahrenheit) {
			return IHUtils.celsiusToFahrenheit(temp);
		}
		return temp;
	}

	protected Double convertSpeed(Double speed) {
		if (ntFahrenheit) {
			return IHUtils.kilometersToMiles(speed);
		}
		return speed;
	}

	@Override
	public abstract String getShortName();

	@Override
	public abstract String getDescription();

	protected NetatmoMeasureSerie getLastMeasures(String deviceId) throws ConnectorException {
		// Asks for every type a station or module can report, at full resolution.
		return getLastMeasures(deviceId, "Temperature,Humidity,CO2,Pressure,Noise,Rain,WindStrength,WindAngle", "max");
	}

	/**
	 * deviceId is sent as module_id, while device_id is always this connector's station.
	 * date_end=last asks for the most recent values.
	 */
	protected NetatmoMeasureSerie getLastMeasures(String deviceId, String types, String scale) throws ConnectorException {
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		String url;
		try {
			url = "https://api.netatmo.net/api/getmeasure"
				+ "?access_token=" + URLEncoder.encode(this.ntAccessToken, "UTF-8")
				+ "&device_id=" + this.ntDeviceId
				+ "&scale=" + scale
				+ "&type=" + types
				+ "&date_end=last";
		} catch (Exception e) {
			throw new ConnectorException(this, "Error getting Netatmo measures (url encoding)");
		}
		if (deviceId != null && !deviceId.equals("")) {
			url += "&module_id=" + deviceId;
		}
		IHUtils.logDebug(TAG, "Getting last measures " + stripNetatmoUrl(url));

		NetatmoMeasureSerie ntSer = null;
		IHHttpClient cl = new IHHttpClient(15000, false, false);
		try {
			String resp = cl.executeForResponse(url);

			NetatmoMeasureResponse ntResp = mapper.readValue(resp, NetatmoMeasureResponse.class);
			// Only the first series of an "ok" response with a non-empty body is kept.
			if (ntResp != null && ntResp.status != null && ntResp.status.equals("ok") && ntResp.body.size() >= 1)
				ntSer = ntResp.body.get(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			IHUtils.logError(TAG, "Error getting Measures", ex);
			throw new ConnectorException(this, "Error getting Netatmo measures");
		} finally {
			cl.close();
		}

		// An empty first series returns null. A missing series makes the check throw, and this
		// becomes a ConnectorException.
		try {
			if (ntSer.value.size() < 1)
				return null;
		} catch (Exception ex) {
			IHUtils.logError(TAG, "Error parsing measures", ex);
			throw new ConnectorException(this, "Error parsing measures");
		}

		return ntSer;
	}

	@Override
	public void startRefresh() {
		// The first refresh runs half a second after starting.
		this.startRefresh(500);
	}

	/**
	 * Stopping first clears the pending post and the flag; otherwise startRefresh would ignore the
	 * new delay.
	 */
	protected void reStartRefresh(int initialDelay) {
		if (mRefreshing) this.stopRefresh();
		this.startRefresh(initialDelay);
	}

	protected void startRefresh(int initialDelay) {
		if (!mRefreshing) {
			// Created lazily on the calling thread, so that thread's Looper runs the refresh
			// runnable.
			if (mRefreshHandler == null)
				mRefreshHandler = new Handler();
			mRefreshHandler.postDelayed(mRefreshRunnable, initialDelay);
			mRefreshing = true;
		}
	}

	@Override
	public void stopRefresh() {
		// Removes only a pending post. A task already running sees mRefreshing false in
		// onPostExecute and does not repost.
		if (mRefreshHandler != null && mRefreshRunnable != null)
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		mRefreshing = false;
	}

	protected static String stripNetatmoUrl(String url) {
		// Masks the first access_token value before logging, e.g. "?access_token=abc&x=1" becomes
		// "?access_token=XXXXX&x=1". URLs without it pass through unchanged.
		return url.replaceFirst("access_token=([^&]+)", "access_token=XXXXX");
	}

	/**
	 * Raw devicelist JSON from the last successful network fetch, written to preferences by
	 * savePrefs.
	 */
	private String ntDevicesJson = null;

	private Runnable mRefreshRunnable = new Runnable() {
		// Non-null while a refresh task is in flight; this keeps refreshes from overlapping.
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;

		@Override
		public void run() {
			if (refreshThread != null) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
				return;
			}
			// When focus rules forbid refreshing, the loop is stopped entirely rather than skipped
			// once.
			if (!focusCountAllowsRefresh()) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}

			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						refreshDevicesStatus();
					} catch (Exception e) {}
					return true;
				}

				@Override
				protected void onPreExecute() {
					mIHm.notifyStartAction();
				}

				@Override
				protected void onPostExecute(Boolean bln) {
					mIHm.notifyEndAction();

					// The next run is scheduled only after this one finishes, so runs are spaced
					// refreshRate (300,000 ms by default) apart.
					if (mRefreshing)
						mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);

					refreshThread = null;
				}
			};

			refreshThread.launch();
		}
	};
}
