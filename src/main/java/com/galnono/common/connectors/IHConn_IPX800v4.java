/*
 * Reads a relay and input box over its HTTP JSON API, turns the answer's keys into devices and
 * keeps their states current. getGroups creates the connector's group, and getDevices needs that
 * group before it adds any device. getDevices loads the merged key/value map through getIPXConfig,
 * matches each key against two patterns and creates one device per accepted key, with the id
 * mPrefix + "D_" + key. startRefresh schedules a runnable that repeatedly calls
 * refreshDevicesStatus in the background, which fetches fresh states and pushes them into the
 * devices found by those same ids. The shared map is replaced under jsonConfigLock, and savePrefs
 * and clearCache store or drop its JSON text in the preferences.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IPX800v4ConfWizardActivity;
import com.galnono.common.conf.IPX800v4PrefsFragment;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * GCE IPX800 V4 connector. States are read from the box's JSON API
 * (api/xdevices.json?key=...&Get=R|D|A|C|XTHL), relays are switched with SetR / ClearR.
 * The box is identified by the MAC address of its status page (user/status.xml).
 */
public class IHConn_IPX800v4 extends IHConnector implements IPulseHandler, ISwitchHandler {
    private static final String TAG = "IH_Conn_IPX800v4";

    public final static String CONN_NAME = "IPX800 V4";
    public final static String CONN_SHORTNAME = "X4";
    /**
     * testConnection rejects a box whose status page reports a lower version than this one,
     * compared part by part by isVersionAtLeast.
     */
    public final static String minimumFirmwareVersion = "4.00.25";

    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_ipx800v4_description;
    public final static Class<?> CONN_WIZARD = IPX800v4ConfWizardActivity.class;
    public final static int CONN_ICON = ResourceIds.DrawableRes.system_gce;
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_ipx800v4;

    // Relays and digital inputs of the box itself, and what each extension adds
    private final static int BASE_RELAYS = 8;
    /**
     * Worked limit: with one X8R extension, relays R1 to R16 get devices, while R17 and above are
     * skipped by getDevices.
     */
    private final static int X8R_RELAYS = 8;
    private final static int BASE_INPUTS = 8;
    private final static int X24D_INPUTS = 24;
    // Time a pulsed relay stays on
    private final static long PULSE_MS = 1000;

    /**
     * Matches plain keys such as "R5", "D12", "A1" or "C3"; group 1 is the letter and group 2 the
     * number.
     */
    private final static Pattern KEY_PATTERN = Pattern.compile("^(R|D|A|C)(\\d+)$");
    /**
     * Matches sensor keys such as "THL2-TEMP"; group 1 is the sensor index and group 2 the
     * measure.
     */
    private final static Pattern THL_PATTERN = Pattern.compile("^THL(\\d+)-(TEMP|HUM|LUM)$");

    private String ipxIp;
    private String ipxHost;
    private String ipxLogin;
    private String ipxPass;
    private String ipxApiKey;
    private String ipxMac;
    private int ipxExtX8R;
    private int ipxExtX24D;
    private int ipxExtXTHL;
    /**
     * Merged values of the last answers, keyed by their API names; getIPXConfig sets it to null
     * first, then replaces it while holding jsonConfigLock.
     */
    private Map<String, Object> jsonConfig = null;
    /**
     * JSON text of jsonConfig, which savePrefs writes to the preferences; it stays null if
     * serialization fails.
     */
    private String strJsonConfig = null;
    private Object jsonConfigLock;

    private Handler mRefreshHandler = null;

    /**
     * Used as the postDelayed delay between refreshes; a value below 500 stops the chain after the
     * current run.
     */
    private int refreshRate;

    private Runnable mRefreshRunnable = new Runnable() {
        // Non-null while a refresh task is in flight, so a second post of this runnable returns
        // early instead of overlapping it.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            } else if (!focusCountAllowsRefresh())  {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                // Clears mRefreshing and any pending post, so the chain stays stopped until
                // startRefresh is called again.
                stopRefresh();
                return;
            }

