package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.VeraUI6ConfWizardActivity;
import com.galnono.common.conf.VeraUI6PrefsFragment;
import com.galnono.common.connectors.vera.DataMineItems;
import com.galnono.common.connectors.vera.DataMineSerie;
import com.galnono.common.connectors.vera.DataMineValuesResponse;
import com.galnono.common.connectors.vera.DiscoverResponseUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitDetailsUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitUI6;
import com.galnono.common.connectors.vera.LuStatus2Response;
import com.galnono.common.connectors.vera.UserData2Response;
import com.galnono.common.connectors.vera.VeraDevice;
import com.galnono.common.connectors.vera.VeraDeviceState;
import com.galnono.common.connectors.vera.VeraUserAuthUI6;
import com.galnono.common.connectors.vera.VeraUserIdentityUI6;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Vera UI7 / UI6 Api Connector.
 * On the home network the box is read on port 3480 like UI5. Away from it, requests go through
 * the box's MiOS relay server with a session token (MMS session), opened on that server with the
 * user's identity from the auth server.
 */
public class IHConn_VeraUI6 extends IHConn_VeraBase {
	private static final String TAG = "IH_Conn_VeraUI6";

	// Connector info
	public static final String CONN_NAME = "Vera UI7 & UI6";
	public static final String CONN_SHORTNAME = "V6";
	public static final int CONN_DESCRIPTION = R.string.pref_veraui6_description;
	public static final Class<?> CONN_WIZARD = VeraUI6ConfWizardActivity.class;
	public static int CONN_ICON = R.drawable.system_vera;
	public static int CONN_PREFRESOURCE = R.xml.prefs_veraui6;

	// MiOS servers of Vera boxes (OEM subclasses set their own)
	private static final String DEFAULT_AUTH_SERVER = "vera-us-oem-autha11.mios.com";
	private static final String DEFAULT_LOCATOR_URL = "https://vera-us-oem-authd11.mios.com/locator/locator/locator";
	private static final String DEFAULT_OEM = "1";
	// Salt the auth server adds to the SHA1 password hash
	private static final String PASSWORD_SALT = "oZ7QE6LcLJp6fiWzdqZc";

	protected String veraAuthServer = DEFAULT_AUTH_SERVER;
	protected String veraLocatorUrl = DEFAULT_LOCATOR_URL;
	protected String veraOem = DEFAULT_OEM;

	// Internal
	protected String veraPKDevice;
	protected String veraDeviceServer;
	protected String veraRelayServer;
	protected String veraIdentity;
	protected String veraIdentitySign;
	private String veraRelaySession = null;
	protected boolean shouldUpdateRelayServer = true;


	/**
	 * Constructor.
	 * @param ihm Main IH object
	 */
	public IHConn_VeraUI6(IHMain ihm) {
		this(ihm, null);
	}

	/**
	 * Constructor.
	 * @param ihm Main IH object
	 * @param uniqueID Unique ID string for connector instance
	 */
	public IHConn_VeraUI6(IHMain ihm, String uniqueID) {
		super(ihm, uniqueID);
		prefFragmentClass = VeraUI6PrefsFragment.class;

		// First get Vera-specific parameters (written by the wizard)
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		veraPKDevice = prefs.getString("vera_PKDevice", "");
		veraDeviceServer = prefs.getString("vera_deviceserver", "");
		veraRelayServer = prefs.getString("vera_relayserver", "");
		veraIdentity = prefs.getString("vera_identity", "");
		veraIdentitySign = prefs.getString("vera_identitysign", "");

		// Generate prefix (unique per connector)
		mPrefix = "V6_" + veraPKDevice + "_";

		initialLoad(prefs);

		shouldUpdateRelayServer = true;
	}

	/**
	 * Discover the boxes behind the same public address, with a MiOS locator.
	 * @param locatorUrl locator URL (null or empty : the Vera one)
	 * @return DiscoverResponseUI6 with results, or null
	 */
	public static DiscoverResponseUI6 discoverVera(String locatorUrl) {
		String url = (locatorUrl == null || locatorUrl.equals("")) ? DEFAULT_LOCATOR_URL : locatorUrl;
		IHHttpClient httpClient = new IHHttpClient(7000, false);
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		DiscoverResponseUI6 discoverResponse = null;
		try {
			String jsonContent = httpClient.executeForResponse(url);
			discoverResponse = mapper.readValue(jsonContent, DiscoverResponseUI6.class);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Local discovery failed", e);
			discoverResponse = null;
		} finally {
			httpClient.close();
		}

		return discoverResponse;
	}

