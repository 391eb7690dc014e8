/*
 * Connects the app to one networked relay/input box over HTTP and maps the box's XML status
 * document onto app devices. The config fetch retrieves the document, either cached in
 * SharedPreferences or read live from status.xml, and keeps it parsed in xmlConfig. getDevices
 * turns its child elements into switches, doors and sensors. A Handler-driven refresh loop then
 * re-reads the document on a background task and pushes each element's text into the device with
 * the matching unique ID. Commands go out as fire-and-forget GET requests built from the device's
 * raw element name, such as led3 or btn2.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IPX800ConfWizardActivity;
import com.galnono.common.conf.IPX800PrefsFragment;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IHConn_IPX800 extends IHConnector implements IPulseHandler, ISwitchHandler {
    private static final String TAG = "IH_Conn_IPX800";

    public final static String CONN_NAME = "IPX800 V3";
    public final static String CONN_SHORTNAME = "X8";
    public final static String minimumFirmwareVersion = "3.05.00";

    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_ipx800_description;
    public final static Class<?> CONN_WIZARD = IPX800ConfWizardActivity.class;
    public final static int CONN_ICON = ResourceIds.DrawableRes.system_gce;
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_ipx800;

    private String ipxIp;
    private String ipxHost;
    private String ipxLogin;
    private String ipxPass;
    private String ipxGroupName;
    private boolean ipxInputSwitch;
    private boolean ipxInputSecurity;
    private int ipxExt;
    /**
     * Firmware number taken from the version element with letters, dots and underscores removed,
     * for example 3.05.34 becomes 30534; it stays -1 until getDevices parses it, so the
     * firmware-gated branches fall back to their older behaviour.
     */
    private int version =- 1;
    /**
     * Root element of the last status document, read and replaced under xmlConfigLock; null means
     * no usable config, which callers check before reading devices.
     */
    private Element xmlConfig = null;
    /**
     * Raw XML text behind xmlConfig, kept so savePrefs can persist it under ipx800_ipxconfig.
     */
    private String strXmlConfig = null;
    /**
     * Guards xmlConfig while it is replaced by a fetch and walked by getDevices or the refresh
     * loop.
     */
    private Object xmlConfigLock;

    private Handler mRefreshHandler = null;

    /**
     * Delay in milliseconds between the end of one refresh and the start of the next; values below
     * 500 stop rescheduling after a single refresh.
     */
    private int refreshRate;

    /**
     * One refresh tick posted on mRefreshHandler: it starts a background refresh and, when that
     * finishes, posts itself again, so ticks never overlap and the period is refreshRate plus the
     * fetch time.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        // Non-null while a refresh task is in flight; a tick that finds it set returns at once
        // instead of starting a second concurrent fetch.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        public void run() {
            // A tick is dropped while a task runs, and when focusCountAllowsRefresh refuses, the
            // whole loop is stopped rather than retried.
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            } else if (!focusCountAllowsRefresh())  {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            // refresh runnable
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... nothing) {
                    try {
                        // Any failure, including ConnectorException when the box cannot be
                        // reached, only yields false; onPostExecute does not read the result, so
                        // the loop continues regardless.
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
                        // Rescheduling happens only after completion and only while mRefreshing is
                        // still true, so a stopRefresh during a fetch lets that fetch finish but
                        // ends the loop.
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }
                    // Cleared last so the next posted tick is allowed to start a new task.
                    refreshThread = null;
                }

                @Override
                protected void onPreExecute() {
                    // start of refresh
                    mIHm.notifyStartAction();
                }
            };

            // onPreExecute and onPostExecute bracket each refresh with notifyStartAction and
            // notifyEndAction on the main object.
            refreshThread.launch();
        }
    };

    /**
     * Creates the connector with a null uuid, leaving the ID choice to the superclass constructor.
     */
    public IHConn_IPX800(IHMain ihm) {
        this(ihm, null);
    }

    public IHConn_IPX800(IHMain ihm, String uuid) {
        super(ihm, uuid);
        prefFragmentClass = IPX800PrefsFragment.class;

        // Each connector instance reads its own SharedPreferences file named by mUniqueId, so
        // several boxes keep separate settings.
        SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        ipxIp = sp.getString("ipx800_ip", "");
        ipxHost = sp.getString("ipx800_host", "");
        ipxLogin = sp.getString("ipx800_login", "");
        ipxPass = sp.getString("ipx800_password", "");
        ipxGroupName = sp.getString("ipx800_groupname", CONN_NAME);
        ipxInputSwitch = sp.getBoolean("ipx800_inputswitch", true);
        ipxInputSecurity = sp.getBoolean("ipx800_inputsecurity", false);
        // Extension count is stored as a string preference and parsed here; each extension adds
        // eight outputs and eight inputs to the range getDevices accepts.
        ipxExt = Integer.parseInt(sp.getString("ipx800_extensions", "0"));

        setCommonParameters(sp);

        xmlConfigLock = new Object();

        // Device and group IDs embed the configured IP, so devices created under one IP are not
        // found again after the IP preference changes.
        mPrefix = "X8_" + ipxIp + "_";
        // Parses the refresh preference, defaulting to the 5 seconds entry, into the millisecond
        // delay used by the refresh loop.
        refreshRate = readRefreshPref(sp, "ipx800_refresh", "5 seconds");
    }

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
     * Query config from IPX800.
     * 
     * @param force
     *            true if we force refresh from IPX.
     * @return true if IPX config was refreshed.
     * @throws ConnectorException if no config could be obtained
     */
    private boolean getIPXConfig(boolean force) throws ConnectorException {
        HttpGet httpMethod;
        String response = "";
        boolean res = false;

        // The whole fetch runs under the lock, so readers never walk a half-replaced document;
        // xmlConfig is reset first, so a failed fetch leaves it null.
        synchronized (xmlConfigLock) {
            xmlConfig = null;

            // Try using SharedPreferences if it is not forced.
            if (!force) {
                SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
                strXmlConfig = sp.getString("ipx800_ipxconfig", "");

                // An empty cached string skips parsing; a cached string that fails to parse also
                // leaves xmlConfig null and falls through to the live fetch below.
                if (!strXmlConfig.equals("")) {
                    IHUtils.logInfo(TAG, "Getting Config from prefs...");
                    try {
                        xmlConfig = getRootElement(strXmlConfig);
                    } catch (Exception e) {
                        IHUtils.logError(TAG, "Error getting config from preference", e);
                    }
                }
            }

            // Otherwise, fetch it from the IPX800.
            if (xmlConfig == null) {
                // sendRequestToIPX800 returns null on a non-200 status, and getRootElement returns
                // null on bad XML; both end in xmlConfig staying null.
                try {
                    httpMethod = new HttpGet(constructURL("status.xml"));
                    response = sendRequestToIPX800(httpMethod);
                    xmlConfig = getRootElement(response);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting config from IPX800", e);
                }

                // Only a failed live fetch throws; a successful cache read returns false without
                // touching the network.
                if (xmlConfig == null) {
                    throw new ConnectorException(this, "Error getting config from IPX800");
                }

                // Keeps the fetched text so savePrefs can cache it; res becomes true only on this
                // live path.
                strXmlConfig = response;
                res = true;
            }
        }

        return res;
    }

    /**
     * Parses an XML string into its document root, logging and returning null on any parse
     * failure, including null input, instead of throwing.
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
     * Updates every known device from a freshly fetched status document; it runs on the refresh
     * background task and throws if the box cannot be reached.
     */
    private void refreshDevicesStatus() throws ConnectorException {
        Node item;
        String name, value;
        Date lastUpdateDate = null;

        // First get config from IPX800
        getIPXConfig(true);
        // Always forces a live fetch, because the cached copy from preferences would only repeat
        // old states.
        try {
            // The box's own clock, day and time0 joined with a space, becomes the last-changed
            // time of every updated device; if either element is missing or unparsable,
            // lastChanged is left untouched.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy HH:mm:ss", Locale.getDefault());
            Node iNd = xmlConfig.getElementsByTagName("day").item(0);
            Node hNd = xmlConfig.getElementsByTagName("time0").item(0);
            if (iNd != null && hNd != null) {
                lastUpdateDate = dateFormat.parse(iNd.getTextContent().trim() + " " + hNd.getTextContent().trim());
            }
        } catch (Exception e1) {
            IHUtils.logErrorMessage(TAG, "Unable to parse last update date: " + e1.getMessage());
        }

        synchronized (xmlConfigLock) {
            // Each child element name, such as led0 or analog2, is joined to the prefix to form
            // the unique ID getDevices used, so only elements that produced a device are updated.
            for (int i = 0; i < xmlConfig.getChildNodes().getLength(); i++) {
                item = xmlConfig.getChildNodes().item(i);
                name = item.getNodeName();
                value = item.getTextContent();
                IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + name);
                if (dev != null) {
                    // Switches are on for 1 or dn; security sensors are tripped for anything else,
                    // so an input reading up or 0 counts as tripped.
                    if (dev instanceof DevSwitch) {
                        ((DevSwitch) dev).setStatus(value.equals("1") || value.equals("dn"));
                    } else if (dev instanceof ASecuritySensor) {
                        ((ASecuritySensor) dev).setTripped(!(value.equals("1") || value.equals("dn")));
                    } else if (dev instanceof ADevSensor) {
                        // For analog sensors getDevices stored the anselect mode number; counters
                        // carry none and take the branch that copies the raw text below.
                        Integer customData = (Integer) ((ADevSensor) dev).getCustomData();
                        if (customData != null) {
                            // Analog readings are integer ADC counts; each case converts them with
                            // the factors below.
                            int ival = Integer.parseInt(value);
                            DecimalFormat df = new DecimalFormat();
                            int boxDigCount = 2;
                            switch (customData) {
                            // Scales counts to volts and formats with at most two decimals, for
                            // example 1000 becomes 1000 × 0.00323 = 3.23.
                            case 1: // voltage
                                df.setMaximumFractionDigits(boxDigCount);
                                ((DevGenericSensor) dev).setValue(df.format(ival * 0.00323));
                                break;
                            case 2: // temperature
                                // Example: 250 counts gives 250 × 0.323 − 50 = 30.75 degrees.
                                double res1 = (ival * 0.323) - 50;
                                ((DevTemperature) dev).setValue(res1);
                                break;
                            case 3: // light
                                double res2 = (ival * 0.09775);
                                ((DevLuminosity) dev).setValue(res2);
                                break;
                            case 5: //humidity
                                // Counts to volts, ratio of 3.3 V, then offset and slope; for
                                // example 500 gives 1.615 V, 0.4894, 0.3379, about 53.1 percent
                                // RH.
                                double re3 = (((ival * 0.00323) / 3.3) - 0.1515) / 0.00636;
                                ((DevHygrometry) dev).setValue(re3);
                                break;
                            case 6: //temperature
                                // From firmware 30534 the reading converts to degrees, for example
                                // 300 gives (0.969 − 0.25) / 0.028 ≈ 25.7; older firmware shows
                                // raw counts, matching the generic sensor getDevices created in
                                // that case.
                                if (version >= 30534) {
                                    double res5 = ((ival * 0.00323) - 0.25) / 0.028;
                                    ((DevTemperature) dev).setValue(res5);
                                } else {
                                    ((DevGenericSensor) dev).setValue(String.valueOf(ival));
                                }
                                break;
                            case 4: // temperature
                                // Example: 800 counts gives (2.584 − 1.63) / 0.0326 ≈ 29.3
                                // degrees.
                                double res4 = ((ival * 0.00323) - 1.63) / 0.0326;
                                ((DevTemperature) dev).setValue(res4);
                                break;
                            case 7: // intensity
                                // Modes 7, 8 and 9 differ only in the scale factor applied to the
                                // counts: 0.00323, 0.00646 and 0.01615.
                                double res7 = (ival * 0.00323);
                                ((DevIntensity) dev).setCurIntensity(res7);
                                break;
                            case 8: // intensity
                                double res8 = (ival * 0.00646);
                                ((DevIntensity) dev).setCurIntensity(res8);
                                break;
                            case 9: // intensity
                                double res9 = (ival * 0.01615);
                                ((DevIntensity) dev).setCurIntensity(res9);
                                break;
                            case 10: // pH
                                // Counts are hundredths of pH, for example 700 becomes 7 after
                                // two-decimal formatting.
                                double res10 = (ival / 100.0);
                                df.setMaximumFractionDigits(boxDigCount);
                                ((DevGenericSensor) dev).setValue(df.format(res10));
                                break;
                            case 11: // mV, offset by 2500
                                // Example: 3000 counts shows as 500 mV.
                                ival = ival - 2500;
                                ((DevGenericSensor) dev).setValue(String.valueOf(ival));
                                break;
                            // Covers mode 0, mode -1 and any unknown mode, all shown as raw
                            // counts; these devices were created as generic sensors.
                            default:
                                ((DevGenericSensor) dev).setValue(String.valueOf(ival));
                                break;
                            }
                        } else {
                            // Sensors without a mode show the raw text, with up mapped to OFF and
                            // dn to ON.
                            if (value.equalsIgnoreCase("up")) {
                                value = "OFF";
                            } else if (value.equalsIgnoreCase("dn")) {
                                value = "ON";
                            }
                            ((DevGenericSensor) dev).setValue(value);
                        }
                    }

                    // Applied to each matched device, whether or not its value changed.
                    if (lastUpdateDate != null) {
                        dev.setLastChanged(lastUpdateDate.getTime());
                    }
                }

            }
        }

    }

    /**
     * Sends a command path to the box on a background task and returns true as soon as the task is
     * launched; the request's outcome is only logged.
     */
    private boolean sendCommandToBox(String action) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                String action = (String) params[0];
                Boolean res = false;

                if (action != null) {
                    String uri = constructURL(action);
                    IHUtils.logInfo(TAG, "Action " + uri);

                    try {
                        HttpGet httpMethod = new HttpGet(uri);
                        if (sendRequestToIPX800(httpMethod) != null) {
                            res = true;
                        }
                    } catch (Exception e1) {
                        res = false;
                        IHUtils.logError(TAG, "Error while sendCommandToBox", e1);
                    }
                }

                return res;
            }
        }.launch(action);
        // Callers such as pulse and setSwitchStatus therefore get true even when the box later
        // rejects or misses the request.
        return true;
    }

    /**
     * Runs one HTTP request and returns the UTF-8 body only when the status is 200; any other
     * status or any exception yields null, which callers treat as failure.
     */
    private static String sendRequestToIPX800(String theLogin, String thePass, HttpRequestBase httpMethod) {
        IHHttpClient client = new IHHttpClient(10000, false);
        String response = null;

        // If both login and password are set, use Basic Auth credentials.
        if (theLogin != null && thePass != null) {
            // Preemptive Basic Auth is used only when login and password are both non-empty;
            // otherwise the request goes out without credentials.
            if (!theLogin.equals("") && !thePass.equals("")) {
                client.setCredentials(theLogin, thePass);
                client.setPreemtiveBasicAuth(true);
            }
        }

        try {
            HttpResponse httpResponse = client.execute(httpMethod);
            int http_code = httpResponse.getStatusLine().getStatusCode();
            if (http_code == HttpStatus.SC_OK) {
                response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch (Exception e1) {
            IHUtils.logErrorMessage(TAG, "Error executing request");
        } finally {
			// The client is closed in every case, and a close error is logged without replacing
			// the result.
			try {
				client.close();
			} catch (Exception e) {
				IHUtils.logError(TAG, "issue while closing resources", e);
			}
		}

        return response;
    }

    /**
     * Instance form that uses the credentials loaded from preferences.
     */
    private String sendRequestToIPX800(HttpRequestBase httpMethod) {
        return sendRequestToIPX800(ipxLogin, ipxPass, httpMethod);
    }

    /**
     * Checks that status.xml answers with 200 for the given address and credentials, always
     * addressing the IP directly rather than the remote host.
     */
    public static boolean testConnection(String ip, String login, String pass) {
        HttpGet httpMethod;
        String res = null;
        String action = "status.xml";

        try {
            httpMethod = new HttpGet("http://" + ip + "/" + action);
            res = sendRequestToIPX800(login, pass, httpMethod);
        } catch (Exception e1) {
            IHUtils.logError(TAG, "Error testing connection", e1);
            return false;
        }

        // Any returned body counts as success; its content is not parsed.
        return res != null;
    }

    /**
     * Drops both the parsed and the persisted config, so the next getDevices has to fetch from the
     * box.
     */
    @Override
    public void clearCache() {
        xmlConfig = null;
        strXmlConfig = null;

        SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ipx800_ipxconfig");
        editor.commit();
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Builds devices from the status document, fetching it when none is held or force is set; the
     * group created by getGroups must already exist, or the method returns without adding devices
     * or updating the count.
     */
    @Override
    public void getDevices(boolean force) throws ConnectorException {
        IHDevice dev;
        Node item;
        String name;
        int gpioCount;

        // A non-forced fetch may be answered from the preference cache.
        if (xmlConfig == null || force) {
            getIPXConfig(force);
        }

        // Cache or network may both fail to yield a document, and the fetch may return without
        // one, so this check is repeated here.
        if (xmlConfig == null) {
            throw new ConnectorException(this, "IPX800 : Could not get devices infos.");
        }

        IHGroup grp = mIHm.findGroupFromUniqueID(mPrefix + "G_IPX800");

        if (grp == null) {
            return;
        }

        try {
            NodeList item3 = xmlConfig.getElementsByTagName("version");
            if (item3 != null && item3.getLength() > 0) {
                // Stripping letters, dots and underscores turns a version such as 3.05.34 into
                // 30534; a parse error keeps the previous value.
                String temp = item3.item(0).getTextContent().replaceAll("[A-Za-z._]", "");
                version = Integer.parseInt(temp);
            }
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Unable to get firmware version: " + e.getMessage());
        }

        if (xmlConfig != null && xmlConfig.getChildNodes() != null) {
            synchronized (xmlConfigLock) {
                // Child nodes include text nodes named #text, which match no prefix below and
                // produce no device.
                for (int i = 0; i < xmlConfig.getChildNodes().getLength(); i++) {
                    item = xmlConfig.getChildNodes().item(i);
                    name = item.getNodeName();
                    dev = null;

                    if (name.startsWith("led")) {
                        // The digits after the three-letter prefix give the channel, for example
                        // led12 gives 12; with one extension the limit is 8 + 8 = 16, so led0 to
                        // led15 are accepted.
                        gpioCount = Integer.parseInt(name.substring(3));
                        if (gpioCount < 8 + (8 * ipxExt)) {
                            dev = new DevSwitch(this, mPrefix + "D_" + name);
                            ((DevSwitch) dev).setPulseable(true);
                        }
                    } else if (name.startsWith("btn")) {
                        gpioCount = Integer.parseInt(name.substring(3));
                        if (gpioCount < 8 + (8 * ipxExt)) {
                            // Inputs become doors when the security preference is set; the door
                            // cannot be acknowledged or armed from the app.
                            if (!ipxInputSecurity) {
                                dev = new DevSwitch(this, mPrefix + "D_" + name);
                                // From firmware 30534 with the input-switch preference, inputs can
                                // be pulsed through the btn command path; otherwise they are
                                // read-only switches.
                                if (version >= 30534 && ipxInputSwitch) {
                                    ((DevSwitch) dev).setToggleControl(false);
                                    ((DevSwitch) dev).setPulseable(true);	
                                } else {
                                    ((DevSwitch) dev).setActionnable(false);
  								}
                            } else {
                                dev = new DevDoor(this, mPrefix + "D_" + name);
                                ((DevDoor) dev).setAckable(false);
                                ((DevDoor) dev).setArmable(false);
                            }
                        }
                    } else if (name.startsWith("count")) {
                        // Counters get no custom data, so the refresh copies their text through
                        // the up/dn mapping.
                        dev = new DevGenericSensor(this, mPrefix + "D_" + name);
                    } else if (name.startsWith("analog")) {
                        // The mode for analog2 lives in anselect2; the digits after the six-letter
                        // prefix select the companion element.
                        Node modeNode = xmlConfig.getElementsByTagName("anselect" + name.substring(6)).item(0);
                        // Stays -1 when no mode element exists and becomes 0 when it cannot be
                        // parsed; both lead to a plain generic sensor.
                        int selectMode =- 1;

                        if (modeNode != null) {
                            try {
                                selectMode = Integer.parseInt(modeNode.getTextContent());
                            } catch (Exception e) {
                                IHUtils.logErrorMessage(TAG, "Could not parse integer : " + modeNode.getTextContent());
                                selectMode = 0;
                            }
                        }

                        // Each mode number picks the device class and unit that the refresh's
                        // conversion for the same number expects; both switches must stay in step.
                        switch (selectMode) {
				    	case 1:
                            dev = new DevGenericSensor(this, mPrefix + "D_" + name);
                            ((DevGenericSensor)dev).updateUnitFromBox(Unit.DATA_TYPE_UNKNOWN, "V");
					    	break;
					    case 2:
                            dev = new DevTemperature(this, mPrefix + "D_" + name);
					    	break;
				    	case 3:
                            dev = new DevLuminosity(this, mPrefix + "D_" + name);
                            ((DevLuminosity) dev).updateUnitFromBox(Unit.DATA_TYPE_LUMINOSITY, "%");
					    	break;
				    	case 4:
                            dev = new DevTemperature(this, mPrefix + "D_" + name);
					    	break;
				    	case 5:
                            dev = new DevHygrometry(this, mPrefix + "D_" + name);
                            ((DevHygrometry) dev).updateUnitFromBox(Unit.DATA_TYPE_HYGROMETRY, "% RH");
					    	break;
					    case 6:
                            // The same firmware threshold as the refresh conversion decides
                            // between a temperature device and a raw-count sensor.
                            if (version >= 30534) {
                                dev = new DevTemperature(this, mPrefix + "D_" + name);
                            } else {
                                dev = new DevGenericSensor(this, mPrefix + "D_" + name);
                            }
					    	break;
				    	case 7:
				    	case 8:
				    	case 9:
                            dev = new DevIntensity(this, mPrefix + "D_" + name);
					    	break;
				    	case 10:
                            dev = new DevGenericSensor(this, mPrefix + "D_" + name);
                            ((DevGenericSensor)dev).updateUnitFromBox(Unit.DATA_TYPE_UNKNOWN, "pH");
					    	break;
                        case 11:
                            dev = new DevGenericSensor(this, mPrefix + "D_" + name);
                            ((DevGenericSensor)dev).updateUnitFromBox(Unit.DATA_TYPE_UNKNOWN, "mV");
                            break;
                        default:
						    dev = new DevGenericSensor(this, mPrefix + "D_" + name);  
						    break;
					    }
					    // Stored so the refresh can choose the conversion for this input.
					    dev.setCustomData(selectMode);
				    }

				    // The raw ID keeps the element name, which pulse and setSwitchStatus parse
				    // back into a command.
				    if (dev != null) {
                        dev.setRawId(name);
                        dev.setSystemName(name);
                        dev.addGroup(grp);
                        dev.setAntiFlipFlop(true);
                        mIHm.addDevice(dev);
                    }

                }
            }
        }

        // Records how many devices this connector now owns.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;
    }

    /**
     * Creates the single group that getDevices looks up by the same prefixed ID, so it has to run
     * first.
     */
    @Override
    public void getGroups(boolean force) {
        IHUtils.logInfo(TAG, "Getting groups...");
        mShouldReload = false;

        IHGroup grp = new IHGroup(mIHm, mPrefix + "G_IPX800", this);
        grp.setName(ipxGroupName);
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
     * Pulses a relay or input through leds.cgi: led3 sends led=3, while btn3 sends led=103 because
     * inputs are addressed with an offset of 100; non-switch devices return false.
     */
    @Override
    public boolean pulse(IHDevice device) {
        if (device instanceof DevSwitch) {
            String remoteId = ((DevSwitch) device).getRawId();
            int gpioId = Integer.parseInt(remoteId.substring(3));
            return sendCommandToBox("leds.cgi?led=" + (remoteId.startsWith("btn") ? (gpioId + 100) : gpioId));
        } else {
            return false;
        }
    }

    /**
     * Besides the common settings, caches the last raw status document so a later non-forced
     * getDevices can start without reaching the box.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();

        if (xmlConfig != null && strXmlConfig != null) {
            SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ipx800_ipxconfig", strXmlConfig);
            editor.commit();
        }
    }

    /**
     * Relays are set absolutely: led0 with true sends preset.htm?set1=1, the index shifted to
     * 1-based; inputs ignore st and send the same 100-offset command as a pulse.
     */
    @Override
    public boolean setSwitchStatus(DevSwitch sw, boolean st) {
        String remoteId = sw.getRawId();
        int gpioId = Integer.parseInt(remoteId.substring(3));
        String action = null;
        
        if (remoteId.startsWith("btn")) {
            gpioId += 100;
            action = "leds.cgi?led=" + gpioId;
        } else {
            action = "preset.htm?set" + (gpioId + 1) + "=";
            action += (st ? "1" : "0");
        }

        return sendCommandToBox(action);
    }

    /**
     * Starts the loop once: the first tick runs 500 ms later and later ticks chain from each
     * completed refresh; calls while already refreshing do nothing.
     */
    @Override
    public void startRefresh() {
        // The Handler is created on the first start and reused, so it is tied to the thread that
        // first calls this method.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }

            // Refresh launcher schedule.
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    /**
     * Removes any pending tick; a refresh already running still completes but does not reschedule
     * because mRefreshing is false.
     */
    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }

        mRefreshing = false;
    }

}
