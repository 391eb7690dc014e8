/*
 * Connects the app to a box on the local network over HTTP. It reads three XML documents: two
 * teleinfo settings pages and status.xml. It turns them into teleinfo and counter devices inside
 * one group and keeps those devices updated on a timer. getGroups creates the group, and
 * getDevices then builds devices from cached or freshly fetched XML, using IDs made from the
 * IP-based prefix plus the ADCO value or counter name. The refresh runnable refetches all three
 * documents in the background and pushes the values into devices it finds by those same IDs. The
 * parsed XML and its raw text are shared state: getEcoDevConfig fills them, savePrefs stores them
 * and clearCache drops them.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.EcoDevicesConfWizardActivity;
import com.galnono.common.conf.EcoDevicesPrefsFragment;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.groups.IHGroup;

import java.io.StringReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Connector state comes from two places: settings read once in the constructor, and XML caches
 * filled by getEcoDevConfig. Device creation and refresh both read from them.
 */
public class IHConn_XEcoDevices extends IHConnector implements IGraphableHandler
{
	public static final String CONN_NAME = "Eco-Devices";
	public static final String CONN_SHORTNAME = "XE";
	public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_ecodev_description;
	public static final Class<?> CONN_WIZARD = EcoDevicesConfWizardActivity.class;
	public static int CONN_ICON = ResourceIds.DrawableRes.system_gce;
	public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_ecodev; 
	private static final String TAG = "ConnXEcoDev";
	/**
	 * Held as text; the version field holds the box's reported version with dots and lowercase
	 * letters removed, so this string in that form reads 10460.
	 */
	public static final String minimumFirmwareVersion = "1.04.60";
	
	/**
	 * Part of mPrefix, so every device ID built by this connector depends on it.
	 */
	protected String ecodevIp;
	/**
	 * constructURL uses this instead of ecodevIp, but only when the connector runs remotely and
	 * the value is non-empty.
	 */
	private String ecodevHost;
	private String ecodevLogin;
	private String ecodevPass;
	private String ecodevGroupName;
	/**
	 * Counter type codes from preferences; "0" turns the counter off in getDevices, and other
	 * codes choose units and names in adaptCounter.
	 */
	private String ecodevCounterType1;
	private String ecodevCounterType2;
	/**
	 * Passed to postDelayed, so it is in milliseconds; a value below 500 stops the cycle after a
	 * single run.
	 */
	private int refreshRate;
	/**
	 * Stays -1 until getDevices parses a version element from status.xml.
	 */
	private int version = -1;
	
	/**
	 * Parsed roots of the three documents; null means not loaded, which makes getDevices load
	 * them.
	 */
	private Element xmlConfigT1 = null;
	private Element xmlConfigT2 = null;
	private Element xmlConfigCounter = null;
	
	/**
	 * Raw XML text matching the parsed roots, kept so savePrefs can store it and getEcoDevConfig
	 * can rebuild the roots from preferences without a request.
	 */
	private String strXmlConfigT1 = null;
	private String strXmlConfigT2 = null;
	private String strXmlConfigCounter = null;
	