	/**
	 * Discover the boxes of the user's account.
	 * @param userAuth authentication from getUserAuth()
	 * @return DiscoverResponseUI6 with results, or null
	 */
	public static DiscoverResponseUI6 discoverVeraRemote(VeraUserAuthUI6 userAuth) {
		if (userAuth == null || userAuth.Server_Account == null)
			return null;
		VeraUserIdentityUI6 identity = userAuth.getIdentity();
		if (identity == null || identity.PK_Account == null)
			return null;

		String session = getMMSSession(userAuth.Server_Account, userAuth.Identity, userAuth.IdentitySignature);
		if (session == null)
			return null;

		HttpGet request = new HttpGet("https://" + userAuth.Server_Account + "/account/account/account/"
				+ identity.PK_Account + "/devices");
		request.addHeader("MMSSession", session);
		String jsonContent = executeMiosRequest(request);
		if (jsonContent == null)
			return null;

		try {
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(jsonContent, DiscoverResponseUI6.class);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Could not read the account's devices", e);
			return null;
		}
	}

	/**
	 * Log in on the Vera auth server.
	 * @param login account login
	 * @param password account password
	 * @return the user's identity and account server, or null if refused
	 */
	public static VeraUserAuthUI6 getUserAuth(String login, String password) {
		return getUserAuth(login, password, DEFAULT_AUTH_SERVER, DEFAULT_OEM);
	}

	/**
	 * Log in on an auth server.
	 * @param login account login
	 * @param password account password
	 * @param authServer auth server host
	 * @param oem OEM number of the account
	 * @return the user's identity and account server, or null if refused
	 */
	protected static VeraUserAuthUI6 getUserAuth(String login, String password, String authServer, String oem) {
		if (login == null || login.equals(""))
			return null;

		String jsonContent;
		try {
			String hash = IHUtils.sha1Hex(login.toLowerCase(Locale.US) + password + PASSWORD_SALT).toLowerCase(Locale.US);
			HttpGet request = new HttpGet("https://" + authServer + "/autha/auth/username/" + URLEncoder.encode(login, "UTF-8")
					+ "?SHA1Password=" + hash + "&PK_Oem=" + oem + "&TokenVersion=2");
			jsonContent = executeMiosRequest(request);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Problem building auth url", e);
			return null;
		}
		if (jsonContent == null)
			return null;

		try {
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			VeraUserAuthUI6 userAuth = mapper.readValue(jsonContent, VeraUserAuthUI6.class);
			if (userAuth == null || userAuth.Identity == null || userAuth.IdentitySignature == null)
				return null;
			return userAuth;
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Could not read the auth answer", e);
			return null;
		}
	}

	/**
	 * Open a session on a MiOS server.
	 * @param server server host (device, account or relay server)
	 * @param identity Identity of the user's authentication
	 * @param identitySign IdentitySignature of the user's authentication
	 * @return session token, or null if refused
	 */
	public static String getMMSSession(String server, String identity, String identitySign) {
		if (server == null || server.equals("") || identity == null || identity.equals("") || identitySign == null)
			return null;

		HttpGet request = new HttpGet("https://" + server + "/info/session/token");
		request.addHeader("MMSAuth", identity);
		request.addHeader("MMSAuthSig", identitySign);
		String token = executeMiosRequest(request);
		if (token == null || token.trim().equals(""))
			return null;
		return token.trim();
	}

	/**
	 * Get a box's details (local address, relay server) from its device server.
	 * @param server device server host (Server_Device)
	 * @param pkDevice box number
	 * @param mmsSession session opened on the device server
	 * @return details, or null
	 */
	public static DiscoveredUnitDetailsUI6 getVeraDetails(String server, String pkDevice, String mmsSession) {
		if (server == null || pkDevice == null || mmsSession == null)
			return null;

		HttpGet request = new HttpGet("https://" + server + "/device/device/device/" + pkDevice);
		request.addHeader("MMSSession", mmsSession);
		String jsonContent = executeMiosRequest(request);
		if (jsonContent == null)
			return null;

		try {
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(jsonContent, DiscoveredUnitDetailsUI6.class);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Could not read the box details", e);
			return null;
		}
	}

