/*
 * Connects the app to a metering module over HTTP and turns its three XML documents
 * (teleinfo1.xml, teleinfo2.xml and status.xml) into DevTeleInfo and DevCounter devices that it
 * keeps updated. getGroups must run before getDevices, because getDevices needs the fixed group
 * that getGroups creates. getDevices then loads the XML through getEcoDevConfig, trying
 * preferences first unless a reload is forced, and registers devices under unique ids that
 * refreshDevicesStatus later rebuilds to look them up. The three parsed roots and their raw
 * strings are shared state: each refresh cycle overwrites them with fresh downloads, savePrefs
 * stores the strings, and clearCache wipes both. Refreshing is a Handler-posted runnable that runs
 * one background task at a time and reposts itself when that task ends.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.WizzConsoConfWizardActivity;
import com.galnono.common.conf.WizzConsoPrefsFragment;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class IHConn_WizzConso. Handles communications to the EcoDevices module.
 *
 * @see com.galnono.common.connectors.IHConnector
 */
public class IHConn_WizzConso extends IHConnector implements IGraphableHandler {
    public static final String CONN_NAME = "WizzConso";
    public static final String CONN_SHORTNAME = "WZC";
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_wizzconso_description;
    public static final Class<?> CONN_WIZARD = WizzConsoConfWizardActivity.class;
    public static final int CONN_ICON = ResourceIds.DrawableRes.wizzconsoconnector;
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_wizzconso;

    private static final String TAG = "ConnWizzConso";
    public static final String minimumFirmwareVersion = "1.04.60";

    /**
     * Local address of the module; it is also part of mPrefix, so every device unique id depends
     * on it.
     */
    protected String ecodevIp;
    /**
     * Alternate host, used instead of ecodevIp only when isRemoteImpl() is true and this value is
     * non-empty.
     */
    private String ecodevHost;
    private String ecodevLogin;
    private String ecodevPass;
    private String ecodevGroupName;
    private String ecodevCounterType1;
    private String ecodevCounterType2;
    /**
     * Delay in milliseconds between refresh cycles, as handed to Handler.postDelayed; below 500 no
     * further cycle is posted.
     */
    private int refreshRate;
    /**
     * Firmware version as an integer with dots and lowercase letters removed; it stays -1 until
     * getDevices parses a version tag.
     */
    private int version = -1;

    /**
     * Parsed roots of teleinfo1.xml, teleinfo2.xml and status.xml; a null root counts as not
     * loaded and makes getDevices reload.
     */
    private Element xmlConfigT1 = null;
    private Element xmlConfigT2 = null;
    private Element xmlConfigCounter = null;

    /**
     * Raw XML behind each parsed root, kept so savePrefs can store it and getEcoDevConfig can
     * rebuild the roots without the network.
     */
    private String strXmlConfigT1 = null;
    private String strXmlConfigT2 = null;
    private String strXmlConfigCounter = null;