	private Handler mRefreshHandler = null;
	/**
	 * Posted on mRefreshHandler; each run starts at most one background refresh and reschedules
	 * itself only when that refresh ends, so runs never overlap.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		
		// Non-null while a background refresh is in flight; only onPostExecute sets it back to
		// null.
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;
		@Override
		public void run() {
			// Ensure that we don't run already.
			if (refreshThread!=null) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
				return;
			}
			
			// When the focus count blocks refreshing, the whole cycle stops, not just this run, so
			// startRefresh has to be called again to resume.
			if (!focusCountAllowsRefresh()) {
				IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}
			
			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
	
				@Override
				protected Boolean doInBackground(Void... params) {
					// Refresh actual status
		    		try {
		    			// Any failure, including a ConnectorException when a document can't be
		    			// fetched, just yields false; the flag does not change the rescheduling.
		    			refreshDevicesStatus();
		    		} catch (Exception e) {
		    			return false;
		    		}
		    		return true;
				}
				    	
				// Runs after the background work whether it succeeded or not. It checks
				// mRefreshing so a stopRefresh that arrived during the fetch prevents the next
				// post. refreshThread is cleared last, which lets the next posted run start.
				@Override
				protected void onPostExecute(Boolean success) {
					// First, notify end
					mIHm.notifyEndAction();
						
		    		// Restart anyway if something goes wrong in update... normal case.
		    		if (mRefreshing && refreshRate>=500)
		    				mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
		    		
		    		// refreshThread can now be clean...
		    		refreshThread = null;
				}
				 
				@Override
				protected void onPreExecute() {
					// Paired with notifyEndAction in onPostExecute, so each start notification
					// gets exactly one matching end.
					mIHm.notifyStartAction();
				}
			};
			refreshThread.launch();
		}
	};
	
	public IHConn_XEcoDevices(IHMain ihMain) {
		this(ihMain, null);
	}
	
	public IHConn_XEcoDevices(IHMain ihMain, String uniqueId) {
		super(ihMain, uniqueId);
		
	    prefFragmentClass = EcoDevicesPrefsFragment.class;
	    
		// Initialize values. Devices Ids will be generated from these values, so they
		// cannot change later.
    	SharedPreferences sp =  mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		// All settings come from the SharedPreferences file named by mUniqueId. Defaults are empty
		// strings, except the group name (a localized default) and the counter types ("0",
		// disabled).
		ecodevIp = sp.getString("ecodev_ip", "");
		ecodevHost = sp.getString("ecodev_host", "");
		ecodevLogin =  sp.getString("ecodev_login", "");
		ecodevPass =  sp.getString("ecodev_password", "");
		ecodevGroupName = sp.getString("ecodev_groupname", mIHm.getContext().getString(ResourceIds.StringIds.pref_ecodev_groupname_default));
		ecodevCounterType1 = sp.getString("ecodev_countertype1", "0");
		ecodevCounterType2 = sp.getString("ecodev_countertype2", "0");
		
		setCommonParameters(sp);
		
		// Generate prefix
		mPrefix = "XE_" + ecodevIp + "_";
		
		// The default label is handed to readRefreshPref, which produces the millisecond delay
		// used by the refresh runnable.
		refreshRate = readRefreshPref(sp, "ecodev_refresh", "5 seconds");

	}
	
	/**
	 * Sets the counter type, and for codes 1 to 4 also sets units for the current, today and total
	 * values, a localized system name and a default icon. Codes 1 and 4 share units but differ in
	 * name and icon. Any other code leaves units untouched and uses the raw ID, such as Counter1,
	 * as the system name.
	 */
	private void adaptCounter(DevCounter dev, String cType)
	{
		dev.setCounterType(cType);
		if (cType.equalsIgnoreCase("1")) {
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "L/min");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "L");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");
			dev.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_water));
			dev.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_HYGRO);
		} else if (cType.equalsIgnoreCase("2")) {
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "dm3/min");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "dm3");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");
			dev.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_gaz));
			dev.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
		} else if (cType.equalsIgnoreCase("3")) {
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "Wh");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "W");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "kWh");
			dev.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_electricity));
			dev.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_ELEC);
		} else if (cType.equalsIgnoreCase("4")) {
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "L/min");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "L");
			dev.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");
			dev.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_fuel));
			dev.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_FUEL);
		} else {
			dev.setSystemName(dev.getRawId());
		}
	}
	
	private String constructURL(String urlSuffix)
	{
		String ipHost = ecodevIp;
		// If we are using a remote connector and a public host is defined, we try to connect using this URL.
		if (isRemoteImpl() && ecodevHost != null && !ecodevHost.equals("")) {
			ipHost = ecodevHost;
		}
		return "http://" + ipHost + "/" + urlSuffix;
	}
	
	/**
	 * Loads the three documents: first from the preference cache unless forceRefresh is set, then
	 * over HTTP for any still missing. Returns true if at least one came from the network. Throws
	 * ConnectorException at the first document that can't be fetched or parsed, leaving the later
	 * ones null.
	 */
	private boolean getEcoDevConfig(boolean forceRefresh) throws ConnectorException
	{
		// Cleared first so a failure can't leave a mix of old and new documents in memory.
		xmlConfigT1 = null;
		xmlConfigT2 = null;
		xmlConfigCounter = null;
		String reqConfig, reqConfig2, reqConfigCounter;
		boolean needRefresh = false;

		// A cached string that fails to parse is treated as absent and refetched below.
		if (!forceRefresh) {
			// Try to read from local cache
			SharedPreferences sp =  mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			strXmlConfigT1 = sp.getString("ecodev_configT1", "");
			if (!strXmlConfigT1.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				try {
					xmlConfigT1 = getRootElement(strXmlConfigT1);
				} catch (Exception ex) {
					IHUtils.logError(TAG, "Error getting config from preference", ex);
					xmlConfigT1 = null;
				}
			}
			strXmlConfigT2 = sp.getString("ecodev_configT2", "");
			if (!strXmlConfigT2.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				try {
					xmlConfigT2 = getRootElement(strXmlConfigT2);
				} catch (Exception ex) {
					IHUtils.logError(TAG, "Error getting config from preference", ex);
					xmlConfigT2 = null;
				}
			}
			strXmlConfigCounter = sp.getString("ecodev_configCounter", "");
			if (!strXmlConfigCounter.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				try {
					xmlConfigCounter = getRootElement(strXmlConfigCounter);
				} catch (Exception ex) {
					IHUtils.logError(TAG, "Error getting config from preference", ex);
					xmlConfigCounter = null;
				}
			}
		}
		
		if ( xmlConfigT1 == null ) {
			reqConfig = "";
			
			try {
				HttpGet r1 = new HttpGet(constructURL("protect/settings/teleinfo1.xml"));
				// A null response makes the StringReader inside getRootElement throw;
				// getRootElement catches that and returns null, which leads to the exception
				// below.
				reqConfig = sendRequestToEcoDevices(r1);
				xmlConfigT1 = getRootElement( reqConfig );
			} catch (Exception ex) {
				IHUtils.logError(TAG, "Error getting config from EcoDevices", ex);
				xmlConfigT1 = null;
			}
			if ( xmlConfigT1 == null ) {
				throw new ConnectorException(this, "Error getting config from EcoDevices");
			} else {
				// The raw text is replaced only on success, so it always matches the parsed
				// element; it reaches preferences only through savePrefs.
				strXmlConfigT1 = reqConfig;
				needRefresh = true;
			}
		}
		if ( xmlConfigT2 == null ) {
			reqConfig2 = "";
			try {
				HttpGet r2 = new HttpGet(constructURL("protect/settings/teleinfo2.xml"));
				reqConfig2 = sendRequestToEcoDevices(r2);
				xmlConfigT2 = getRootElement( reqConfig2 );
			} catch (Exception ex) {
				IHUtils.logError(TAG,"Error getting config from EcoDevices", ex);
				xmlConfigT2 = null;
			}
			if ( xmlConfigT2 == null ) {
				throw new ConnectorException(this, "Error getting config from EcoDevices");
			} else {
				strXmlConfigT2 = reqConfig2;
				needRefresh = true;
			}
		}
		if ( xmlConfigCounter == null ) {
			reqConfigCounter = "";
			try {
				// The same document that getDevices and refreshDevicesStatus read meters, counters
				// and the firmware version from.
				HttpGet rc = new HttpGet(constructURL("status.xml"));
				reqConfigCounter = sendRequestToEcoDevices(rc);
				xmlConfigCounter = getRootElement( reqConfigCounter );
			} catch (Exception ex) {
				IHUtils.logError(TAG,"Error getting config from EcoDevices", ex);
				xmlConfigCounter = null;
			}
			if ( xmlConfigCounter == null ) {
				throw new ConnectorException(this, "Error getting config from EcoDevices");
			} else {
				strXmlConfigCounter = reqConfigCounter;
				needRefresh = true;
			}
		}
		return needRefresh;
	}
	
	/**
	 * Returns null instead of throwing on any parse error, including null input; every caller
	 * treats null as a failed load.
	 */
	private static Element getRootElement(String xmlStr)
	{
		Element parsedRoot = null;
		try {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // Should avoid building the factory every time
	        factory.setIgnoringElementContentWhitespace(true);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        InputSource is = new InputSource(new StringReader(xmlStr));
    		parsedRoot = builder.parse(is).getDocumentElement();
		} catch (Exception ex) {
			IHUtils.logErrorMessage(TAG, "Parsing error: " + ex.getMessage());
		}
		return parsedRoot;
	}
	
	/**
	 * idx is 0 for Counter1 and 1 for Counter2. Current comes from meter2 or meter3, and today
	 * from c0day or c1day. A missing tag keeps the old value, but non-numeric text throws
	 * NumberFormatException up to the refresh task.
	 */
	private void refreshCounter(DevCounter dev, int idx)
	{
	    NodeList tElem;
	    String value;
	    
		// CURRENT / SPEED
    	tElem = xmlConfigCounter.getElementsByTagName("meter" + (idx+2));
	    if (tElem.item(0)!=null) {
	    	value = tElem.item(0).getTextContent();
	    	dev.setCurrent(Double.parseDouble(value));
	    }
	    
	    // TODAY
	    tElem = xmlConfigCounter.getElementsByTagName("c"+idx+"day");
	    if (tElem.item(0)!=null) {
	    	value = tElem.item(0).getTextContent();
	    	dev.setToday(Double.parseDouble(value));
	    }

	    // TOTAL for new counters
	    NodeList totalH = xmlConfigCounter.getElementsByTagName("countm" + idx);
	    NodeList totalL = xmlConfigCounter.getElementsByTagName("countl" + idx);
	    // Split form of the total: the high part is zero-padded to 6 characters and the low part
	    // to 3, so countm 123 and countl 45 give 000123045.
	    if (totalH!=null && totalH.getLength() > 0 && totalL!=null && totalL.getLength()>0) {
	    	Node tElemMHigh = totalH.item(0);
		    Node tElemMLow = totalL.item(0);
		    if (tElemMHigh!=null && tElemMLow!=null) {
		    	String totalVal = String.format("%6s",tElemMHigh.getTextContent()).replaceAll(" ", "0") + 
		    						String.format("%3s",tElemMLow.getTextContent()).replaceAll(" ", "0");
		    	dev.setTotal( totalVal );
		    }
	    }
	    // TOTAL for old counters
	    NodeList total = xmlConfigCounter.getElementsByTagName("count" + idx);
	    if (total!=null && total.getLength() > 0) {
	    	Node tElemTotal = total.item(0);
		    if (tElemTotal!=null) {
		    	dev.setTotal( tElemTotal.getTextContent() );
		    }
	    }
	}
	
	/**
	 * Refetches all three documents on every call, ignoring the cache. It then updates only
	 * devices already registered under IDs built the same way as in getDevices; IDs with no device
	 * are skipped.
	 */
	private void refreshDevicesStatus() throws ConnectorException {
	    NodeList tElem;
	    String value;

    	// WE WILL REFRESH NOW, we get a new configuration once
		getEcoDevConfig( true );

	    // GET T1 TELEINFO
	    tElem = xmlConfigT1.getElementsByTagName("T1_ADCO");
	    Node tElemT1 = tElem.item(0);
	    // IDs of this form are created as DevTeleInfo in getDevices, which the cast relies on.
	    DevTeleInfo devTI = tElemT1 == null ? null : (DevTeleInfo) mIHm.findDeviceFromUniqueID( mPrefix + "D_" + tElemT1.getTextContent() );

    	if (devTI != null) {
    		
    		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
    		
    		// Collects each direct child whose name starts with T1_, keyed without that
    		// three-character prefix, so T1_ADCO becomes ADCO. Other nodes, such as whitespace
    		// text named #text, fail the prefix check. LinkedHashMap keeps document order.
    		for( int i = 0; i<xmlConfigT1.getChildNodes().getLength(); i++ )
    		{
    			tElem = xmlConfigT1.getChildNodes();
    		    Node item = tElem.item(i);
    		    String nodeName = item.getNodeName();
    		    if (nodeName.startsWith("T1_"))
    		    {
    		    	value = item.getTextContent();
    		    	values.put(nodeName.substring(3), value);
    		    }
		    }
    		
    		devTI.setTeleinfoValues(values);

    		// Meters now...
    		tElem = xmlConfigCounter.getElementsByTagName("meter0");
    	    if (tElem.item(0)!=null) {
    	    	value = tElem.item(0).getTextContent();
    	    	devTI.setMeter(Integer.parseInt(value));
    	    }
    	}
    	
	    // GET T2 TELEINFO
	    tElem = xmlConfigT2.getElementsByTagName("T2_ADCO");
	    Node tElemT2 = tElem.item(0);
	    DevTeleInfo devTI2 = tElemT2 == null ? null : (DevTeleInfo) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + tElemT2.getTextContent() );
    	if (devTI2 != null) {
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
    		for( int i = 0; i<xmlConfigT2.getChildNodes().getLength(); i++ )
    		{
    			tElem = xmlConfigT2.getChildNodes();
    		    Node item = tElem.item(i);
    		    String nodeName = item.getNodeName();
    		    if (nodeName.startsWith("T2_"))
    		    {
    		    	value = item.getTextContent();
    		    	values.put(nodeName.substring(3), value);
    		    }
		    }
    		devTI2.setTeleinfoValues(values);
    		// Meters now...
    		tElem = xmlConfigCounter.getElementsByTagName("meter1");
    	    if (tElem.item(0)!=null) {
    	    	value = tElem.item(0).getTextContent();
    	    	devTI2.setMeter(Integer.parseInt(value));
    	    }
    	}

	    // GET COUNTERS
    	
    	// Counter 1
    	IHDevice dev;
    	// Counter IDs use fixed names with the same prefix scheme as getDevices, so types set to
    	// "0" have no device here and are skipped.
    	dev = mIHm.findDeviceFromUniqueID( mPrefix + "D_Counter1" );
    	if (dev!=null) {
    		refreshCounter((DevCounter) dev, 0);
    	}
    	// Counter 2
    	dev = mIHm.findDeviceFromUniqueID( mPrefix + "D_Counter2" );
    	if (dev!=null) {
    		refreshCounter((DevCounter) dev, 1);
    	}
	}

	/**
	 * Returns the UTF-8 body only for HTTP 200, and null for any other status or any error; the
	 * client is closed in every case. Basic auth is sent preemptively only when both login and
	 * password are non-empty.
	 */
	private static String sendRequestToEcoDevices(String login, String password, HttpRequestBase request)
    {
        // Initialize everything
    	IHHttpClient httpClient = new IHHttpClient(6000, false);
        
        if (login != null && password != null && !login.equals("") && !password.equals(""))
        {
          	httpClient.setCredentials(login, password);
          	httpClient.setPreemtiveBasicAuth(true);
        }
        
		String s = null;
        
		try {
			HttpResponse httpResponse;
			
			// We use preemptive authentication
			httpResponse = httpClient.execute(request);
			
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                s = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
		} catch (Exception e) {
			IHUtils.logErrorMessage(TAG, "Error executing request");
		} finally {
			try {
				httpClient.close();
			} catch (Exception e) {
				IHUtils.logError(TAG, "issue while closing resources", e);
			}
		}
		return s;
    }
	
	/**
	 * Uses the login and password read in the constructor.
	 */
	private String sendRequestToEcoDevices(HttpRequestBase request)
	{
		return sendRequestToEcoDevices(ecodevLogin, ecodevPass, request);
	}

	/**
	 * Static so it runs without a connector instance. It always uses the given IP, never the
	 * public host, and a value that makes a malformed URI is logged and gives false.
	 */
	public static boolean testConnection(String ip, String login, String password)
	{
		HttpRequestBase request;
		try {
			request = new HttpGet("http://" + ip + "/status.xml");
			if (sendRequestToEcoDevices(login, password, request) != null) {
				return true;
			}
		} catch (IllegalArgumentException e) {
			IHUtils.logError(TAG, "Invalid URI: " + ip, e);
		}		
		return false;
	}
	
	//////////////////////////////////////////////////
	////// USUAL IMPLEMENTATION OF CONNECTORS ////////
	//////////////////////////////////////////////////
	
	@Override
	public void clearCache() {
		// Drops both parsed and raw documents, in memory and in preferences, so the next
		// getDevices fetches all three over HTTP.
		xmlConfigT1 = null;
		xmlConfigT2 = null;
		xmlConfigCounter = null;
		strXmlConfigT1 = null;
		strXmlConfigT2 = null;
		strXmlConfigCounter = null;
		
		SharedPreferences sp =  mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.remove("ecodev_configT1");
		spe.remove("ecodev_configT2");
		spe.remove("ecodev_configCounter");
		// commit writes synchronously, so the stored copies are gone once this returns.
		spe.commit();
	}

	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}
	
	@Override
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}
	
	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}

	/**
	 * Needs getGroups to have added the group first; without it this loads the documents and
	 * returns without adding any device. The firmware version is read last, and a failure there is
	 * only logged.
	 */
	@Override
	public void getDevices(boolean refreshCache) throws ConnectorException {
    	// Cached documents are reused only when all three are loaded and no refresh is asked;
    	// otherwise getEcoDevConfig loads them, from preferences first unless refreshCache is set.
    	if (xmlConfigT1 == null || xmlConfigT2 == null || xmlConfigCounter == null || refreshCache) {
    		getEcoDevConfig(refreshCache);
    	}
    	
    	if (xmlConfigT1 == null || xmlConfigT2 == null || xmlConfigCounter == null) {
    		throw new ConnectorException(this, "EcoDevices : Could not get devices infos.");
    	}
    	
		IHDevice dev;
		IHGroup group = mIHm.findGroupFromUniqueID( "XE_G_XEcoDev" );
		if (group == null) {
			return;
		}
    	// We received value for T1
	    NodeList tElem;

	    // GET T1 TELEINFO
	    tElem = xmlConfigT1.getElementsByTagName("T1_ADCO");
	    Node tElemT1 = tElem.item(0);
	    
	    // An ADCO starting with -- is taken to mean no teleinfo line is present, so no device is
	    // made.
	    if (tElemT1!=null && !tElemT1.getTextContent().startsWith("--")) {
	    	// This ID is the one refreshDevicesStatus looks up, so the two must stay in the same
	    	// format.
	    	dev = new DevTeleInfo(this, mPrefix + "D_" + tElemT1.getTextContent());
		    dev.setRawId(tElemT1.getTextContent());
	    	dev.setSystemName("TeleInfo 1");
	    	dev.addGroup(group);
	    	((DevTeleInfo)dev).setMeterMin(0);
        	((DevTeleInfo)dev).setMeterMax(8);
        	((DevTeleInfo)dev).updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITYACC, "Wh");
	    	mIHm.addDevice(dev);
	    }
    	// We received value for T2
	    NodeList tElem2 = xmlConfigT2.getElementsByTagName("T2_ADCO");
	    Node tElemT2 = tElem2.item(0);
	    if (tElemT2!=null && !tElemT2.getTextContent().startsWith("--")) {
	    	dev = new DevTeleInfo(this, mPrefix + "D_" + tElemT2.getTextContent());
		    dev.setRawId(tElemT2.getTextContent());
	        dev.setSystemName("TeleInfo 2");
	    	dev.addGroup(group );
	    	((DevTeleInfo)dev).setMeterMin(0);
        	((DevTeleInfo)dev).setMeterMax(8);
        	((DevTeleInfo)dev).updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITYACC, "Wh");
	    	mIHm.addDevice(dev);
	    }
	    
    	// Get Counters...
    	if (!ecodevCounterType1.equalsIgnoreCase("0")) {
	        dev = new DevCounter(this, mPrefix + "D_Counter1");
		    dev.setRawId("Counter1");
	    	dev.addGroup(group);
	    	adaptCounter((DevCounter) dev, ecodevCounterType1);
	    	mIHm.addDevice(dev);
	    }
    	
    	if (!ecodevCounterType2.equalsIgnoreCase("0")) {
	        dev = new DevCounter(this, mPrefix + "D_Counter2");
		    dev.setRawId("Counter2");
	    	dev.addGroup(group);
	    	adaptCounter((DevCounter) dev, ecodevCounterType2);
	    	mIHm.addDevice(dev);
	    }
    	
    	try {
    		NodeList versionNode = xmlConfigCounter.getElementsByTagName("version");
    		if (versionNode!=null && versionNode.getLength()>0) {
    			// Dots and lowercase letters are removed before parsing, so 1.04.60 becomes 10460
    			// and 2.0.1b becomes 201.
    			String verString = versionNode.item(0).getTextContent().replace(".", "").replaceAll("[a-z]", "");
    			version = Integer.parseInt(verString);
    		}
    	} catch (Exception e) {
    		IHUtils.logErrorMessage(TAG, "Unable to get firmware version: " + e.getMessage());
    	}

		// Counts every device registered for this connector, not only those added in this call.
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
    	mShouldReload = false;
	}
	
	@Override
	public void getGroups(boolean refreshCache) {
    	IHUtils.logInfo(TAG, "Getting groups...");
    	mShouldReload = false;
    	// The ID must match the one getDevices looks up, or no device gets added.
    	IHGroup group = new IHGroup(mIHm, "XE_G_XEcoDev", this );
    	group.setName(ecodevGroupName);
    	mIHm.addGroup(group);

	}

	@Override
	public void savePrefs() {
		// Stores each raw document only when both its string and parsed element are set, so a
		// failed load never overwrites a stored copy.
		super.savePrefs();
		
		SharedPreferences sp =  mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// Save configuration of the connector.
		// Save T1
		if (this.xmlConfigT1 != null && this.strXmlConfigT1 != null)
			spe.putString("ecodev_configT1", this.strXmlConfigT1);
		// Save T2
		if (this.xmlConfigT2 != null && this.strXmlConfigT2 != null)
			spe.putString("ecodev_configT2", this.strXmlConfigT2);
		// Save Counter
		if (this.xmlConfigCounter != null && this.strXmlConfigCounter != null)
			spe.putString("ecodev_configCounter", this.strXmlConfigCounter);
		spe.commit();
	}

	@Override
	public void startRefresh() {
		// Guarded by mRefreshing so repeated calls don't queue extra runs; the first run is posted
		// 500 ms later. The Handler is created on the first call and bound to the calling thread's
		// looper.
		if (!mRefreshing) {
			if (mRefreshHandler == null) {
				mRefreshHandler = new Handler();
			}
			mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			mRefreshing = true;
		}
	}
	
	@Override
	public void stopRefresh() {
		// Removes only pending posts; a refresh already running finishes, but then sees
		// mRefreshing false and doesn't reschedule.
		if (mRefreshHandler != null && mRefreshRunnable != null) {
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
		mRefreshing = false;
	}
	
	@Override
	public Class<?> getWizardClass() { return CONN_WIZARD; };

	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int index,
			Date startDate, Date endDate) {
		return null;
	}
}