	/**
	 * Run a request on a MiOS server.
	 * @return the answer's text, or null on error or if the answer is not 200 OK
	 */
	private static String executeMiosRequest(HttpGet request) {
		IHHttpClient httpClient = new IHHttpClient(15000, false, isMiosHost(request.getURI().getHost()));
		try {
			HttpResponse response = httpClient.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				IHUtils.logWarn(TAG, "MiOS server answered " + code + " to " + request.getURI().getPath());
				return null;
			}
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "MiOS request failed", e);
			return null;
		} finally {
			httpClient.close();
		}
	}

	/**
	 * @return true if the certificates of this host are checked (MiOS hosts)
	 */
	private static boolean isMiosHost(String host) {
		return host != null && host.endsWith(".mios.com");
	}

	/**
	 * Log in again with the connector's login and password (identities expire).
	 * @return the new authentication, or null
	 */
	private VeraUserAuthUI6 renewIdentity() {
		VeraUserAuthUI6 userAuth = getUserAuth(veraLogin, veraPass, veraAuthServer, veraOem);
		if (userAuth != null) {
			veraIdentity = userAuth.Identity;
			veraIdentitySign = userAuth.IdentitySignature;
			mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit()
					.putString("vera_identity", veraIdentity)
					.putString("vera_identitysign", veraIdentitySign)
					.commit();
		}
		return userAuth;
	}

	/**
	 * Open a session on a MiOS server with the stored identity, logging in again once if it is
	 * refused.
	 * @return session token, or null
	 */
	private String openSession(String server) {
		String session = getMMSSession(server, veraIdentity, veraIdentitySign);
		if (session == null && renewIdentity() != null)
			session = getMMSSession(server, veraIdentity, veraIdentitySign);
		return session;
	}

	/**
	 * Try and get the box's relay server from its device server (fail silently if error).
	 */
	private void updateRelayServer() {
		IHUtils.logDebug(TAG, "updateRelayServer() : " + shouldUpdateRelayServer);
		if (!shouldUpdateRelayServer)
			return;

		try {
			// A box found by the local discovery only may lack its device server
			if (veraDeviceServer.equals("")) {
				DiscoverResponseUI6 discoverResponse = discoverVera(veraLocatorUrl);
				if (discoverResponse != null && discoverResponse.Devices != null) {
					for (DiscoveredUnitUI6 unit : discoverResponse.Devices) {
						if (veraPKDevice.equals(unit.PK_Device) && unit.Server_Device != null)
							veraDeviceServer = unit.Server_Device;
					}
				}
				if (veraDeviceServer.equals(""))
					return;
			}

			String session = openSession(veraDeviceServer);
			if (session == null)
				return;

			DiscoveredUnitDetailsUI6 details = getVeraDetails(veraDeviceServer, veraPKDevice, session);
			if (details != null && details.Server_Relay != null && !details.Server_Relay.equals("")) {
				// A session is only valid on the server that opened it
				if (!details.Server_Relay.equals(veraRelayServer))
					veraRelaySession = null;
				veraRelayServer = details.Server_Relay;
				shouldUpdateRelayServer = false;
				mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit()
						.putString("vera_deviceserver", veraDeviceServer)
						.putString("vera_relayserver", veraRelayServer)
						.commit();
				IHUtils.logInfo(TAG, "Updated relay server : " + veraRelayServer);
			}
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Problem updating relay server", e);
		}
	}

	/**
	 * Make sure a session is open on the relay server.
	 * @return true if there is one
	 */
	private synchronized boolean openRelaySession() {
		updateRelayServer();
		if (veraRelaySession != null)
			return true;
		if (veraRelayServer.equals(""))
			return false;
		veraRelaySession = openSession(veraRelayServer);
		return veraRelaySession != null;
	}

	/**
	 * Build a request to port 3480 of the box through the relay server.
	 * @param path URL path of the request (data_request?...)
	 * @return the request, or null if no relay session could be opened
	 */
	private HttpGet genRelayRequest(String path) {
		if (!openRelaySession())
			return null;
		HttpGet request = new HttpGet("https://" + veraRelayServer + "/relay/relay/relay/device/" + veraPKDevice + "/port_3480/" + path);
		request.addHeader("MMSSession", veraRelaySession);
		IHUtils.logDebug(TAG, "Relay request https://" + veraRelayServer + "/relay/relay/relay/device/XXXX/port_3480/"
				+ path.replaceAll("PINCode=[^&]*", "PINCode=****"));
		return request;
	}

	/**
	 * Build a request to the box, local or through the relay server.
	 * @param path URL path of the request (data_request?...)
	 * @return the request, or null if remote and no relay session could be opened
	 */
	private HttpGet genBoxRequest(String path) {
		if (!isRemoteImpl()) {
			IHUtils.logDebug(TAG, "Local request http://" + veraIp + ":3480/" + path);
			return new HttpGet("http://" + veraIp + ":3480/" + path);
		}
		return genRelayRequest(path);
	}

	/**
	 * Run a request to the box.
	 * @return the answer's text
	 * @throws IOException if the box or relay answered anything but 200 OK
	 */
	private String executeBoxRequest(HttpGet request, int timeoutMs) throws IOException {
		IHHttpClient httpClient = new IHHttpClient(timeoutMs, false, isMiosHost(request.getURI().getHost()));
		try {
			HttpResponse response = httpClient.execute(request);
			int code = response.getStatusLine().getStatusCode();
			String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (code != HttpStatus.SC_OK) {
				// An expired relay session is opened again on the next request
				veraRelaySession = null;
				throw new IOException("HTTP " + code + " : " + content);
			}
			return content;
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Retrieve the Datamine definitions, either from cache or wire.
	 * @param reload If true, reload remote data even if it is already present in cache.
	 * @return true if successful.
	 */
	private boolean getDataMineItems(boolean reload) {
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		veraDataMine = null;

		// Try to get data from cache first
		if (!reload && !mForceFullDataReload) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

			// Check if we have valid data in cache
			if (prefs.contains("vera_datamine")) {
				String veraDataString = prefs.getString("vera_datamine", "");
				if (!veraDataString.equals("")) {
					IHUtils.logDebug(TAG, "Decoding DataMine from prefs...");

					try {
						veraDataMine = mapper.readValue(veraDataString, DataMineItems.class);
						return true;
					} catch (Exception e) {
						IHUtils.logWarnWithError(TAG, "Error getting datamine from preference", e);
						veraDataMine = null;
					}
				} else {
					veraDataMine = null;
				}
			}
		}

		// else, if no data found in preferences, reload from wire
		HttpGet request = genBoxRequest("data_request?id=lr_dmList&output_format=json");
		if (request == null)
			return false;

		IHUtils.logDebug(TAG, "Getting DataMine from network...");
		try {
			String jsonContent = executeBoxRequest(request, 20000);
			veraDataMine = mapper.readValue(jsonContent, DataMineItems.class);
			return veraDataMine != null;
		} catch (Exception e) {
			IHUtils.logError(TAG, "Error getting datamine", e);
			return false;
		}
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
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}


	/**
	 * Get correct underlying LuStatus2 structure.
	 * This will return data from wire if local, through the relay server if remote.
	 * @return true if status data was read
	 * @throws ConnectorException
	 */
	@Override
	protected boolean getLuStatus2() throws ConnectorException {
		HttpGet request = genBoxRequest("data_request?id=lu_status2&output_format=json&DataVersion="
				+ veraStatus2.DataVersion + "&LoadTime=" + veraStatus2.LoadTime);
		if (request == null) {
			String errorMsg = mIHm.getContext().getString(R.string.error_vera_status);
			throw new ConnectorException(this, errorMsg, 5);
		}

		boolean failure = false;
		boolean success = false;
		String jsonContent = "";

		try {
			// Get
			jsonContent = executeBoxRequest(request, 30000);
			if (jsonContent.length() <= 0)
				IHUtils.logWarn(TAG, "Warning : empty LuStatus2 response");

			// Parse response
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			LuStatus2Response luStatus2Response = mapper.readValue(jsonContent, LuStatus2Response.class);

			if (luStatus2Response != null) {
				success = true;
				veraStatus2 = luStatus2Response;
			} else {
				IHUtils.logErrorMessage(TAG, "Error reading LuStatus2 content");
			}
		} catch (Exception e) {
			failure = true;
			success = false;

			IHUtils.logErrorMessage(TAG, "ERROR jsoncontent : " + jsonContent);
			IHUtils.logError(TAG, "ERROR retrieving luStatus2", e);

			// If we can try local and worked before, don't throw and Exception yet
			if (!(!isRemoteImpl() && mLocalTry > 0 && veraAutoFallback && mConnectionMode == 0)) {
				String errorMsg = mIHm.getContext().getString(R.string.error_vera_status);
				if (jsonContent != null && jsonContent.length() <= 0)
					throw new ConnectorException(this, errorMsg, 82);
				else
					throw new ConnectorException(this, errorMsg, 8);
			}
		}

		if (failure) {
			failedLocal();
			IHUtils.logErrorMessage(TAG, "Failed local getLuStatus2. Retrying " + mLocalTry + " times before going to remote mode");
			return getLuStatus2();
		}

		return success;
	}

	/**
	 * Get correct underlying UserData structure.
	 * This will return data from wire if local, through the relay server if remote.
	 * Public : the setup wizards call it to check a box.
	 * @param reload If true, reload data even cached config if present
	 * @return true if data was loaded from the wire
	 * @throws ConnectorException
	 */
	@Override
	public boolean getUserData2(boolean reload) throws ConnectorException {
		// Try to retrieve from cache first
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		veraData2 = null;

		if (!reload && !mForceFullDataReload) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

			// Check if we have valid data in cache
			if (prefs.contains("vera_data2")) {
				String veraData2String = prefs.getString("vera_data2", "");
				if (!veraData2String.equals("")) {
					IHUtils.logInfo(TAG, "Getting UserData from prefs...");
					try {
						veraData2 = mapper.readValue(veraData2String, UserData2Response.class);
					} catch (Exception e) {
						IHUtils.logErrorMessage(TAG, "Error getting data2 from preference");
					}
				}
			}
		}

		// else, if no data found in preferences, reload from wire
		boolean success = false;
		boolean localerror = false;
		if (veraData2 == null) {
			HttpGet request = genBoxRequest("data_request?id=user_data2&output_format=json");
			if (request == null) {
				// Remote without session : the login is refused or the servers can't be reached
				int msg = (veraLogin != null && !veraLogin.equals("")) ? R.string.error_vera_connect : R.string.error_vera_loginpass;
				throw new ConnectorException(this, mIHm.getContext().getString(msg), 1);
			}

			String jsonContent = "";
			try {
				// Retrieve from Vera
				jsonContent = executeBoxRequest(request, 60000);
				if (jsonContent.length() <= 0)
					IHUtils.logWarn(TAG, "Warning : empty data2 response");
				checkJson(jsonContent);
				veraData2 = mapper.readValue(jsonContent, UserData2Response.class);

				if (veraData2 != null) {
					// ======= REMOVE UNNEEDED ATTRIBUTES ========
					// Only keep the states used later on
					for (VeraDevice dev : veraData2.devices) {
						List<VeraDeviceState> newStates = new ArrayList<>();
						if (dev.states != null) {
							for (VeraDeviceState state : dev.states) {
								// Variable can be null
								if (state.variable != null &&
										(state.variable.equals("DirectStreamingURL") || state.variable.equals("URL")
										|| state.variable.equals("DeviceId") || state.variable.equals("BtnNames")
										|| state.variable.equals("Options")))
									newStates.add(state);
								else if (state.value != null && state.value.equals("Armed"))
									newStates.add(state);
							}
						}
						dev.states = newStates;
					}
					// ======= END REMOVE UNNEEDED ATTRIBUTES ========

					mForceFullDataReload = false;
					success = true;
				} else {
					success = false;
				}
			} catch (Exception e) {
				success = false;
				IHUtils.logError(TAG, "Error getting data2 - " + jsonContent, e);

				if (e instanceof ConnectorException) {
					throw ((ConnectorException) e);
				}

				// If we can try local and worked before, don't throw and Exception yet
				if (!(!isRemoteImpl() && mLocalTry > 0 && veraAutoFallback && mConnectionMode == 0)) {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_data);
					if (jsonContent != null && jsonContent.length() <= 0)
						throw new ConnectorException(this, errorMsg, 42);
					else
						throw new ConnectorException(this, errorMsg, 40);
				}
				localerror = true;
			}
		}

		if (localerror) {
			failedLocal();
			IHUtils.logErrorMessage(TAG, "Failed local getUserData2. Retrying " + mLocalTry + " times before going to remote mode");
			return getUserData2(reload);
		}

		// Refresh datamine data
		getDataMineItems(reload);

		// Update status2 returned entry to trigger full reload in first loop
		if (success) {
			veraStatus2.DataVersion = 1;
			veraStatus2.LoadTime = 1;
		}

		return success;
	}

	/**
	 * Check if data received is OK (OEM connectors accept only their own boxes).
	 * @param response user_data2 answer
	 * @return true if OK
	 * @throws ConnectorException if not
	 */
	protected boolean checkJson(String response) throws ConnectorException {
		return true;
	}

	/**
	 * Flush cache.
	 */
	@Override
	public void clearCache() {
		shouldUpdateRelayServer = true;
		veraRelaySession = null;
		super.clearCache();
	}


	/**
	 * Generate get request through the relay server.
	 * @param path URL path of the action
	 * @return HttpGet object for later query
	 */
	@Override
	protected HttpGet genGetRequest(String path) {
		HttpGet request = genRelayRequest(path);
		if (request == null)
			throw new IllegalStateException("No session on the relay server");
		return request;
	}

	/**
	 * Same as genGetRequest() but using local ID for the camera (instead of galnonoID)
	 * @param dev Camera device to get snapshot for
	 * @return HttpGet for image retrieval
	 */
	@Override
	public HttpGet getCameraSnapshotURL(DevCamera dev) {
		if (!isRemoteImpl()) {
			// Same as simple behaviour from parents
			return dev.getSnapshotURL();
		} else {
			try {
				return genRelayRequest("data_request?id=request_image&cam=" + dev.getRawId());
			} catch (Exception ex) {
				IHUtils.logWarnWithError(TAG, "Problem building cam url", ex);
				return null;
			}
		}
	}

	/**
	 * Get ordered values from DataMine for a given device.
	 * @param dev Device
	 * @param chartType chart type
	 * @param startDate start for retrieval
	 * @param endDate end for retrieval
	 * @return Ordered list of timestamps and values
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int chartType, Date startDate, Date endDate) {
		// Get channel
		int chan = getGraphChannelId(dev);
		if (chan == -1) {
			IHUtils.logWarn(TAG, "Could not find DataMine channelid for device " + dev.getName());
			return null;
		}

		long timeEnd = endDate.getTime() / 1000;
		long timeStart = startDate.getTime() / 1000;
		HttpGet request = genBoxRequest("data_request?id=lr_dmData&start=" + timeStart + "&stop=" + timeEnd + "&channel1=" + chan);
		if (request == null)
			return null;

		// Fetch and parse
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<Map.Entry<Long, Double>> retList = null;
		try {
			String jsonContent = executeBoxRequest(request, 10000);
			IHUtils.logDebug(TAG, "Graph data : " + jsonContent);

			DataMineValuesResponse values = mapper.readValue(jsonContent, DataMineValuesResponse.class);

			if (values.series != null && values.series.size() > 0) {
				DataMineSerie values0 = values.series.get(0);

				retList = new ArrayList<>();
				for (List lvi : values0.data) {
					retList.add(new AbstractMap.SimpleEntry(((Double) lvi.get(0)).longValue(), lvi.get(1)));
				}
			}
		} catch (Exception e) {
			IHUtils.logError(TAG, "Error getting Measures", e);
		}

		return retList;
	}


	/**
	 * Whether the remote (relay server) URL should be used.
	 * @return true if use remote url
	 */
	@Override
	protected boolean isRemoteImpl() {
		veraDeviceServer = veraDeviceServer == null ? "" : veraDeviceServer;
		veraRelayServer = veraRelayServer == null ? "" : veraRelayServer;
		veraLogin = veraLogin == null ? "" : veraLogin;
		veraPass = veraPass == null ? "" : veraPass;
		veraPKDevice = veraPKDevice == null ? "" : veraPKDevice;
		veraIp = veraIp == null ? "" : veraIp;

		// Empty ip : use remote
		if (veraIp.equals(""))
			return true;

		// Unknown box number or "discovery not available" : local
		if (veraPKDevice.equals("") || veraPKDevice.equals("unknown")
				|| veraPKDevice.equals(mIHm.getContext().getString(R.string.pref_vera_discover_notfound))) {
			return false;
		} else {
			return super.isRemoteImpl();
		}
	}

	/**
	 * Should the request be strict SSL ?
	 * @return true if the relay server is a mios.com host
	 */
	@Override
	protected boolean isStrictSSL() {
		return isMiosHost(veraRelayServer);
	}
}