            // refresh runnable
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... nothing) {
                    try {
                        // Throws ConnectorException when the relay states can't be read; the
                        // failure is swallowed here, so onPostExecute still runs and schedules the
                        // next attempt.
                        refreshDevicesStatus();
                    } catch (Exception e1) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Refresh callback
                    mIHm.notifyEndAction();

                    // Schedule next refresh
                    if (mRefreshing && refreshRate >= 500) {
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }
                    // Cleared only after scheduling, so the next post can launch a new task.
                    refreshThread = null;
                }

                @Override
                protected void onPreExecute() {
                    // start of refresh
                    mIHm.notifyStartAction();
                }
            };

            refreshThread.launch();
        }
    };

    public IHConn_IPX800v4(IHMain ihm) {
        this(ihm, null);
    }

    public IHConn_IPX800v4(IHMain ihm, String uuid) {
        super(ihm, uuid);
        prefFragmentClass = IPX800v4PrefsFragment.class;

        // Each connector instance has its own preferences file, named by mUniqueId.
        SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        ipxIp = sp.getString("ipx800v4_ip", "");
        ipxHost = sp.getString("ipx800v4_host", "");
        ipxLogin = sp.getString("ipx800v4_login", "");
        ipxPass = sp.getString("ipx800v4_password", "");
        ipxApiKey = sp.getString("ipx800v4_apikey", "");
        ipxMac = sp.getString("ipx800v4_mac", "");
        // A non-numeric extension count becomes 0, which limits relays and inputs to those of the
        // box itself.
        ipxExtX8R = parseCount(sp.getString("ipx800v4_extensions_x8r", "0"));
        ipxExtX24D = parseCount(sp.getString("ipx800v4_extensions_x24d", "0"));
        ipxExtXTHL = parseCount(sp.getString("ipx800v4_extensions_xthl", "0"));

        setCommonParameters(sp);

        jsonConfigLock = new Object();

        // The MAC is part of every group and device id, e.g. "X4_<mac>_D_R5", so two boxes never
        // share ids.
        mPrefix = "X4_" + ipxMac + "_";
        refreshRate = readRefreshPref(sp, "ipx800v4_refresh", "5 seconds");
    }

    /**
     * Trims before parsing: " 2 " gives 2, while "abc" or a null value gives 0, because any
     * exception is caught.
     */
    private static int parseCount(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the local IP, unless the connection is remote and a host is set; when remote with an
     * empty host, it still falls back to the IP.
     */
    private String constructURL(String action) {
        String targetUID = ipxIp;

        if (isRemoteImpl()) {
            if (ipxHost != null && !ipxHost.equals("")) {
                targetUID = ipxHost;
            }
        }

        return "http://" + targetUID + "/" + action;
    }

    /**
     * URL of a JSON API command.
     * @param command command and its argument (Get=R, SetR=01...)
     */
    private String constructApiURL(String command) {
        String action = "api/xdevices.json?";
        if (ipxApiKey != null && !ipxApiKey.equals("")) {
            try {
                action += "key=" + URLEncoder.encode(ipxApiKey, "UTF-8") + "&";
            } catch (Exception e) {
                IHUtils.logErrorMessage(TAG, "Could not encode the API key");
            }
        }
        return constructURL(action + command);
    }

    /**
     * Query config and states from IPX800.
     *
     * @param force
     *            true if we force refresh from IPX.
     * @return true if IPX config was refreshed.
     * @throws ConnectorException if no config could be obtained
     */
    private boolean getIPXConfig(boolean force) throws ConnectorException {
        // True only when the map was fetched from the box, not when it was read from the
        // preferences.
        boolean res = false;
        ObjectMapper mapper = new ObjectMapper();

        synchronized (jsonConfigLock) {
            // Cleared first, so a missing or unreadable cached copy falls through to the network
            // fetch below.
            jsonConfig = null;

            // Try using SharedPreferences if it is not forced.
            if (!force) {
                SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
                // Text written by savePrefs and removed by clearCache.
                strJsonConfig = sp.getString("ipx800v4_ipxconfig", "");

                if (!strJsonConfig.equals("")) {
                    IHUtils.logInfo(TAG, "Getting Config from prefs...");
                    try {
                        jsonConfig = readApiAnswer(mapper, strJsonConfig);
                    } catch (Exception e) {
                        IHUtils.logError(TAG, "Error getting config from preference", e);
                    }
                }
            }

            // Otherwise, fetch it from the IPX800: relays, digital inputs, analog inputs, counters
            if (jsonConfig == null) {
                Map<String, Object> config = new LinkedHashMap<String, Object>();
                // XTHL is only requested when at least one sensor extension is configured.
                String[] gets = (ipxExtXTHL > 0) ? new String[] { "R", "D", "A", "C", "XTHL" } : new String[] { "R", "D", "A", "C" };
                try {
                    for (String get : gets) {
                        // A non-200 answer or an HTTP error yields null, which readApiAnswer turns
                        // into null values.
                        String response = sendRequestToIPX800(new HttpGet(constructApiURL("Get=" + get)));
                        Map<String, Object> values = readApiAnswer(mapper, response);
                        if (values != null) {
                            // Later answers overwrite equal keys; LinkedHashMap keeps the keys in
                            // request order R, D, A, C, XTHL.
                            config.putAll(values);
                        } else if (get.equals("R")) {
                            // No relay states: the box can't be read
                            config = null;
                            break;
                        } else {
                            IHUtils.logWarn(TAG, "No answer to Get=" + get);
                        }
                    }
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting config from IPX800", e);
                    config = null;
                }

                if (config == null) {
                    // jsonConfig is still null at this point, so callers that check it see the
                    // failure too.
                    throw new ConnectorException(this, "Error getting config from IPX800");
                }

                jsonConfig = config;
                try {
                    strJsonConfig = mapper.writeValueAsString(config);
                } catch (Exception e) {
                    strJsonConfig = null;
                }
                res = true;
            }
        }

        return res;
    }

    /**
     * Read a JSON API answer.
     * @return its values (without "product" and "status"), or null if the box refused the command
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readApiAnswer(ObjectMapper mapper, String json) {
        if (json == null) {
            return null;
        }
        try {
            // An answer {"product":"...","status":"Success","R1":1} becomes {"R1":1}; an answer
            // without a status counts as success.
            Map<String, Object> values = mapper.readValue(json, LinkedHashMap.class);
            Object status = values.remove("status");
            values.remove("product");
            if (status != null && !"Success".equalsIgnoreCase(String.valueOf(status))) {
                IHUtils.logErrorMessage(TAG, "IPX800 answered status " + status);
                return null;
            }
            return values;
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Parsing error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses the XML text and returns its root element, or null on any parse error.
     */
    private static Element getRootElement(String sxml) {
        Element config;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inpSrc = new InputSource(new StringReader(sxml));
            Document document = builder.parse(inpSrc);
            config = document.getDocumentElement();
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Parsing error: " + e.getMessage());
            return null;
        }
        return config;
    }

    /**
     * "21.5" gives 21.5, while null or "n/a" gives null, and callers then leave the device value
     * unchanged.
     */
    private static Double toDouble(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void refreshDevicesStatus() throws ConnectorException {
        synchronized (jsonConfigLock) {
            // First get states from IPX800
            getIPXConfig(true);

            for (Map.Entry<String, Object> item : jsonConfig.entrySet()) {
                String name = item.getKey();
                Object value = item.getValue();
                // Keys without a device, such as relays beyond the configured extensions, are
                // skipped.
                IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + name);
                if (dev == null) {
                    continue;
                }

                // The value's text decides: 1 or "1" switches on, and any other value, such as 0,
                // switches off.
                if (dev instanceof DevSwitch) {
                    ((DevSwitch) dev).setStatus("1".equals(String.valueOf(value)));
                } else if (dev instanceof DevTemperature) {
                    Double val = toDouble(value);
                    if (val != null) {
                        ((DevTemperature) dev).setValue(val);
                    }
                } else if (dev instanceof DevHygrometry) {
                    Double val = toDouble(value);
                    if (val != null) {
                        ((DevHygrometry) dev).setValue(val);
                    }
                } else if (dev instanceof DevLuminosity) {
                    Double val = toDouble(value);
                    if (val != null) {
                        ((DevLuminosity) dev).setValue(val);
                    }
                } else if (dev instanceof DevGenericSensor) {
                    ((DevGenericSensor) dev).setValue(String.valueOf(value));
                }
            }
        }
    }

    /**
     * Send commands to the box in the background, waiting PULSE_MS between two of them.
     */
    private boolean sendCommandsToBox(String... actions) {
        // The commands run on a background task, and the method returns true as soon as that task
        // is launched; command failures only reach the log.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                Boolean res = true;

                for (int i = 0; i < params.length; i++) {
                    String uri = constructApiURL((String) params[i]);
                    // The API key is masked in the log: "key=abc&SetR=05" is logged as
                    // "key=****&SetR=05".
                    IHUtils.logInfo(TAG, "Action " + uri.replaceAll("key=[^&]*", "key=****"));

                    try {
                        // Waits before every command but the first, so a pulse is SetR, a
                        // one-second pause, then ClearR.
                        if (i > 0) {
                            Thread.sleep(PULSE_MS);
                        }
                        HttpGet httpMethod = new HttpGet(uri);
                        if (readApiAnswer(new ObjectMapper(), sendRequestToIPX800(httpMethod)) == null) {
                            res = false;
                        }
                    } catch (Exception e1) {
                        res = false;
                        IHUtils.logError(TAG, "Error while sendCommandsToBox", e1);
                    }
                }

                return res;
            }
        }.launch((Object[]) actions);
        return true;
    }

    private static String sendRequestToIPX800(String theLogin, String thePass, HttpRequestBase httpMethod) {
        IHHttpClient client = new IHHttpClient(10000, false);
        String response = null;

        // If both login and password are set, use Basic Auth credentials.
        if (theLogin != null && thePass != null) {
            if (!theLogin.equals("") && !thePass.equals("")) {
                client.setCredentials(theLogin, thePass);
                client.setPreemtiveBasicAuth(true);
            }
        }

        try {
            HttpResponse httpResponse = client.execute(httpMethod);
            int http_code = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, like any exception, leaves response null, which every
            // caller treats as failure.
            if (http_code == HttpStatus.SC_OK) {
                response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch (Exception e1) {
            IHUtils.logErrorMessage(TAG, "Error executing request");
        } finally {
            try {
                // The client is closed on every path, including after an exception.
                client.close();
            } catch (Exception e) {
                IHUtils.logError(TAG, "issue while closing resources", e);
            }
        }

        return response;
    }

    private String sendRequestToIPX800(HttpRequestBase httpMethod) {
        return sendRequestToIPX800(ipxLogin, ipxPass, httpMethod);
    }

    /**
     * Compare dotted firmware versions ("4.00.25").
     * @return true if version is at least minimum
     */
    private static boolean isVersionAtLeast(String version, String minimum) {
        // Non-digit characters are dropped, e.g. "V4.00.26" becomes parts [4, 0, 26]; against [4,
        // 0, 25] the first difference, 26 > 25, gives true. Missing parts count as 0, so "4.00" vs
        // "4.00.25" is false; equal versions give true, and extra parts beyond the minimum are
        // ignored.
        String[] v = version.replaceAll("[^0-9.]", "").split("\\.");
        String[] m = minimum.split("\\.");
        for (int i = 0; i < m.length; i++) {
            int vi = 0;
            try {
                vi = (i < v.length) ? Integer.parseInt(v[i]) : 0;
            } catch (NumberFormatException e) {
                vi = 0;
            }
            int mi = Integer.parseInt(m[i]);
            if (vi != mi) {
                return vi > mi;
            }
        }
        return true;
    }

    /**
     * Read the status page of a box.
     * @return the box's MAC address, or null if the box can't be read or its firmware is too old
     */
    public static String testConnection(String ip, String login, String pass) {
        String res = null;

        try {
            // Always uses the given address directly, with the login and password passed in rather
            // than the connector's own.
            HttpGet httpMethod = new HttpGet("http://" + ip + "/user/status.xml");
            res = sendRequestToIPX800(login, pass, httpMethod);
        } catch (Exception e1) {
            IHUtils.logError(TAG, "Error testing connection", e1);
            return null;
        }
        if (res == null) {
            return null;
        }

        Element status = getRootElement(res);
        if (status == null) {
            return null;
        }

        NodeList version = status.getElementsByTagName("version");
        // A status page without a version element skips the firmware check.
        if (version != null && version.getLength() > 0
                && !isVersionAtLeast(version.item(0).getTextContent().trim(), minimumFirmwareVersion)) {
            IHUtils.logWarn(TAG, "Firmware too old : " + version.item(0).getTextContent());
            return null;
        }

        NodeList mac = status.getElementsByTagName("config_mac");
        if (mac == null || mac.getLength() == 0) {
            return null;
        }
        // Upper-casing keeps the MAC in mPrefix the same whatever case the box reports.
        String macAddress = mac.item(0).getTextContent().trim().toUpperCase(Locale.US);
        return macAddress.equals("") ? null : macAddress;
    }

    @Override
    public void clearCache() {
        // After this, the next getDevices finds no cached text and fetches from the box.
        synchronized (jsonConfigLock) {
            jsonConfig = null;
            strJsonConfig = null;
        }

        SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ipx800v4_ipxconfig");
        editor.commit();
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public void getDevices(boolean force) throws ConnectorException {
        // Only loads when nothing is in memory or a reload is forced; a non-forced load may use
        // the preferences copy.
        if (jsonConfig == null || force) {
            getIPXConfig(force);
        }

        if (jsonConfig == null) {
            throw new ConnectorException(this, "IPX800 V4 : Could not get devices infos.");
        }

        IHGroup grp = mIHm.findGroupFromUniqueID(mPrefix + "G_IPX800");

        // Without the group created by getGroups, no device is added, and neither the device count
        // nor mShouldReload is updated.
        if (grp == null) {
            return;
        }

        synchronized (jsonConfigLock) {
            if (jsonConfig == null) {
                throw new ConnectorException(this, "IPX800 V4 : Could not get devices infos.");
            }
            for (String name : jsonConfig.keySet()) {
                IHDevice dev = null;

                Matcher m = KEY_PATTERN.matcher(name);
                Matcher thl = THL_PATTERN.matcher(name);
                if (m.matches()) {
                    String type = m.group(1);
                    int num = Integer.parseInt(m.group(2));

                    if (type.equals("R")) {
                        // With ipxExtX8R = 0, only R1 to R8 become devices; these relays can be
                        // switched and pulsed.
                        if (num <= BASE_RELAYS + (X8R_RELAYS * ipxExtX8R)) {
                            dev = new DevSwitch(this, mPrefix + "D_" + name);
                            ((DevSwitch) dev).setPulseable(true);
                        }
                    } else if (type.equals("D")) {
                        // Digital inputs can't be set through the API
                        if (num <= BASE_INPUTS + (X24D_INPUTS * ipxExtX24D)) {
                            // One X24D extension allows D1 to D32 (8 + 24).
                            dev = new DevSwitch(this, mPrefix + "D_" + name);
                            ((DevSwitch) dev).setActionnable(false);
                        }
                    } else {
                        // Analog inputs (raw value) and counters
                        dev = new DevGenericSensor(this, mPrefix + "D_" + name);
                    }
                } else if (thl.matches()) {
                    // Two sensor extensions accept THL1 and THL2 keys, and any higher index is
                    // skipped.
                    if (Integer.parseInt(thl.group(1)) <= ipxExtXTHL) {
                        String kind = thl.group(2);
                        if (kind.equals("TEMP")) {
                            dev = new DevTemperature(this, mPrefix + "D_" + name);
                        } else if (kind.equals("HUM")) {
                            dev = new DevHygrometry(this, mPrefix + "D_" + name);
                            ((DevHygrometry) dev).updateUnitFromBox(Unit.DATA_TYPE_HYGROMETRY, "% RH");
                        } else {
                            dev = new DevLuminosity(this, mPrefix + "D_" + name);
                            ((DevLuminosity) dev).updateUnitFromBox(Unit.DATA_TYPE_LUMINOSITY, "%");
                        }
                    }
                }

                if (dev != null) {
                    // The raw id keeps the API key, which relayArgument later turns into the relay
                    // argument.
                    dev.setRawId(name);
                    dev.setSystemName(name);
                    dev.addGroup(grp);
                    dev.setAntiFlipFlop(true);
                    mIHm.addDevice(dev);
                }
            }
        }

        // Counts every device this connector has registered in the main object, not only those
        // added in this call.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;
    }

    @Override
    public void getGroups(boolean force) {
        IHUtils.logInfo(TAG, "Getting groups...");
        mShouldReload = false;

        // Same id that getDevices looks up before it adds devices.
        IHGroup grp = new IHGroup(mIHm, mPrefix + "G_IPX800", this);
        String name = getInstanceName();
        // Falls back to the connector name when the instance has no name of its own.
        grp.setName((name == null || name.equals("")) ? CONN_NAME : name);
        mIHm.addGroup(grp);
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
     * @return the relay number of a relay device ("R5" → "05"), or null for other devices
     */
    private static String relayArgument(IHDevice device) {
        // "R5" gives "05" and "R12" gives "12", while "D3", a null id or "Rx" gives null.
        String remoteId = device.getRawId();
        if (remoteId == null || !remoteId.startsWith("R")) {
            return null;
        }
        try {
            return String.format(Locale.US, "%02d", Integer.parseInt(remoteId.substring(1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean pulse(IHDevice device) {
        // Only switch devices with a relay raw id pulse; input switches have ids starting with "D"
        // and return false.
        String relay = (device instanceof DevSwitch) ? relayArgument(device) : null;
        if (relay == null) {
            return false;
        }
        return sendCommandsToBox("SetR=" + relay, "ClearR=" + relay);
    }

    @Override
    public void savePrefs() {
        super.savePrefs();

        // Only a config that was loaded and serialized is cached for the next non-forced
        // getIPXConfig.
        if (jsonConfig != null && strJsonConfig != null) {
            SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ipx800v4_ipxconfig", strJsonConfig);
            editor.commit();
        }
    }

    @Override
    public boolean setSwitchStatus(DevSwitch sw, boolean st) {
        String relay = relayArgument(sw);
        if (relay == null) {
            return false;
        }
        // For relay 5, on sends "SetR=05" and off sends "ClearR=05".
        return sendCommandsToBox((st ? "SetR=" : "ClearR=") + relay);
    }

    @Override
    public void startRefresh() {
        // The guard keeps a second startRefresh from posting the runnable twice.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                // Created on the calling thread's looper, so the refresh runnable and its
                // rescheduling run on that thread.
                mRefreshHandler = new Handler();
            }

            // Refresh launcher schedule.
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            // Removes only pending posts; a task already running finishes, but it doesn't
            // reschedule because mRefreshing is then false.
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }

        mRefreshing = false;
    }

}
