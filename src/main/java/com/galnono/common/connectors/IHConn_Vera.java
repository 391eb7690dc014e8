package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.VeraConfWizardActivity;
import com.galnono.common.conf.VeraPrefsFragment;
import com.galnono.common.connectors.vera.DataMineItems;
import com.galnono.common.connectors.vera.DataMineSerie;
import com.galnono.common.connectors.vera.DataMineValuesResponse;
import com.galnono.common.connectors.vera.DiscoverResponse;
import com.galnono.common.connectors.vera.DiscoveredUnit;
import com.galnono.common.connectors.vera.LuStatus2Response;
import com.galnono.common.connectors.vera.UserData2Response;
import com.galnono.common.connectors.vera.VeraDevice;
import com.galnono.common.connectors.vera.VeraDeviceState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Vera UI5 Api Connector.
 *
 */
public class IHConn_Vera extends IHConn_VeraBase {
	private static final String TAG = "IH_Conn_Vera";
	
	// Connector info
	public static final String CONN_NAME = "Vera UI5";
	public static final String CONN_SHORTNAME = "VE";
	public static final int CONN_DESCRIPTION = R.string.pref_vera_description;
	public static final Class<?> CONN_WIZARD = VeraConfWizardActivity.class;
	public static int CONN_ICON = R.drawable.system_vera;

	// Internal
	protected String veraSerial;
	private String veraFwServer;
	protected boolean shouldUpdateFwServer = true;
	
	
	/**
	 * Constructor.
	 * @param ihm Main IH object
	 */
	public IHConn_Vera(IHMain ihm) {
		this(ihm,null);
	}
	
	/**
	 * Constructor.
	 * @param ihm Main IH object
	 * @param uniqueID Unique ID string for connector instance
	 */
	public IHConn_Vera(IHMain ihm, String uniqueID) {
		super(ihm,uniqueID);
		prefFragmentClass = VeraPrefsFragment.class;
		
		// First get Vera-specific parameters
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		veraSerial = prefs.getString("vera_serial", "");
		veraFwServer = prefs.getString("vera_fwserver",getIHMain().getContext().getString(R.string.pref_vera_fwserver_default));			
		
		// Generate prefix (unique per connector)
		mPrefix = "VE_"+veraSerial+"_";
		
		initialLoad(prefs);
		
		shouldUpdateFwServer = true;
	}