    private Handler mRefreshHandler = null;
    private Runnable mRefreshRunnable = new Runnable() {
        // Task of the cycle in progress; while it is non-null a second run returns at once, and
        // only onPostExecute resets it.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }

            // When focus rules forbid refreshing, the loop ends itself through stopRefresh instead
            // of rescheduling.
            if (focusCountAllowsRefresh()) {
                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        mIHm.notifyStartAction();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Any exception, such as a ConnectorException from a failed download
                            // or a NumberFormatException from a tag, yields false; the result is
                            // never read, so the loop carries on either way.
                            refreshDevicesStatus();
                        } catch (Exception e) {
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        mIHm.notifyEndAction();
                        // Reposts only while refresh is still on, so a stopRefresh during the task
                        // ends the loop after this cycle; with refreshRate under 500 nothing is
                        // posted even though mRefreshing stays true.
                        if (mRefreshing) {
                            if (refreshRate >= 500) {
                                mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                            }
                        }
                        // Clearing this lets the next posted run start a new task.
                        refreshThread = null;
                    }
                };
                refreshThread.launch();
            } else {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
            }
        }
    };

    /**
     * Create a new IHConn_WizzConso Object.
     *
     * @param ihm IHMain activity
     */
    public IHConn_WizzConso(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Create a new IHConn_WizzConso Object.
     *
     * @param ihm IHMain activity
     */
    public IHConn_WizzConso(IHMain ihm, String id) {
        super(ihm, id);
        prefFragmentClass = WizzConsoPrefsFragment.class;
        // Settings live in a private preferences file named after this connector's unique id, so
        // each instance keeps its own values.
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        this.ecodevIp = prefs.getString("wizzconso_ip", "");
        this.ecodevHost = prefs.getString("wizzconso_host", "");
        this.ecodevLogin = prefs.getString("wizzconso_login", "");
        this.ecodevPass = prefs.getString("wizzconso_password", "");
        this.ecodevGroupName = prefs.getString("wizzconso_groupname", mIHm.getContext().getString(ResourceIds.StringIds.pref_wizzconso_groupname_default));
        // Counter types default to "0", and getDevices creates no counter device for an input of
        // that type.
        this.ecodevCounterType1 = prefs.getString("wizzconso_countertype1", "0");
        this.ecodevCounterType2 = prefs.getString("wizzconso_countertype2", "0");
        this.setCommonParameters(prefs);
        // Example: with ecodevIp "box" the prefix is "WZC_box_", and the first counter gets the
        // unique id "WZC_box_D_Counter1".
        this.mPrefix = "WZC_" + this.ecodevIp + "_";
        this.refreshRate = this.readRefreshPref(prefs, "wizzconso_refresh", "5 seconds");
    }

    /**
     * Update counter meter type depending on counter type.
     *
     * @param c Counter to update
     * @param counterType Counter type
     */
    private void adaptCounter(DevCounter c, String counterType) {
        // Types "1" to "4" each pick units, a localized system name and an icon; any other value
        // only sets the system name to the raw id and leaves the units untouched.
        c.setCounterType(counterType);
        if (counterType.equalsIgnoreCase("1")) {
            // Water
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "L/min");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "L");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");

            c.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_water));
            c.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_HYGRO);
        } else if (counterType.equalsIgnoreCase("2")) {
            // Gaz
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "dm3/min");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "dm3");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");

            c.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_gaz));
            c.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
        } else if (counterType.equalsIgnoreCase("3")) {
            // Electricity
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "Wh");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "W");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "kWh");

            c.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_electricity));
            c.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_ELEC);
        } else if (counterType.equalsIgnoreCase("4")) {
            // Fuel
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "L/min");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, "L");
            c.updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");

            c.setSystemName(mIHm.getContext().getString(ResourceIds.StringIds.ecodev_countertype_fuel));
            c.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_FUEL);
        } else {
            c.setSystemName(c.getRawId());
        }
    }

    /**
     * Constructs the URL to query in order to connect to the EcoDevices module
     * 
     * @param path Path of wanted resource.
     */
    private String constructURL(String path) {
        // The remote host replaces the local address only in remote mode with a host set; in
        // remote mode with no host, ecodevIp is still used.
        String ip = this.ecodevIp;
        if (isRemoteImpl()) {
            if (this.ecodevHost != null && !this.ecodevHost.equals("")) {
                ip = this.ecodevHost;
            }
        }
        return "http://" + ip + "/" + path;
    }

    /**
     * Get the current Box configuration.
     */
    private boolean getEcoDevConfig(boolean forceReload) throws ConnectorException {
        // Because all three roots are cleared first, any piece not recovered from preferences
        // below is downloaded, even when forceReload is false.
        xmlConfigT1 = null;
        xmlConfigT2 = null;
        xmlConfigCounter = null;
        // The returned flag turns true as soon as any piece has to be fetched over HTTP; false
        // means all three came from preferences.
        boolean fotaVersion = false;

        String tempStrXmlConfig;
        String xmlR;

        if (!forceReload) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

            tempStrXmlConfig = prefs.getString("wizzconso_configT1", "");
            // The raw string is kept even if it fails to parse; in that case the download below
            // replaces it.
            this.strXmlConfigT1 = tempStrXmlConfig;
            if (!tempStrXmlConfig.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    this.xmlConfigT1 = getRootElement(this.strXmlConfigT1);
                } catch (Exception ex) {
                    IHUtils.logError(TAG, "Error getting config from preference", ex);
                }
            }
            tempStrXmlConfig = prefs.getString("wizzconso_configT2", "");
            this.strXmlConfigT2 = tempStrXmlConfig;
            if (!tempStrXmlConfig.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    this.xmlConfigT2 = getRootElement(this.strXmlConfigT2);
                } catch (Exception ex) {
                    IHUtils.logError(TAG, "Error getting config from preference", ex);
                }
            }
            tempStrXmlConfig = prefs.getString("wizzconso_configCounter", "");
            this.strXmlConfigCounter = tempStrXmlConfig;
            if (!tempStrXmlConfig.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    this.xmlConfigCounter = getRootElement(this.strXmlConfigCounter);
                } catch (Exception ex) {
                    IHUtils.logError(TAG, "Error getting config from preference", ex);
                }            }
        }

        // Pieces are fetched one by one in the order T1, T2, status; a failure throws at once,
        // leaving earlier pieces loaded and later ones null.
        if (this.xmlConfigT1 == null) {
            fotaVersion = true;
            xmlR = "";
            try {
                // Prepare request
                HttpGet verb = new HttpGet(this.constructURL("protect/settings/teleinfo1.xml"));
                xmlR = sendRequestToEcoDevices(verb);
                // A null body from a failed request makes getRootElement return null, so the
                // failure reaches the throw below rather than this catch.
                this.xmlConfigT1 = getRootElement(xmlR);
            } catch (Exception ex) {
                IHUtils.logError(TAG, "Error getting config from EcoDevices", ex);
            }
            if (this.xmlConfigT1 == null) {
                throw new ConnectorException(this, "Error getting config from EcoDevices");
            }
            // The raw text is kept only after a successful parse, so a failed response never
            // becomes the stored string.
            this.strXmlConfigT1 = xmlR;
        }

        if (this.xmlConfigT2 == null) {
            fotaVersion = true;
            xmlR = "";
            try {
                // Prepare request
                HttpGet verb = new HttpGet(this.constructURL("protect/settings/teleinfo2.xml"));
                xmlR = sendRequestToEcoDevices(verb);
                this.xmlConfigT2 = getRootElement(xmlR);
            } catch (Exception ex) {
                IHUtils.logError(TAG, "Error getting config from EcoDevices", ex);
            }
            if (this.xmlConfigT2 == null) {
                throw new ConnectorException(this, "Error getting config from EcoDevices");
            }
            this.strXmlConfigT2 = xmlR;
        }

        if (this.xmlConfigCounter == null) {
            fotaVersion = true;
            xmlR = "";
            try {
                // Prepare request
                HttpGet verb = new HttpGet(this.constructURL("status.xml"));
                xmlR = sendRequestToEcoDevices(verb);
                this.xmlConfigCounter = getRootElement(xmlR);
            } catch (Exception ex) {
                IHUtils.logError(TAG, "Error getting config from EcoDevices", ex);
            }
            if (this.xmlConfigCounter == null) {
                throw new ConnectorException(this, "Error getting config from EcoDevices");
            }
            this.strXmlConfigCounter = xmlR;
        }
        return fotaVersion;
    }

    /**
     * Parse XML config file in string and return the root element.
     */
    private static Element getRootElement(String xmlConfig) {
        // Returns null on any failure, including a null input, since the StringReader constructor
        // then throws inside the try; callers treat null as missing config.
        Element config = null;
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringElementContentWhitespace(true);
            // Refuse DOCTYPE declarations where the parser supports it (blocks external entities)
            try {
                // A parser that lacks this feature throws here; that is ignored and parsing goes
                // on with default settings.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlConfig));
            Document doc = db.parse(is);
            config = doc.getDocumentElement();
        } catch (Exception ex) {
            IHUtils.logErrorMessage(TAG, "Parsing error: " + ex.getMessage());
        }
        return config;
    }

    /**
     * Refresh the status of a DevCounter.
     * 
     * @param ihdc Device to refresh
     */
    private void refreshCounter(DevCounter ihdc, int id) {
        // MeterX
        Node nodeMeter = xmlConfigCounter.getElementsByTagName("meter" + (id + 2)).item(0);
        // Counter status tags are offset by two: id 0 reads meter2 and id 1 reads meter3, while
        // meter0 and meter1 are read for the teleinfo devices. A missing tag leaves the value
        // unchanged, and non-numeric text throws out of the refresh.
        if (nodeMeter != null) {
            double val = Double.parseDouble(nodeMeter.getTextContent());
            ihdc.setCurrent(val);
        }
        // CXday
        Node nodeCday = xmlConfigCounter.getElementsByTagName("c" + id + "day").item(0);
        // id 0 reads c0day and id 1 reads c1day; the same missing-tag and parse rules apply.
        if (nodeCday != null) {
            double val = Double.parseDouble(nodeCday.getTextContent());
            ihdc.setToday(val);
        }
        // CountMid
        NodeList nodeCMid = xmlConfigCounter.getElementsByTagName("count" + "m" + id);
        // CountLid
        NodeList nodeCLid = xmlConfigCounter.getElementsByTagName("count" + "l" + id);
        // The total joins two parts: the main digits are left-padded with zeros to 6 places and
        // the lower part to 3. For example, countm0 "123" and countl0 "45" give "000123045".
        if (nodeCMid != null && nodeCMid.getLength() > 0
                && nodeCLid != null && nodeCLid.getLength() > 0) {
            Node nodeCM = nodeCMid.item(0);
            Node nodeCL = nodeCLid.item(0);
            if (nodeCM != null && nodeCL != null) {
                ihdc.setTotal(String.format("%6s", nodeCM.getTextContent()).replaceAll(" ", "0") 
                        + String.format("%3s", nodeCL.getTextContent()).replaceAll(" ", "0"));
            }
        }
        // Count
        NodeList nodeC = xmlConfigCounter.getElementsByTagName("count" + id);
        // A plain count<id> tag, when present, replaces the total built from the split tags,
        // because it is applied afterwards.
        if (nodeC != null && nodeC.getLength() > 0) {
            Node td = nodeC.item(0);
            if (td != null) {
                ihdc.setTotal(td.getTextContent());
            }
        }
    }

    /**
     * Get the XML status file and refresh all devices statuses.
     */
    private void refreshDevicesStatus() throws ConnectorException {

        // All three files are downloaded again every cycle and preferences are ignored; the
        // returned flag is unused, and a download failure throws out of the refresh.
        this.getEcoDevConfig(true);
        
        // Get Teleinfo 1
        Node nodeT1ADCO = xmlConfigT1.getElementsByTagName("T1_ADCO").item(0);
        // The id is rebuilt exactly as getDevices made it: mPrefix + "D_" + the ADCO text. If no
        // device matches, for example because the ADCO starts with "--" and none was created, this
        // block is skipped.
        DevTeleInfo ihdc = nodeT1ADCO == null ? null : (DevTeleInfo) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + nodeT1ADCO.getTextContent());
        if (ihdc != null) {
            LinkedHashMap<String, String> teleInfoValues = new LinkedHashMap<String, String>();
            // Only direct children of the root are scanned and the first 3 characters are
            // stripped, so T1_PAPP becomes key PAPP; the LinkedHashMap keeps document order.
            for (int j = 0; j < xmlConfigT1.getChildNodes().getLength(); j++) {
                Node nodeT1Value = xmlConfigT1.getChildNodes().item(j);
                String t1ValueName = nodeT1Value.getNodeName();
                if (t1ValueName.startsWith("T1_")) {
                    String t1Value = nodeT1Value.getTextContent();
                    teleInfoValues.put(t1ValueName.substring(3), t1Value);
                }
            }
            ihdc.setTeleinfoValues(teleInfoValues);

            // Meter
            Node t1Meter = xmlConfigCounter.getElementsByTagName("meter0").item(0);
            if (t1Meter != null) {
                // The meter is parsed as an int; text that is not an integer throws and aborts the
                // rest of this cycle.
                ihdc.setMeter(Integer.parseInt(t1Meter.getTextContent()));
            }
        }

        // Get Teleinfo 2
        Node nodeT2ADCO = xmlConfigT2.getElementsByTagName("T2_ADCO").item(0);
        // Same lookup as for the first teleinfo input, built from the T2_ADCO text.
        DevTeleInfo ihdc2 = nodeT2ADCO == null ? null : (DevTeleInfo) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + nodeT2ADCO.getTextContent());
        if (ihdc2 != null) {
            LinkedHashMap<String, String> teleInfoValues = new LinkedHashMap<String, String>();
            for (int j = 0; j < xmlConfigT2.getChildNodes().getLength(); j++) {
                Node nodeT1Value = xmlConfigT2.getChildNodes().item(j);
                String t1ValueName = nodeT1Value.getNodeName();
                if (t1ValueName.startsWith("T2_")) {
                    String t1Value = nodeT1Value.getTextContent();
                    teleInfoValues.put(t1ValueName.substring(3), t1Value);
                }
            }
            ihdc2.setTeleinfoValues(teleInfoValues);
            // Meter
            Node t2Meter = xmlConfigCounter.getElementsByTagName("meter1").item(0);
            if (t2Meter != null) {
                ihdc2.setMeter(Integer.parseInt(t2Meter.getTextContent()));
            }
        }

        // Get Counter1
        IHDevice ihdc3 = mIHm.findDeviceFromUniqueID(mPrefix + "D_Counter1");
        // Counter devices exist only when their type is not "0"; indices 0 and 1 select the status
        // tags read in refreshCounter.
        if (ihdc3 != null) {
            refreshCounter((DevCounter) ihdc3, 0);
        }
        // Get Counter2
        IHDevice ihdc4 = mIHm.findDeviceFromUniqueID(mPrefix + "D_Counter2");
        if (ihdc4 != null) {
            refreshCounter((DevCounter) ihdc4, 1);
        }
    }

    /**
     * Send request to EcoDevices module.
     *
     * @param login user login
     * @param password user password
     * @param verb connection verb
     * @return response content
     */
    private static String sendRequestToEcoDevices(String login, String password, HttpRequestBase verb) {

        String xmlR = null;
        // A new client is built for each request and always closed in the finally block, even when
        // execute throws.
        IHHttpClient httpClient = new IHHttpClient(6*1000, false);

        // Set Login and password
        if (login != null && password != null && !login.equals("") && !password.equals("")) {
            httpClient.setCredentials(login, password);
            httpClient.setPreemtiveBasicAuth(true);
        }

        try {
            HttpResponse response = httpClient.execute(verb);

            // Non-200 statuses and any exception both give null, which callers treat as failure; a
            // 200 body is decoded as UTF-8.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                xmlR = EntityUtils.toString(entity, HTTP.UTF_8);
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
        return xmlR;
    }

    /**
     * Sends a request with the current connector's credentials.
     */
    private String sendRequestToEcoDevices(HttpRequestBase verb) {
        return sendRequestToEcoDevices(this.ecodevLogin, this.ecodevPass, verb);
    }

    /**
     * Test EcoDevices connection credentials.
     *
     * @param curIp IP
     * @param curLogin login
     * @param curPass password
     * @return succes status
     */
    public static boolean testConnection(String curIp, String curLogin, String curPass) {
        try {
            // Prepare request
            HttpGet verb = new HttpGet("http://" + curIp + "/status.xml");
            return sendRequestToEcoDevices(curLogin, curPass, verb) != null;
        } catch (IllegalArgumentException ex) {
            IHUtils.logError(TAG, "Invalid URI: " + curIp, ex);
            return false;
        }
    }

    /**
     * Clear EcoDevices preferences.
     */
    @Override
    public void clearCache() {
        // Memory and stored copies are cleared together, so the next getDevices has to download;
        // commit writes synchronously.
        xmlConfigT1 = null;
        xmlConfigT2 = null;
        xmlConfigCounter = null;
        strXmlConfigT1 = null;
        strXmlConfigT2 = null;
        strXmlConfigCounter = null;
        SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        editor.remove("wizzconso_configT1");
        editor.remove("wizzconso_configT2");
        editor.remove("wizzconso_configCounter");
        editor.commit();
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Get Device list from Connector.
     *
     * @param clearCache if True, the configuration is reloaded from the module
     * @throws ConnectorException on error
     */
    @Override
    public void getDevices(boolean clearCache) throws ConnectorException {
        // clearCache doubles as forceReload: false lets preferences satisfy the load, while true
        // ignores them.
        if (this.xmlConfigT1 == null || this.xmlConfigT2 == null || this.xmlConfigCounter == null || clearCache) {
            this.getEcoDevConfig(clearCache);
        }
        if (this.xmlConfigT1 == null || this.xmlConfigT2 == null || this.xmlConfigCounter == null) {
            throw new ConnectorException(this, "EcoDevices : Could not get devices infos.");
        }

        // The group comes from getGroups; without it the method returns quietly, adding no devices
        // and leaving mShouldReload and the device count untouched.
        IHGroup groupPrincipal = mIHm.findGroupFromUniqueID("WZC_G_XWizConso");
        if (groupPrincipal == null) {
            return;
        }
        // Teleinfo1
        Node nodeT1ADCO = xmlConfigT1.getElementsByTagName("T1_ADCO").item(0);
        // An ADCO starting with "--" is read as no meter on that input, so no device is made for
        // it.
        if (nodeT1ADCO != null && !nodeT1ADCO.getTextContent().startsWith("--")) {
            IHDevice ihd = new DevTeleInfo(this, mPrefix + "D_" + nodeT1ADCO.getTextContent());
            ihd.setRawId(nodeT1ADCO.getTextContent());
            ihd.setSystemName("TeleInfo 1");
            ihd.addGroup(groupPrincipal);
            ((DevTeleInfo) ihd).setMeterMin(0);
            ((DevTeleInfo) ihd).setMeterMax(8);
            ((DevTeleInfo) ihd).updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITYACC, "Wh");
            mIHm.addDevice(ihd);
        }

        // Teleinfo2
        Node nodeT2ADCO = xmlConfigT2.getElementsByTagName("T2_ADCO").item(0);
        if (nodeT2ADCO != null && !nodeT2ADCO.getTextContent().startsWith("--")) {
            DevTeleInfo ihd = new DevTeleInfo(this, mPrefix + "D_" + nodeT2ADCO.getTextContent());
            ihd.setRawId(nodeT2ADCO.getTextContent());
            ihd.setSystemName("TeleInfo 2");
            ihd.addGroup(groupPrincipal);
            ihd.setMeterMin(0);
            ihd.setMeterMax(8);
            ihd.updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITYACC, "Wh");
            mIHm.addDevice(ihd);
        }

        // A type of "0" means the input is unused; any other value creates the counter and
        // adaptCounter sets its units.
        if (!this.ecodevCounterType1.equalsIgnoreCase("0")) {
            IHDevice ihd = new DevCounter(this, mPrefix + "D_Counter1");
            ihd.setRawId("Counter1");
            ihd.addGroup(groupPrincipal);
            adaptCounter((DevCounter) ihd, this.ecodevCounterType1);
            mIHm.addDevice(ihd);
        }
        if (!this.ecodevCounterType2.equalsIgnoreCase("0")) {
            IHDevice ihd = new DevCounter(this, mPrefix + "D_Counter2");
            ihd.setRawId("Counter2");
            ihd.addGroup(groupPrincipal);
            adaptCounter((DevCounter) ihd, this.ecodevCounterType2);
            mIHm.addDevice(ihd);
        }

        try {
            NodeList nodeTmp = xmlConfigCounter.getElementsByTagName("version");
            if (nodeTmp != null && nodeTmp.getLength() > 0) {
                // Example: version text "2.1.3b" becomes "213b" and then 213. On failure the error
                // is logged and the earlier value is kept.
                int version = Integer.parseInt(nodeTmp.item(0).getTextContent()
                        .replace(".", "")
                        .replaceAll("[a-z]", ""));
                this.version = version;
            }
        } catch (Exception ex) {
            IHUtils.logErrorMessage(TAG, "Unable to get firmware version: " + ex.getMessage());
        }
        // The count covers every device the main activity now holds for this connector.
        setLastNbDevices(this.mIHm.getDevicesFromConnector(this).size());
        this.mShouldReload = false;
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int field, Date from, Date to) {
        return null;
    }

    /**
     * Get Group list from Connector.
     *
     * @param clearCache not used by this connector
     */
    @Override
    public void getGroups(boolean clearCache) {
        IHUtils.logInfo(TAG, "Getting groups...");
        this.mShouldReload = false;
        // The unique id is fixed rather than built from mPrefix, and it must match the id that
        // getDevices looks up.
        IHGroup groupPrincipal = new IHGroup(mIHm, "WZC_G_XWizConso", this);
        groupPrincipal.setName(this.ecodevGroupName);
        mIHm.addGroup(groupPrincipal);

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
     * Overridden method to add EcoDev specific stuff to prefs.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();
        SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        // A string is stored only when its parsed root is also present, so text that failed to
        // parse never overwrites a stored copy.
        if (this.xmlConfigT1 != null && this.strXmlConfigT1 != null) {
            editor.putString("wizzconso_configT1", strXmlConfigT1);
        }
        if (this.xmlConfigT2 != null && this.strXmlConfigT2 != null) {
            editor.putString("wizzconso_configT2", this.strXmlConfigT2);
        }
        if (this.xmlConfigCounter != null && this.strXmlConfigCounter != null) {
            editor.putString("wizzconso_configCounter", strXmlConfigCounter);
        }
        editor.commit();
    }

    @Override
    public void startRefresh() {
        if (!mRefreshing) {
            // new Handler() binds to the calling thread's Looper, so the first call has to come
            // from a thread that has one.
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            // The first cycle runs after 500 ms and later delays come from refreshRate; the
            // mRefreshing guard keeps a second start from posting twice.
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            // Only pending posts are removed; a task already running finishes and, seeing
            // mRefreshing false, does not repost.
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }
}