	/**
	 * Discover Veras at mios.com.
	 * @param username mios.com username (can be null or empty)
	 * @return DiscoverResponse with results
	 */
	public static DiscoverResponse discoverVera(String username) {
		// Always retrieve from remote MIOS server - don't use type-dependent variables
		IHHttpClient httpClient = new IHHttpClient(7000,false);
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		String url = "http://sta1.mios.com/locator_json.php";
		if (username != null && !username.equals("")) {
			url += "?username="+Uri.encode(username);
		}
			
		DiscoverResponse discoverResponse = null;
		try {
			HttpResponse response = httpClient.execute(url);
			discoverResponse = mapper.readValue(EntityUtils.toString(response.getEntity()), DiscoverResponse.class);
		} catch (Exception e) {
			discoverResponse = null;
		} finally {
			httpClient.close();
		}
		
		return discoverResponse;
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
					IHUtils.logDebug(TAG,"Decoding DataMine from prefs...");

					try {
						veraDataMine = mapper.readValue(veraDataString, DataMineItems.class);
						return true;
					} catch (Exception e) {
						IHUtils.logWarnWithError(TAG,"Error getting datamine from preference",e);
						veraDataMine = null;
					}
				} else {
					veraDataMine = null;
				}
			}
		}
				
		// else, if no data found in preferences, reload from wire
		if (veraDataMine == null) {
			String urlString = null;
			boolean ssl = true;
		
			if (!isRemoteImpl()) {			
				urlString = "http://"+veraIp+":3480/data_request?id=lr_dmList&output_format=json";
			} else {
				try {
					ssl = veraFwServer.endsWith(".mios.com");
					urlString = "https://"+veraFwServer+"/"+URLEncoder.encode(veraLogin, "UTF-8")+"/"+URLEncoder.encode(veraPass, "UTF-8")+"/"+veraSerial+"/data_request?id=lr_dmList&output_format=json";
					IHUtils.logDebug(TAG,"Getting UserData https://"+veraFwServer+"/XXXX/XXXX/XXXX/data_request?id=lr_dmList&output_format=json");
				} catch (Exception e) {
					e.printStackTrace();
					IHUtils.logWarnWithError(TAG,"Problem building url",e);
					return false;
				}
			}
			
			IHUtils.logDebug(TAG,"Getting DataMine from network...");
			boolean failure = false;
			IHHttpClient httpClient = new IHHttpClient(20000,false,ssl);
			try {
				// Get
				String jsonContent = httpClient.executeForResponse(urlString);

				// Parse response
				veraDataMine = mapper.readValue(jsonContent, DataMineItems.class);
			
				if (veraDataMine != null) {
					failure = false;
				} else {
					failure = true;
				}
			} catch(Exception e) {
				failure = true;
				e.printStackTrace();
				IHUtils.logError(TAG,"Error getting datamine",e);
			} finally {
				httpClient.close();
			}
			
			if (failure)
				return false;
			else
				return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Try and get the vera Server from mios.com.
	 */
	private void updateFwServer() {
		IHUtils.logDebug(TAG,"updateFwServer() : "+shouldUpdateFwServer);
		if (shouldUpdateFwServer) {
			try {
				DiscoverResponse discoverResponse = discoverVera(veraLogin);
				for (DiscoveredUnit unit : discoverResponse.units) {
					if (unit.serialNumber.equals(veraSerial)) {
						veraFwServer = unit.active_server;
						shouldUpdateFwServer = false;
						IHUtils.logInfo(TAG, "Updated FWD server : "+veraFwServer);
					}
				}
			} catch (Exception e) {
				IHUtils.logWarnWithError(TAG,"Problem updating fw server",e);
			}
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
	 * This will return data from wire if local, from mios.com if remote.
	 * @return true if status data was read
	 * @throws ConnectorException
	 */
	@Override
	protected boolean getLuStatus2() throws ConnectorException {
		String urlString = null;
		boolean ssl = true;
				
		if (!isRemoteImpl()) {			
			urlString = "http://"+veraIp+":3480/data_request?id=lu_status2&output_format=json&DataVersion="+veraStatus2.DataVersion+"&LoadTime="+veraStatus2.LoadTime;
			IHUtils.logDebug(TAG,"Getting LuStatus2 UI5 ("+veraShowNoroom+") "+urlString);
		} else {	
			// Try to update firmware server (fail silently if error)			
			updateFwServer();
			
			try {
				ssl = veraFwServer.endsWith(".mios.com");
				urlString = "https://"+veraFwServer+"/"+URLEncoder.encode(veraLogin, "UTF-8")+"/"+URLEncoder.encode(veraPass, "UTF-8")+"/"+veraSerial+"/data_request?id=lu_status2&output_format=json&DataVersion="+veraStatus2.DataVersion+"&LoadTime="+veraStatus2.LoadTime;
				IHUtils.logDebug(TAG,"Getting LuStatus2 https://"+veraFwServer+"/XXXX/XXXX/XXXX/data_request?id=lu_status2&output_format=json&DataVersion="+veraStatus2.DataVersion+"&LoadTime="+veraStatus2.LoadTime);
			} catch (Exception e) {
				String errorMsg = mIHm.getContext().getString(R.string.error_vera_status);
				throw new ConnectorException(this,errorMsg,5);
			}
		}
		
		boolean failure = false;
		boolean success = false;
		String jsonContent = "";
		
		IHHttpClient httpClient = new IHHttpClient(30000,false,ssl);
		try {
			// Get
			jsonContent = httpClient.executeForResponse(urlString);
			if (jsonContent.length() <= 0)
				IHUtils.logWarn(TAG, "Warning : empty LuStatus2 response");
			
			// Parse response
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			LuStatus2Response luStatus2Response = mapper.readValue(jsonContent, LuStatus2Response.class);
		
			if (luStatus2Response != null) {
				failure = false;
				success = true;
				veraStatus2 = luStatus2Response;
			} else {
				failure = false;
				success = false;
				IHUtils.logErrorMessage(TAG,"Error reading LuStatus2 content");
			}
		} catch(Exception e) {
			failure = true;
			success = false;
			
			IHUtils.logErrorMessage(TAG, "ERROR jsoncontent : "+jsonContent);
			IHUtils.logError(TAG, "ERROR retrieving luStatus2", e);
			
			// If we can try local and worked before, don't throw and Exception yet
			if (!(!isRemoteImpl() && mLocalTry > 0 && veraAutoFallback && mConnectionMode == 0)) {
				if (jsonContent != null && jsonContent.contains("Invalid user/pass")) {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_creds);
					throw new ConnectorException(this, errorMsg, 81);
				} else if (jsonContent != null && jsonContent.length() <= 0) {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_status);
					throw new ConnectorException(this, errorMsg, 82);
				} else {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_status);
					throw new ConnectorException(this, errorMsg, 8);
				}
			}
		} finally {
			httpClient.close();
		}
		
		if (failure) {
			failedLocal();
			IHUtils.logErrorMessage(TAG,"Failed local getLuStatus2. Retrying "+mLocalTry+" times before going to remote mode");
			try {
				return getLuStatus2();
			} catch (Exception e) {
				IHUtils.logWarnWithError(TAG,"Problem getting lustatus2",e);
				if (e instanceof ConnectorException)
					throw ((ConnectorException) e);
				else {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_status);
					throw new ConnectorException(this, errorMsg,21);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Get correct underlying UserData structure.
	 * This will return data from wire if local, from mios.com if remote.
	 * @param reload If true, reload data even cached config if present
	 * @return true if data was loaded from the wire
	 * @throws ConnectorException
	 */
	@Override
	protected boolean getUserData2(boolean reload) throws ConnectorException {
		// Try to retrieve from cache first
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		veraData2 = null;
		
		if (!reload && !mForceFullDataReload) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
	
			// Check if we have valid data in cache
			if (prefs.contains("vera_data2")) {
				String veraData2String = prefs.getString("vera_data2", "");
				if (!veraData2String.equals("")) {
					IHUtils.logInfo(TAG,"Getting UserData from prefs...");
						try {
							veraData2 = mapper.readValue(veraData2String, UserData2Response.class);
						} catch (Exception e) {
							IHUtils.logErrorMessage(TAG,"Error getting data2 from preference");
						}
				}
			}
		}
				
		// else, if no data found in preferences, reload from wire
		boolean success = false;
		boolean localerror = false;
		if (veraData2 == null) {
			String urlString = null;
			boolean ssl = true;
			
			if (!isRemoteImpl()) {			
				urlString = "http://"+veraIp+":3480/data_request?id=user_data2&output_format=json";
				IHUtils.logDebug(TAG,"Getting UserData "+urlString);
			} else {
				try {
					// Try to update firmware server (fail silently if error)
					updateFwServer();
					
					// Generate url
					ssl = veraFwServer.endsWith(".mios.com");
					urlString = "https://"+veraFwServer+"/"+URLEncoder.encode(veraLogin, "UTF-8")+"/"+URLEncoder.encode(veraPass, "UTF-8")+"/"+veraSerial+"/data_request?id=user_data2&output_format=json";
					IHUtils.logDebug(TAG,"Getting UserData https://"+veraFwServer+"/XXXX/XXXX/XXXX/data_request?id=user_data2&output_format=json");
				} catch (Exception e) {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_connect);
					throw new ConnectorException(this, errorMsg,1);
				}
			}
			
			IHHttpClient httpClient = new IHHttpClient(60000,false,ssl);
			String jsonContent = "";
			try {
				// Retrieve from Vera
				jsonContent = httpClient.executeForResponse(urlString);
				if (jsonContent.length() <= 0)
					IHUtils.logWarn(TAG, "Warning : empty data2 response");
				checkJson(jsonContent);
				veraData2 = mapper.readValue(jsonContent, UserData2Response.class);
				
				if (veraData2 != null) {
					// ======= REMOVE UNNEEDED ATTRIBUTES ========
					// Only keep the states used later on
					for (VeraDevice dev: veraData2.devices) {
						List<VeraDeviceState> newStates = new ArrayList<>();
						if (dev.states != null) {
							for (VeraDeviceState state: dev.states) {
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
			} catch(Exception e) {
				success = false;
				e.printStackTrace();
				IHUtils.logError(TAG,"Error getting data2 - "+jsonContent,e);
				
				if (e instanceof ConnectorException) {
					throw ((ConnectorException) e);
				}
				
				// If we can try local and worked before, don't throw and Exception yet
				if (!(!isRemoteImpl() && mLocalTry > 0 && veraAutoFallback && mConnectionMode == 0)) {
					if (jsonContent != null && jsonContent.contains("Invalid user/pass")) {
						String errorMsg = mIHm.getContext().getString(R.string.error_vera_creds);
						throw new ConnectorException(this, errorMsg,41);
					} else if (jsonContent != null && jsonContent.length() <= 0) {
						String errorMsg = mIHm.getContext().getString(R.string.error_vera_data);
						throw new ConnectorException(this, errorMsg,42);
					} else {
						String errorMsg = mIHm.getContext().getString(R.string.error_vera_data);
						throw new ConnectorException(this, errorMsg,40);
					}
				}
				localerror = true;
			} finally {
				httpClient.close(); //release the connection
			}
		}
		
		if (localerror) {
			failedLocal();
			IHUtils.logErrorMessage(TAG,"Failed local getUserData2. Retrying "+mLocalTry+" times before going to remote mode");
			try {
				return getUserData2(reload);
			} catch (Exception e) {
				e.printStackTrace();
				IHUtils.logWarnWithError(TAG,"Problem getting userdata",e);
				if (e instanceof ConnectorException)
					throw ((ConnectorException) e);
				else {
					String errorMsg = mIHm.getContext().getString(R.string.error_vera_data);
					throw new ConnectorException(this, errorMsg,22);
				}
			}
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
	 * Check if data received is OK. Return false if not
	 * @param response
	 * @return true if OK
	 * @throws ConnectorException
	 */
	protected boolean checkJson(String response) throws ConnectorException {
	    return true;
	}
	
	/**
	 * Flush cache.
	 */
	@Override
	public void clearCache() {
		shouldUpdateFwServer = true;
		super.clearCache();
	}
	
		
	/**
	 * Generate get request with appropriate auth URL.
	 * @param path URL path of the action
	 * @return HttpGet object for later query
	 */
	@Override
	protected HttpGet genGetRequest(String path) {
		try {
			HttpGet getRequest = new HttpGet("https://"+veraFwServer+"/"+URLEncoder.encode(veraLogin, "UTF-8")+"/"+URLEncoder.encode(veraPass, "UTF-8")+"/"+veraSerial+"/"+path);
			IHUtils.logDebug(TAG,"Generic Action https://"+veraFwServer+"/XXXX/XXXX/XXXX/"+path);
			return getRequest;
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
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
				HttpGet getRequest = new HttpGet("https://"+veraFwServer+"/"+URLEncoder.encode(veraLogin, "UTF-8")+"/"+URLEncoder.encode(veraPass, "UTF-8")+"/"+veraSerial+"/data_request?id=request_image&cam="+dev.getRawId());
				return getRequest;
			} catch (Exception ex) {
				ex.printStackTrace();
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
	public List<Map.Entry<Long,Double>> getGraphableValues(IHDevice dev, int chartType, Date startDate, Date endDate) {
		// Get channel
		int chan = getGraphChannelId(dev);
		if (chan == -1) {
			IHUtils.logWarn(TAG, "Could not find DataMine channelid for device "+dev.getName());
			return null;
		}
		
		// Get vera results
		String urlString = null;
		boolean ssl = true;
		
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<Map.Entry<Long,Double>> retList = null;
		
		long timeEnd = endDate.getTime()/1000;
		long timeStart = startDate.getTime()/1000;
		if (!isRemoteImpl()) {
			urlString = "http://"+veraIp+":3480/data_request?id=lr_dmData&start="+timeStart+"&stop="+timeEnd+"&channel1="+chan;
			IHUtils.logDebug(TAG, "Getting sensor data "+urlString);
		} else {
			try {
				ssl = veraFwServer.endsWith(".mios.com");
				urlString = "https://"+veraFwServer+"/"+URLEncoder.encode(veraLogin, "UTF-8")+"/"+URLEncoder.encode(veraPass, "UTF-8")+"/"+veraSerial+"/data_request?id=lr_dmData&start="+timeStart+"&stop="+timeEnd+"&channel1="+chan;
				IHUtils.logDebug(TAG, "Getting sensor data https://"+veraFwServer+"/XXXXX/XXXXX/XXXXX//data_request?id=lr_dmData&start="+timeStart+"&stop="+timeEnd+"&channel1="+chan);
			} catch (Exception e) {
				e.printStackTrace();
				IHUtils.logWarnWithError(TAG,"Problem building url",e);
				return null;
			}
		}
		
		// Fetch and parse
		String jsonContent = "";
		IHHttpClient httpClient = new IHHttpClient(10000,false,ssl);
		try {
			jsonContent = httpClient.executeForResponse(urlString);
			IHUtils.logDebug(TAG, "Graph data : "+jsonContent);

			DataMineValuesResponse values = mapper.readValue(jsonContent, DataMineValuesResponse.class);
			
			if (values.series != null && values.series.size() > 0) {
				DataMineSerie values0 = values.series.get(0);
				
				retList = new ArrayList<>();
				for (List lvi : values0.data) {
					retList.add(new AbstractMap.SimpleEntry(((Double)lvi.get(0)).longValue(),lvi.get(1)));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			IHUtils.logError(TAG,"Error getting Measures",e);
		} finally {
			httpClient.close();
		}
		
		return retList;
	}

	
	/**
	 * Whether the remote (mios.com) URL should be used.
	 * @return true if use remote url
	 */
	@Override
	protected boolean isRemoteImpl() {
		veraFwServer = veraFwServer == null?"":veraFwServer;
		veraLogin = veraLogin == null?"":veraLogin;
		veraPass = veraPass == null?"":veraPass;
		veraSerial = veraSerial == null?"":veraSerial;
		
		// Empty ip : use remote
		if (veraIp.equals(""))
			return true;
		
		// Empty serial or "discovery not available" : local
		if (veraSerial.equals("") || veraSerial.equals(mIHm.getContext().getString(R.string.pref_vera_discover_notfound))) {
			return false;
		} else {
			return super.isRemoteImpl();
		}
	}
	
	/**
	 * Should the request be strict SSL ?
	 * @return true if the server is a mios.com host
	 */
	@Override
	protected boolean isStrictSSL() {
		return veraFwServer.endsWith(".mios.com");
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
