/*
 * Runs a device connector written in JavaScript inside the Rhino engine and links it to the app's
 * device and group model. The constructor loads the connector script and its helper scripts from
 * the Resources assets into one shared scope. It then exposes this object to the scripts as the
 * global IH and calls the script's initConnector. After that, getDevices, the periodic refresh and
 * each device command override call named script functions, the commands on background tasks that
 * report through callback. Scripts call back into the public methods here to create devices and
 * groups, push values into cached device models, read settings and reach the network over HTTP,
 * TCP, UDP, WebSocket, SSDP and UPnP. Ids coming from scripts lack mPrefix: lookups prepend it and
 * getDevId strips it before a device is handed to a script.
 */
package com.galnono.common.connectors;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.f.a.e;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.WebSocketClient;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.A_JSConnPrefsFragment;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterPulseHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatEnergyHandler;
import com.galnono.common.connectors.interfaces.IThermostatFanHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.interfaces.IValveHandler;
import com.galnono.common.devices.ADevFlexFitbitTracker;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCameraLink;
import com.galnono.common.devices.DevGenericData;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevOpenDataImage;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRemoteRocker1;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.DevValve;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.devices.DevWeb;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;
import com.galnono.common.udp.UdpClient;
import com.galnono.common.upnp.UPnPDevice;
import com.galnono.common.upnp.UPnPDiscoveryTask;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.registry.Registry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Base class that implements a connector in JS language
 * Should not be used directly !!
 */
public class A_IHConn_Javascript extends IHConnector implements IAlarmStateHandler, IArmedHandler, ICameraHandler,
        ICustomActionHandler, IDimmerHandler, IGraphableHandler, ILockHandler, IMultiSwitchHandler, IPlayerHandler,
        IRGBLightHandler, ISceneHandler, IShutterPositionHandler, IShutterPulseHandler, IShutterStopHandler,
        ISwitchHandler, IThermostatEnergyHandler, IThermostatFanHandler, IThermostatHandler, IThermostatModeHandler,
        IValveHandler {

    private static final String TAG = "IH_A_IHConn_Javascript";

    // Rhino JS context
    private Context jsRhino;
    /**
     * Global scope that every script file is evaluated into, so functions and globals from
     * polyglot, the language table, the connector and its extra files share one namespace.
     * callStaticFunction and obtainJsObject look names up here and pass jsRhino as the context.
     */
    private ScriptableObject jsScope;

    /**
     * Created lazily by startRefresh with the no-argument Handler constructor, so it posts to the
     * Looper of the thread that first starts refreshing; that thread needs a Looper or
     * construction throws.
     */
    private Handler mRefreshHandler = null;

    // Variable qui indique si le prochain refresh doit etre un force
    private boolean nextGetDeviceIsForced = false;

    // False when the script could not be found or failed to load: getDevices reports it
    private boolean mJsLoaded = false;

    // Connecteur utilisant le http, exploitable depuis le javascript
    private IHHttpClient httpClient = null;

    /**
     * Single WebSocket client shared by all wssSendMessageAsync calls; created on first use and
     * replaced whenever a send cannot go out.
     */
    private WebSocketClient ihWsClient = null;

    /**
     * Null until the first firebaseStartAndSubscribe call, then kept for later starts and for
     * firebaseStopClient, which checks for null before using it.
     */
    private com.f.a.b_2 mNestApi = null;
    /**
     * Reset at each start; the first non-null auth state of that start sets it, so the update
     * callback is registered once per start and later auth events skip that step.
     */
    private boolean firebaseAuthOK = false;

    /***** Connecteur UPNP *******/
    // ecouter des messages UPnP
    private AndroidUpnpService upnpService;
    /**
     * Fills upnpDevices from the UPnP registry; the same instance is registered when the service
     * connects and is also fed the devices the registry already holds.
     */
    private BrowseRegistryListener registryListener = new BrowseRegistryListener();

    /**
     * On connect, the listener is registered before the known devices are replayed and before
     * search() goes out, so answers to the search reach a listener that is already in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;
            // Get ready for future device advertisements
            upnpService.getRegistry().addListener(registryListener);
            // Add the devices already known to the registry
            for (org.fourthline.cling.model.meta.Device device : upnpService.getRegistry().getDevices()) {
                registryListener.deviceAdded(device);
            }
            // Send a search message to all devices and services
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference leaves upnpService null until the next connect.
            upnpService = null;
        }
    };

    /* Runnable that asks for devices status regularly (refresh rate) */
    private Runnable mRefreshRunnable = new Runnable() {
        // Non-null exactly while a refresh task is in flight; it is the guard that keeps two
        // refreshes from overlapping, and onPostExecute clears it.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            // A run skipped here posts nothing; the task already in flight reposts the runnable
            // from its onPostExecute instead.
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }
            if (mRefreshDisabled) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause refreshing has been disabled");
                return;
            }
            // When the focus count forbids refreshing, stopRefresh cancels pending posts and
            // clears mRefreshing, so the chain ends until startRefresh is called again.
            if(!A_IHConn_Javascript.this.focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                // Disable refresh for now
                stopRefresh();
                return;
            }
            // The task is stored in refreshThread before launch, so a run posted in the meantime
            // sees the connector as busy.
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs off the main thread, so the script's refreshDevices and any blocking IH
                    // network call it makes do not stall the UI.
                    A_IHConn_Javascript.this.refreshDevicesStatus();
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    mIHm.notifyEndAction();
                    // Reposting only while mRefreshing holds lets stopRefresh end the loop even
                    // when it is called mid-task. The delay is asked from the script again on
                    // every cycle, so a changed rate takes effect from the next refresh.
                    if (mRefreshing)
                        mRefreshHandler.postDelayed(A_IHConn_Javascript.this.mRefreshRunnable, getRefreshRate());
                    refreshThread = null;
                }

                protected void onPreExecute() {
                    // Paired with notifyEndAction in onPostExecute, so the main object sees
                    // exactly one start and one end per refresh task.
                    mIHm.notifyStartAction();
                }
            };
            refreshThread.launch();
        }
    };

    /***** Service Discovery SSDP ********/

    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Resolve attempts per service name, written by newTryResolve and read by the retry path of
     * startResolveService; entries are not removed here, so a name keeps its count across later
     * discoveries.
     */
    private HashMap<String, Integer> nbTryServiceResolve = new HashMap<String, Integer>();
    /**
     * Highest stored counter value that still allows another resolve attempt; startResolveService
     * shows the resulting number of attempts.
     */
    private int NB_TRY = 3;

    /**
     * Keyed by UDN, so a device announced twice keeps only its latest map; each value is a
     * string-to-string map built by BrowseRegistryListener.deviceAdded.
     */
    private HashMap<String, HashMap> upnpDevices = new HashMap<String, HashMap>();
    /**
     * Keyed by service name, filled by addDeviceSSDP and serialised by getSSDPDevices; a second
     * service with the same name replaces the first.
     */
    private HashMap<String, HashMap> ssdpDevices = new HashMap<String, HashMap>();

    /**
     * Same as passing a null uniqueId, which skips the prefix and preference setup in the other
     * constructor.
     */
    public A_IHConn_Javascript(IHMain main) {
        this(main, null);
    }

    public A_IHConn_Javascript(IHMain main, String uniqueId) {
        super(main, uniqueId);
        // initJsEngine runs before mPrefix and the common parameters are set below, and it calls
        // getJsFileName. A subclass override therefore runs before that subclass's own field
        // initializers and must not depend on them.
        mJsLoaded = initJsEngine();
        prefFragmentClass = A_JSConnPrefsFragment.class;
        if (uniqueId != null) {
            // With uniqueId "c7", mPrefix becomes "c7_", so a script id "lamp" is stored as
            // "c7_lamp"; every lookup below prepends it and getDevId removes it. Common parameters
            // come from the private preference file named by mUniqueId.
            mPrefix = uniqueId + "_";
            setCommonParameters(mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE));
        }
    }

    /* Methodes  */
    @TargetApi(16)
    private void addDeviceSSDP(NsdServiceInfo service) {
        // Stores a resolved service as four strings. host is the InetAddress string form
        // "hostname/literal-ip", with the hostname part possibly empty, and port is the decimal
        // port number.
        HashMap<String, String> newMap = new HashMap<String, String>();
        try {
            newMap.put("name", service.getServiceName());
            newMap.put("host", service.getHost() + "");
            newMap.put("port", service.getPort() + "");
            newMap.put("type", service.getServiceType() + "");
            // On ajoute ce device à la liste
            ssdpDevices.put(newMap.get("name"), newMap);
            IHUtils.logDebug(TAG, "SSDP Device discovered : " + service.toString());
        } catch (Exception e) {
            IHUtils.logWarn(TAG, "Could not add discovered SSDP device " + service.toString());
        }
    }

    //Méthode generique d'appel d'une fonction JS
    private boolean callOneJsFunction(String functionName, Object parameters[]) {

        // Enters a Rhino context for the calling thread, because these calls come from background
        // tasks, and exits in finally so the enter count stays balanced even when the call fails.
        Context.enter();
        Object callJsResult = false;
        try {

            callJsResult = callStaticFunction(functionName, parameters);

        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error launching " + functionName);
        } finally {
            Context.exit();
        }

        // Only a JS boolean decides the outcome; null or any other value counts as success.
        // callStaticFunction already catches script errors and returns null, so a throwing script
        // function also yields true here, while a function returning false yields false.
        if (callJsResult instanceof Boolean)
            return (Boolean) callJsResult;
        // have a result, no matter the result, considered "ok"
        return true;
    }


    /**
     * Exact, case-sensitive comparison against the entries of the Resources asset folder; a
     * listing error is logged and reported as not found.
     */
    private boolean checkConnectorFileExists(AssetManager amanager, String filename) {

        try {
            String[] list = amanager.list("Resources");
            for (String iter : list) {
                if (filename.equals(iter)) return true;

            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error reading resource files", e);
        }

        return false;
    }

    /**
     * Decides whether a line read in sendOverTCP is the reply to wait for. Unparsable text gives
     * false so reading goes on. An object with id or result gives true even when it also carries
     * error, which is only logged. Any other object, for example {"method":"props"}, gives false.
     */
    private boolean checkJsonResultYeelight(String result) {
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            IHUtils.logError(TAG, "Error reponse JSON : ", e);
            return false;
        }
        //test si le message a l'attribut id ou result
        if (json.has("id") || json.has("result")) {
            if (json.has("error")) {
                IHUtils.logErrorMessage(TAG, "Error reponse = " + json.toString());
                return true;
            } else {
                return true;
            }
        } else {
            IHUtils.logErrorMessage(TAG, "Error JSON : id or/and result key not exist = " + json.toString());
            return false;
        }
    }

    //convertir le data type en entier
    private int dataTypeConvertJs(String dataType) {
        // Inverse of the switch in getGraphableValues: each script type name maps to one Unit data
        // type constant, e.g. "hygro" to DATA_TYPE_HYGROMETRY. Comparison is exact, so "Temp" or
        // any unlisted name returns 0.
        if (dataType.equals("temp"))
            return Unit.DATA_TYPE_TEMPERATURE;
        else if (dataType.equals("hygro"))
            return Unit.DATA_TYPE_HYGROMETRY;
        else if (dataType.equals("co2"))
            return Unit.DATA_TYPE_CO2;
        else if (dataType.equals("co2intensity"))
            return Unit.DATA_TYPE_CO2_INTENSITY;
        else if (dataType.equals("luminosity"))
            return Unit.DATA_TYPE_LUMINOSITY;
        else if (dataType.equals("rain"))
            return Unit.DATA_TYPE_RAIN;
        else if (dataType.equals("rainacc"))
            return Unit.DATA_TYPE_RAINACC;
        else if (dataType.equals("curpower"))
            return Unit.DATA_TYPE_ELECTRICITY;
        else if (dataType.equals("totalpower"))
            return Unit.DATA_TYPE_ELECTRICITYACC;
        else if (dataType.equals("noise"))
            return Unit.DATA_TYPE_NOISE;
        else if (dataType.equals("pressure"))
            return Unit.DATA_TYPE_PRESSURE;
        else if (dataType.equals("uv"))
            return Unit.DATA_TYPE_UV;
        else if (dataType.equals("wind"))
            return Unit.DATA_TYPE_WIND;
        else if (dataType.equals("calories"))
            return Unit.DATA_TYPE_CALORIES;
        else if (dataType.equals("steps"))
            return Unit.DATA_TYPE_STEPS;
        else if (dataType.equals("distance"))
            return Unit.DATA_TYPE_DISTANCE;
        else if (dataType.equals("weight"))
            return Unit.DATA_TYPE_WEIGHT;
        else if (dataType.equals("floors"))
            return Unit.DATA_TYPE_FLOORS;
        else if (dataType.equals("percentage"))
            return Unit.DATA_TYPE_PERCENTAGE;
        else return 0;
    }

    /**
     * One IHHttpClient serves every http*Sync call. Each call overwrites its timeout, so the value
     * set by the latest call is the one in effect for requests sharing the client.
     */
    private IHHttpClient getClient(int timeout) {
        if (httpClient != null)
            httpClient.setTimeout(timeout);
        else
            httpClient = new IHHttpClient(timeout, false, false);

        return httpClient;
    }

    /**
     * Turns an app unique id back into the id the script knows by removing the first occurrence of
     * mPrefix: with mPrefix "c7_", "c7_lamp" becomes "lamp".
     */
    private String getDevId(IHDevice device) {
        return device.getUniqueId().replaceFirst(mPrefix, "");
    }

    private int getRefreshRate() {
        // Asks the script's getRefreshRate for the period in milliseconds. A string with a space
        // is read as seconds from its first word, so "10 s" gives 10000 and "2.6 s" rounds to
        // 3000. A plain string "2500" gives 2500 and a Double 3000.0 gives 3000. Anything else, a
        // missing function or unparsable text falls back to 5000.
        Object ratObj = callStaticFunction("getRefreshRate", new Object[0]);
        int ratio = 5000;
        // Une chaine avec espace est en secondes, sinon la valeur est en millisecondes
        try {
            if (ratObj instanceof String) {
                if (((String) ratObj).contains(" "))
                    return (int) (1000L * Math.round(Double.parseDouble(((String) ratObj).split(" ", 2)[0])));
                double val = Double.parseDouble((String) ratObj);
                return (int) Math.round(val);
            } else if (ratObj instanceof Double) {
                return ((Double) ratObj).intValue();
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error decoding refresh rate", e);
        }

        return ratio;
    }

    private boolean initJsEngine() {

        // The context entered here is kept in jsRhino and is the one passed to every later script
        // call.
        jsRhino = Context.enter();
        // Optimization level -1 runs scripts in Rhino's interpreter instead of compiling them to
        // JVM class files, which Android's runtime cannot load.
        jsRhino.setOptimizationLevel(-1);

        jsScope = jsRhino.initStandardObjects();
        // IH must exist before any script is evaluated, because top-level script code may already
        // call it while loading.
        initializeJSFunctions();

        // ajout des definition des fonctions en js
        AssetManager asset = mIHm.getContext().getAssets();

        try {
            // getJsFileName runs inside the try, so the base implementation, which throws, only
            // makes this method return false.
            String connFullFilename = getJsFileName() + ".js";
            // Without the main connector file nothing else is loaded, mJsLoaded stays false and
            // getDevices refuses to run.
            if (!checkConnectorFileExists(asset, connFullFilename)) {
                IHUtils.logErrorMessage(TAG, "Error : Connector file not found on list in folder asset/resources");
                return false;
            }

            String pToRead;

            // Evaluation order matters: polyglot first, then the optional language table, then the
            // glue that builds the translator and defines _(), then the connector, then its extra
            // files. Each file sees the globals defined by those before it.
            pToRead = readFile("polyglot.min.js", asset);
            jsRhino.evaluateString(jsScope, pToRead, "polyglot.min.js", 0, null);

            pToRead = readFile(getJsFileName() + "_lang.js", asset);
            // readFile returns null for a missing asset, so a connector without a _lang.js file
            // simply skips this step.
            if (pToRead != null)
                jsRhino.evaluateString(jsScope, pToRead, getJsFileName() + "_lang.js", 0, null);
            // The device language code is spliced into script source: "fr" gives
            // p.extend(i18n['fr']), and _(text) then returns the translation through p.t.
            String pToWrite2Js = "var p = new Polyglot(); p.extend(i18n['" + Locale.getDefault().getLanguage() + "']); function _(txt) { return p.t(txt); };";
            jsRhino.evaluateString(jsScope, pToWrite2Js, "LangInfra.js", 0, null);

            pToRead = readFile(getJsFileName() + ".js", asset);
            jsRhino.evaluateString(jsScope, pToRead, getJsFileName() + ".js", 0, null);

            // conn_additionalFiles is read only after the main connector ran. Names are given
            // without the .js suffix, so "helpers" loads Resources/helpers.js; a value that is not
            // an ArrayList after conversion loads nothing more.
            Object obj = obtainJsObject("conn_additionalFiles");
            if (obj instanceof ArrayList) {
                for (String filename : (ArrayList<String>) obj) {
                    pToRead = readFile(filename + ".js", asset);
                    jsRhino.evaluateString(jsScope, pToRead, filename + ".js", 0, null);
                }
            }
        } catch (Exception e) {
            // Any load error, such as a syntax error in one of the scripts, makes the whole
            // connector count as not loaded.
            IHUtils.logError(TAG, "Error loading JS Connector", e);
            return false;
        }
        // Called only after every file loaded; any script error is logged and swallowed by
        // callStaticFunction, and the method still reports success.
        callStaticFunction("initConnector", new Object[]{mUniqueId, true});
        return true;
    }

    //expose ce connecteur au javascript sous le nom IH
    private void initializeJSFunctions() {
        // Every public method of this class becomes callable from script as IH.name(...), e.g.
        // IH.httpGetSync(url). Rhino converts arguments at that boundary, so JS objects reach
        // these methods as Object and JS numbers usually as Double.
        Object wrappedIh = Context.javaToJS(this, jsScope);
        ScriptableObject.putProperty(jsScope, "IH", wrappedIh);
    }

    /* METHODES SSDP */
    @TargetApi(16)
    private void newTryResolve(final NsdServiceInfo serviceInfo) {
        // Advances the per-name counter: an unseen name counts as 1 and is stored as 2, a name at
        // 2 is stored as 3, and so on. The caller reads the stored value back and compares it with
        // NB_TRY.
        Integer nbTry = nbTryServiceResolve.get(serviceInfo.getServiceName());
        if (nbTry == null) {
            nbTry = 1;
        }

        nbTryServiceResolve.put(serviceInfo.getServiceName(), nbTry + 1);
    }

    //Lecture dans le fichier javascript a partir du buffer
    private String readFile(String fic, AssetManager manager) {
        // Reads the asset Resources/<fic> into a string using the platform default charset. An
        // IOException, such as for a missing file, is logged and yields null, which callers must
        // expect.
        String pToSO = null;
        try {
            InputStream is = manager.open("Resources/" + fic);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            pToSO = new String(buffer);
            return pToSO;
        } catch (IOException e) {
            IHUtils.logError(TAG, "Error buffer read !!", e);
            return pToSO;
        }
    }

    private void refreshDevicesStatus() {
        IHUtils.logInfo(TAG, "Refreshing devices...");
        // Called on the refresh task's worker thread, so it enters and exits its own Rhino context
        // around the script's refreshDevices.
        Context.enter();
        try {
            callStaticFunction("refreshDevices", new Object[0]);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error refreshing devices status", e);
        } finally {
            Context.exit();
        }
    }

    /**** Method SSDP ****/
    @TargetApi(16)
    private void startDiscoverySSDP(String type) {

        // NsdManager exists only from API 16; on older systems nothing starts and mNsdManager and
        // mDiscoveryListener keep their previous values.
        if (Build.VERSION.SDK_INT >= 16) {

            mNsdManager = (NsdManager) mIHm.getContext().getSystemService(mIHm.getContext().NSD_SERVICE);

            // A fresh listener is created for each discovery; stopSSDP and startSSDP stop
            // whichever listener this field holds last.
            mDiscoveryListener = new NsdManager.DiscoveryListener() {

                @Override
                public void onDiscoveryStarted(String regType) {
                    IHUtils.logDebug(TAG, "Service discovery started");
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    IHUtils.logInfo(TAG, "Discovery stopped : " + serviceType);
                }

                @TargetApi(16)
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    IHUtils.logErrorMessage(TAG, "Discovery failed: Error code : " + errorCode);
                    mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                }

                @TargetApi(16)
                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    IHUtils.logErrorMessage(TAG, "Discovery failed: Error code : " + errorCode);
                    mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                }

                @TargetApi(16)
                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    // A service was found!  Do something with it.
                    try {
                        // Each found service is resolved at once; an exception thrown while
                        // starting the resolve is logged and the service is ignored.
                        startResolveService(service);
                    } catch (Exception e) {
                        IHUtils.logDebug(TAG, "Unknown service");
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo service) {
                    IHUtils.logDebug(TAG, "service lost " + service);
                }
            };
            // Discovery runs asynchronously, and found services arrive on the listener while
            // startSSDP sleeps.
            mNsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    @TargetApi(16)
    private void startResolveService(NsdServiceInfo service) {
        // Resolution is asynchronous and only a successful resolve reaches addDeviceSSDP, so a
        // service that never resolves never shows up in getSSDPDevices.
        mNsdManager.resolveService(service, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Called when the resolve fails
                IHUtils.logDebug(TAG, "onResolveFailed");

                switch (errorCode) {
                    case NsdManager.FAILURE_ALREADY_ACTIVE:
                        IHUtils.logDebug(TAG, "FAILURE_ALREADY_ACTIVE");
                        try {
                            IHUtils.logDebug(TAG, "Service name = " + serviceInfo.getServiceName());
                            newTryResolve(serviceInfo);
                            Integer nbTry = nbTryServiceResolve.get(serviceInfo.getServiceName());
                            // FAILURE_ALREADY_ACTIVE is the only code retried. For a fresh name
                            // with NB_TRY 3, the first failure stores 2 and retries, the second
                            // stores 3 and retries, the third stores 4 and stops, so a service
                            // gets at most three resolve attempts spaced by the 100 ms sleep.
                            if (nbTry <= NB_TRY) {

                                try {
                                    Thread.sleep(100, 0);
                                } catch (Exception ex) {
                                    IHUtils.logWarnWithError(TAG, "Interrupted", ex);
                                }
                                startResolveService(serviceInfo);
                            }

                        } catch (Exception e) {
                            IHUtils.logDebug(TAG, "Unknown service");
                        }
                        break;
                    // Internal errors and the resolver limit are only logged; those services are
                    // dropped for this discovery.
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                        IHUtils.logDebug(TAG, "FAILURE_INTERNAL_ERROR");

                        break;
                    case NsdManager.FAILURE_MAX_LIMIT:
                        IHUtils.logDebug(TAG, "FAILURE_MAX_LIMIT");
                        break;
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Called when the resolve succeeds
                // renseigne le device
                addDeviceSSDP(serviceInfo);
            }
        });
    }

    /**
     * Encodes the text as UTF-8 and reads those bytes back as ISO-8859-1, one character per byte:
     * "é" (bytes C3 A9) becomes "Ã©". On an encoding error the input is returned unchanged.
     */
    public String UTF8toISO(String retour) {
        try {
            return new String(retour.getBytes("UTF-8"), "ISO-8859-1");
        } catch (Exception e) {

        }
        return retour;
    }

    /**
     * ihClass is a simple class name inside com.galnono.common.devices, and that class needs a
     * public (IHConnector, String) constructor. Any failure is logged and gives "". The id
     * returned carries mPrefix, unlike the ids that the other IH calls take.
     */
    public String addDevice(String ihClass, String name, String devIdStr, String groupIdStr) {
        // Group lookup comes first: the script's group id gets mPrefix. Only IH_1_G_0, the shared
        // id handed out by getDefaultGroupId, falls back to its unprefixed form when no prefixed
        // group exists.
        try {
            IHGroup devGrp = mIHm.findGroupFromUniqueID(mPrefix + groupIdStr);
            // tres particulier, si le groupe n'existe pas et que c'est le default group, on considere que l'on veut le vrai default group
            if (devGrp == null && groupIdStr.equals("IH_1_G_0"))
                devGrp = mIHm.findGroupFromUniqueID(groupIdStr);

            // Reflection: "DevSwitch" resolves to com.galnono.common.devices.DevSwitch and is
            // built with this connector and the prefixed id. The device is named and grouped
            // before it is registered with the main object.
            Class<?> devClazz = Class.forName("com.galnono.common.devices." + ihClass);
            IHDevice newDev = (IHDevice) devClazz.getConstructor(IHConnector.class, String.class).newInstance(this, mPrefix + devIdStr);
            newDev.setSystemName(name);
            newDev.addGroup(devGrp);
            mIHm.addDevice(newDev);
            return newDev.getUniqueId();
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error instanciating device : " + ihClass, e);
        }

        return "";
    }

    /**
     * Only sensor devices accept a graph dimension. dimType goes through dataTypeConvertJs, so
     * "temp" adds a temperature dimension and an unknown name adds one with data type 0.
     */
    public void addDeviceGraphDimension(String devIdStr, String dimType, boolean enabled) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof ADevSensor))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for addDeviceGraphDimension");
        else {
            ADevSensor sensorDevice = (ADevSensor) curDevice;
            sensorDevice.addGraphDimension(new GraphDimension(sensorDevice, GraphDimension.GENERIC_GRAPH, dataTypeConvertJs(dimType), enabled));
        }
    }

    public boolean addGlobalGroup(String name, String groupId) {
        // Global groups live under "GLB_" plus the script id: prefix "c7_" and "salon" give
        // "c7_GLB_salon". Returns true only when the group was created; an existing group is left
        // untouched and gives false.
        String newKey = String.format("GLB_%s", groupId);
        IHGroup curGroup = mIHm.findGroupFromUniqueID(mPrefix + newKey);
        if (curGroup == null) {
            curGroup = new IHGroup(mIHm, mPrefix + newKey, this);
            curGroup.setName(name);
            mIHm.addGroup(curGroup);
            return true;
        } else
            return false;
    }

    public boolean addGroup(String name, String groupId) {
        // Unlike addGlobalGroup there is no existence check: a new group is created and handed to
        // the main object on every call, and the method returns true.
        IHGroup curGroup = new IHGroup(mIHm, mPrefix + groupId, this);
        curGroup.setName(name);
        mIHm.addGroup(curGroup);
        return true;
    }

    /**
     * Passes the map to the script as one argument wrapped in MapScriptable, so the JS function
     * sees a single object parameter. A name with no function behind it fails the cast to
     * Function; that and any script error are logged and give null.
     */
    public Object callStaticFunction(String funcName, HashMap hmParams) {
        try {
            MapScriptable mapScope = new MapScriptable(hmParams);
            Object params[] = {mapScope};

            Function function = (Function) jsScope.get(funcName, jsScope);
            Object result = function.call(jsRhino, jsScope, jsScope, params);
            Object rJava = Context.jsToJava(result, Object.class);

            return rJava;
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error executing : " + funcName + "() in javascript rhino", e);
            return null;
        }
    }

    /**
     * Each array element becomes one positional JS argument. The result goes through
     * Context.jsToJava, so a JS string comes back as String and a JS boolean as Boolean; a missing
     * function or a script error gives null.
     */
    public Object callStaticFunction(String funcName, Object params[]) {
        try {
            Function function = (Function) jsScope.get(funcName, jsScope);
            Object result = function.call(jsRhino, jsScope, jsScope, params);

            Object rJava = Context.jsToJava(result, Object.class);
            return rJava;
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error executing : " + funcName + "() in javascript rhino", e);
            return null;
        }
    }

    @Override
    public void clearCache() {
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8: "aMOp" gives "hé". Malformed Base64
     * throws from Base64.decode before the try, so that error reaches the script.
     */
    public String decodeBase64(String content) {
        byte[] data = Base64.decode(content, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception ex) {
            IHUtils.logError(TAG, "Could not decode b64", ex);
        }
        return text;
    }

    public String decodeHtmlEntities(String value) {
        return IHUtils.decodeHtmlEntities(value);
    }

    /**
     * Returns the script id on success, or "" when the device is unknown or the main object
     * refuses the removal, so the script can test the result for emptiness.
     */
    public String delDevice(String devIdStr) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (curDevice == null || !mIHm.delDevice(curDevice))
            return "";

        return devIdStr;
    }

    @Override
    public void deleteConnector() {
        IHUtils.logInfo(TAG, "Deleting connector...");

        // Gives the script its own Rhino context to run its deleteConnector cleanup; a failure
        // there is logged as a warning only.
        Context.enter();
        try {
            callStaticFunction("deleteConnector", new Object[0]);
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Error deleting connector", e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Reads the state cached in the Java model, not the physical device; unknown ids and
     * non-switch devices read as off.
     */
    public boolean device_getSwitchStatus(String devId) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        if (curDevice != null && curDevice instanceof DevSwitch)
            return ((DevSwitch) curDevice).getStatus();

        return false;
    }

    /**
     * Returns the id of the current mode, or null when the thermostat has no mode yet. An unknown
     * id or another device type also gives null, and both are logged.
     */
    public String device_getThermostatMode(String devIdStr) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevThermostat)) {
            if (((DevThermostat) curDevice).getMode() != null)
                return ((DevThermostat) curDevice).getMode().getId();
        } else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_getThermostatMode");

        return null;
    }

    /**
     * setPointIdx selects among the thermostat's set points; an unknown id or a non-thermostat
     * gives null without any log.
     */
    public Double device_getThermostatSetPoint(String devIdStr, int setPointIdx) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (curDevice == null || (curDevice instanceof DevThermostat) == false)
            return null;
        else
            return ((DevThermostat) curDevice).getSetPoint(setPointIdx);
    }

    /**
     * Unlike most setters, any device type accepts a battery level here; only an unknown id is
     * logged.
     */
    public void device_setBatteryLevel(String deviceId, Integer value) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (curDevice != null)
            curDevice.setBatteryLevel(value);
        else IHUtils.logErrorMessage(TAG, "Could not find device " + deviceId);
    }

    public void device_setCityTimeZone(String devId, String cityTimeZone) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        if (curDevice == null)
            return;

        // Weather setters compare the exact class, so a subclass of DevWeather is rejected with a
        // log; an unknown id returns silently before that.
        if (curDevice.getClass() == DevWeather.class)
            ((DevWeather) curDevice).setCityTimeZone(cityTimeZone);
        else
            ih_log("Error set Weather Units : not right device type");
    }

    /**
     * Expects an existing id: unlike the time zone and units setters, this one has no null check
     * before getClass. The forecast must convert to a map.
     */
    public void device_setCurrentWeather(String devId, Object forecast) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        HashMap weatherInfo;
        weatherInfo = (HashMap) ConvertJsValueForJava.convertValueForJava(forecast);
        if (curDevice.getClass() == DevWeather.class)
            ((DevWeather) curDevice).setCurrentWeather(weatherInfo);
        else
            ih_log("Error st current weather : not right device type");
    }

    /**
     * Expects an object of entries that each hold id and name, plus an optional param1. param1
     * goes through Integer.parseInt of its string form, so "3" works while a value printing as
     * "3.0" throws. Actions are added to whatever the device already has.
     */
    public void device_setCustomActions(String devId, Object params) {
        HashMap devCustomActions = (HashMap) ConvertJsValueForJava.convertValueForJava(params);
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        for (Object key : devCustomActions.keySet()) {
            HashMap currentCA = (HashMap) devCustomActions.get(key);
            CustomAction ca;
            if (currentCA.get("param1") != null) {
                int param1 = Integer.parseInt(currentCA.get("param1").toString());
                ca = new CustomAction(currentCA.get("id").toString(), currentCA.get("name").toString(), 0, param1);
            } else {
                ca = new CustomAction(currentCA.get("id").toString(), currentCA.get("name").toString());
            }
            curDevice.addCustomAction(ca);
        }
        IHUtils.logDebug(TAG, "Added " + devCustomActions.keySet().size() + " customActions for dev " + devId);

    }

    public void device_setDayForecast(String devId, Object forecast) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        ArrayList weatherOnDays;
        // The forecast must convert to a list; it is handed to the weather device as a whole, and
        // the id must exist.
        weatherOnDays = (ArrayList) ConvertJsValueForJava.convertValueForJava(forecast);
        if (curDevice.getClass() == DevWeather.class)
            ((DevWeather) curDevice).setDayForecast(weatherOnDays);
        else
            ih_log("Error set day forecast : not right device type");
    }

    public void device_setGoalType(String deviceId, String goalType) {

        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        // Only the tracker device base type accepts a goal type; other types are logged and
        // ignored.
        if (!(curDevice instanceof ADevFlexFitbitTracker))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setGoalType");
        else {
            ((ADevFlexFitbitTracker) curDevice).setGoalType(goalType);
        }
    }

    public void device_setGoalValue(String deviceId, Double goalValue) {

        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof ADevFlexFitbitTracker))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setGoalValue");
        else {
            ((ADevFlexFitbitTracker) curDevice).setGoalValue(goalValue);
        }
    }

    public void device_setHourForecast(String devId, Object forecast) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        ArrayList weatherOnDays;
        weatherOnDays = (ArrayList) ConvertJsValueForJava.convertValueForJava(forecast);
        if (curDevice.getClass() == DevWeather.class)
            ((DevWeather) curDevice).setHourForecast(weatherOnDays);
        else
            ih_log("Error set hour forecast : not right device type");
    }

    /**
     * Without a delay argument the call forwards 0; the color text is expected without the leading
     * #.
     */
    public void device_setRGBColor(String deviceId, String hexRGBValue) {
        device_setRGBColor(deviceId, hexRGBValue, 0L);
    }

    /**
     * Color.parseColor receives "#" plus the hex text: "ff8800" gives opaque 0xFFFF8800 and
     * "80ff8800" keeps alpha 0x80. Other lengths or non-hex text throw IllegalArgumentException
     * back to the script.
     */
    public void device_setRGBColor(String deviceId, String hexRGBValue, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevRGBLight))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setRGBColor");
        else
            ((DevRGBLight) curDevice).setColorARGBValue(Color.parseColor("#" + hexRGBValue));
    }

    public void device_setShutterPosition(String deviceId, Integer position) {
        device_setShutterPosition(deviceId, position, 0L);
    }

    /**
     * Updates the cached position of a shutter; other device types are logged and left unchanged.
     */
    public void device_setShutterPosition(String deviceId, Integer position, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevShutter))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setShutterPosition");
        else
            ((DevShutter) curDevice).setPosition(position, false);
    }

    /**
     * Sets the starting weight of a weight tracker; other device types are logged.
     */
    public void device_setStartWeight(String deviceId, Double weight) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevTrackerWeight))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setStartWeight");
        else
            ((DevTrackerWeight) curDevice).setStartWeight(weight);
    }

    /**
     * Marks whether the device's value is known; an unknown id is ignored without a log.
     */
    public void device_setStatusUnknown(String devId, boolean statusUnknown) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        if (curDevice != null)
            curDevice.setStatusUnknown(statusUnknown);

    }

    /**
     * Each entry needs id and name; every pair is added to the thermostat, and energy support is
     * switched on even when the list is empty.
     */
    public void device_setThermostatAvailableEnergyValues(String devIdStr, Object listObj) {
        HashMap listEnergy = (HashMap) ConvertJsValueForJava.convertValueForJava(listObj);
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof DevThermostat))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatAvailableEnergyValues");
        else {
            DevThermostat devToConfigure = (DevThermostat) curDevice;
            for (Object iter : listEnergy.keySet()) {
                devToConfigure.addAvailableEnergy(((HashMap) listEnergy.get(iter)).get("id").toString(), ((HashMap) listEnergy.get(iter)).get("name").toString());
            }
            devToConfigure.setEnergyCapable(true);
        }
    }

    /**
     * Same pattern as the energy values: each id-name pair is added and fan support is switched
     * on.
     */
    public void device_setThermostatAvailableFanValues(String devIdStr, Object listObj) {
        HashMap listFan = (HashMap) ConvertJsValueForJava.convertValueForJava(listObj);
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof DevThermostat))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatAvailableFanValues");
        else {
            DevThermostat devToConfigure = (DevThermostat) curDevice;
            for (Object iter : listFan.keySet()) {
                devToConfigure.addAvailableFan(((HashMap) listFan.get(iter)).get("id").toString(), ((HashMap) listFan.get(iter)).get("name").toString());
            }
            devToConfigure.setFanCapable(true);
        }
    }

    /**
     * Builds an id-keyed map, so a repeated id keeps only its last name, and hands the whole map
     * to setAvailableModes instead of adding pairs one by one as the energy and fan setters do.
     */
    public void device_setThermostatAvailableModeValues(String devId, Object listObj) {

        HashMap availableModes = (HashMap) ConvertJsValueForJava.convertValueForJava(listObj);
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        if ((curDevice instanceof DevThermostat)) {
            DevThermostat curThermo = ((DevThermostat) curDevice);
            LinkedHashMap<String, CustomAction> lmAvailableModes = new LinkedHashMap<String, CustomAction>();
            for (Object key : availableModes.keySet()) {
                CustomAction cAction = new CustomAction(((HashMap) availableModes.get(key)).get("id").toString(), ((HashMap) availableModes.get(key)).get("name").toString());
                lmAvailableModes.put(((HashMap) availableModes.get(key)).get("id").toString(), cAction);
            }
            curThermo.setModeCapable(true);
            curThermo.setAvailableModes(lmAvailableModes);
        } else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatAvailableModeValues");
    }

    /**
     * Chooses which set point is current; the index is passed through as given.
     */
    public void device_setThermostatCurSetPointIndex(String devIdStr, int curSetPointIdx) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevThermostat))
            ((DevThermostat) curDevice).setCurSetPointIndex(curSetPointIdx);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatCurSetPointIndex");

    }

    public void device_setThermostatEnergy(String devIdStr, String curEnergyId) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevThermostat))
            ((DevThermostat) curDevice).setEnergy(curEnergyId, false);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatEnergy");
    }

    public void device_setThermostatFan(String devIdStr, String curFanId) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevThermostat))
            ((DevThermostat) curDevice).setFan(curFanId, false);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatFan");
    }

    public void device_setThermostatMode(String devIdStr, String curModeId) {
        device_setThermostatMode(devIdStr, curModeId, 0L);
    }

    public void device_setThermostatMode(String devIdStr, String curModeId, Long delay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevThermostat))
            ((DevThermostat) curDevice).setMode(curModeId, false);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatMode");
    }

    public void device_setThermostatSetPoint(String devIdStr, Double curSetPoint, int i) {
        device_setThermostatSetPoint(devIdStr, curSetPoint, i, 0L);
    }

    /**
     * The script passes the value before the index, while DevThermostat.setSetPoint takes the
     * index first.
     */
    public void device_setThermostatSetPoint(String devIdStr, Double curSetPoint, int i, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevThermostat))
            ((DevThermostat) curDevice).setSetPoint(i, curSetPoint, false);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for device_setThermostatSetPoint");
    }

    public void device_setUsage(String devIdStr, String usage) {
        // Pas d'implémentation du Usage dans IH
    }

    public void device_setWeatherUnits(String devId, String units) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        if (curDevice == null)
            return;

        if (curDevice.getClass() == DevWeather.class)
            ((DevWeather) curDevice).setWeatherUnits(units);
        else
            ih_log("Error set Weather Units : not right device type");
    }

    /**
     * Sends req and joins every reply collected within timeout as "[" + r1 + ", " + r2 + "]". The
     * result is a JSON array only when each reply is itself JSON: {"a":1} and {"b":2} give
     * [{"a":1}, {"b":2}], and an empty collection gives "[]".
     */
    public String discoveryUDP(String ip, int port, String req, int timeout) {
        return "[" + TextUtils.join(", ", UdpClient.sendAndCollect(ip, port, req, timeout)) + "]";
    }

    /**
     * Encodes the string's bytes in the platform default charset with NO_WRAP, so the output is
     * one line without breaks; with Android's UTF-8 default, "hé" gives "aMOp".
     */
    public String encodeBase64(String message) {
        return Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
    }

    public String encryptedStringWithHexIV(String clearTxt, String privKey, String randomIV) {
        return IHUtils.encryptAesHex(clearTxt, privKey, randomIV);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the shared HTTP client when the collector finalizes the connector.
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }

    public void firebaseStartAndSubscribe(String token, String url) {
        // Call "start"
        firebaseAuthOK = false;
        // Each start clears firebaseAuthOK first, so the data callback is registered again after
        // the next successful authentication. An existing client object is reused after its a()
        // call; otherwise one is created with the app context.
        if (mNestApi != null)
            mNestApi.a();
        else
            mNestApi = new com.f.a.b_2(mIHm.getContext());
        IHUtils.logDebug(TAG, "NESTT Created");
        // The token is passed on a background task; a nonzero return from that call shows the
        // auth_lost message, and later auth changes are handled by the listener below.
        new ActionAsyncTask() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Authenticate with the access token
                if (mNestApi.a(token, new Firebase.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(AuthData authData) {
                        IHUtils.logErrorMessage(TAG, "Auth state changed !!! " + ((authData != null) ? authData.toString() : "null"));
                        // A null auth state means the session is gone: the user sees auth_lost and
                        // every device of this connector is marked status-unknown.
                        if (authData == null) {
                            A_IHConn_Javascript.this.showErrorMessage(mIHm.getContext().getString(ResourceIds.StringIds.auth_lost));
                            for (IHDevice pDev : mIHm.getDevicesFromConnector(A_IHConn_Javascript.this))
                                pDev.setStatusUnknown(true);
                        } else if (!firebaseAuthOK) {
                            // Set before the callback is registered, so only the first successful
                            // auth of a start registers it and repeated auth events do not stack
                            // callbacks; the registration itself is posted to the UI thread of the
                            // current device activity.
                            firebaseAuthOK = true;
                            // Once we get there, we can start listening for data
                            if (mIHm.getCurrentIHDevActivity() != null)
                                mIHm.getCurrentIHDevActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mNestApi.a(new e.b_2() {
                                            @Override
                                            public void onUpdate(String jsonState) {
                                                //Pass the data to the Javascript side
                                                Object[] param = new Object[]{jsonState};
                                                // Each update is passed verbatim as one JSON string
                                                // to the script's firebaseCallback, inside
                                                // callOneJsFunction's own Rhino context.
                                                A_IHConn_Javascript.this.callOneJsFunction("firebaseCallback", param);
                                            }
                                        });
                                    }
                                });
                        }
                    }
                }) != 0)
                    showErrorMessage(mIHm.getContext().getString(ResourceIds.StringIds.auth_lost));
                return null;
            }
        }.launch();

    }

    public void firebaseStopClient() {
        // Call "stop"
        if (mNestApi != null) {
            // Does nothing before the first start; afterwards the client object is kept, so a
            // later start reuses it.
            mNestApi.b();
            mNestApi.a();
        }
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera dev) {
        // Capability is derived by asking the script for the snapshot URL: a string result means a
        // snapshot is available, while null or any non-string means none.
        HttpGet request = getCameraSnapshotURL(dev);
        if (request != null)
            return true;
        return false;
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera dev) {

        Object cameraHead;
        Object[] params = new Object[]{getDevId(dev)};
        try {
            // Headers come from the script's getCameraSnapshotHeaders; after conversion only a
            // HashMap is accepted, and anything else yields an empty map so callers can iterate
            // without a null check.
            cameraHead = callStaticFunction("getCameraSnapshotHeaders", params);
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error launching getCameraSnapshotCapability");
            cameraHead = null;
        }

        cameraHead = ConvertJsValueForJava.convertValueForJava(cameraHead);
        if (cameraHead instanceof HashMap)
            return (HashMap) cameraHead;
        return new HashMap<String, String>();
    }

    @Override
    public HttpGet getCameraSnapshotURL(DevCamera dev) {
        Object cameraSnapUrl;
        Object[] params = new Object[]{getDevId(dev)};
        try {
            // Builds a GET request from the string returned by the script's getCameraSnapshotUrl;
            // a non-string or null result gives no request.
            cameraSnapUrl = callStaticFunction("getCameraSnapshotUrl", params);
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error launching getCameraSnapshotCapability");
            cameraSnapUrl = null;
            return null;
        }

        if (cameraSnapUrl instanceof String) {
            return new HttpGet((String) cameraSnapUrl);
        } else
            return null;
    }

    @Override
    public boolean getCameraStreamCapability(DevCamera dev) {
        // Streaming is offered only when getCameraURL returns a non-empty string.
        String cameraURL = getCameraURL(dev);
        if (cameraURL != null && cameraURL.length() > 0)
            return true;

        return false;
    }

    @Override
    public String getCameraURL(DevCamera dev) {
        Object streamUrl;
        Object[] params = new Object[]{getDevId(dev)};
        try {
            // The stream URL comes from the script function getCameraMjpegUrl; non-string results
            // give null.
            streamUrl = callStaticFunction("getCameraMjpegUrl", params);
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error launching getCameraSnapshotCapability");
            streamUrl = null;
        }
        if (streamUrl instanceof String) {
            return (String) streamUrl;
        } else
            return null;
    }

    public HashMap getConfiguration() {
        try {
            // Returns the script global conn_configuration; a value that is not a HashMap after
            // conversion fails the cast and gives null.
            return (HashMap) obtainJsObject("conn_configuration");
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error creating hashmap !!", e);
        }

        return null;
    }

    public String getDefaultGroupId() {
        // Creates the shared no-group group on first use, under the fixed id IH_1_G_0 without
        // mPrefix, and always returns that id; addDevice recognises it and falls back to it.
        IHGroup curGroup = mIHm.findGroupFromUniqueID("IH_1_G_0");
        if (curGroup == null) {
            curGroup = new IHGroup(mIHm, "IH_1_G_0", this);
            curGroup.setName(mIHm.getContext().getString(ResourceIds.StringIds.devgroup_nogroup));
            mIHm.addGroup(curGroup);
        }

        return "IH_1_G_0";
    }

    @Override
    public String getDescription() {
        // Read from the script global conn_desc; a non-string value makes the cast throw. getName
        // and getShortName read conn_name and conn_shortname the same way.
        return (String) obtainJsObject("conn_desc");
    }

    /**
     * Returns a free-form parameter stored on the device by setDeviceParam, or null for an unknown
     * id.
     */
    public String getDeviceParam(String devIdStr, String paramId) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (curDevice != null)
            return curDevice.getParam(paramId);

        return null;
    }

    /**
     * Gives the simple class name, e.g. "DevSwitch", the same form addDevice accepts, or null for
     * an unknown id.
     */
    public String getDeviceType(String devId) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devId);
        if (curDevice != null)
            return curDevice.getClass().getSimpleName();
        return null;
    }

    @Override
    public void getDevices(boolean forceDevices) throws ConnectorException {
        // A connector whose scripts failed to load reports an error to the caller instead of
        // calling into a half-built scope.
        if (!mJsLoaded)
            throw new ConnectorException(this, mIHm.getContext().getString(ResourceIds.StringIds.error_js_connector_load));
        IHUtils.logInfo(TAG, "Getting devices...");
        Context.enter();
        try {
            // The script is told to force a reload when either the caller asks or an earlier
            // getGroups(true) set the flag: forceDevices false with the flag set still passes
            // true.
            callStaticFunction("getDevices", new Object[]{(!forceDevices && !nextGetDeviceIsForced) ? false : true});
            // The device count is taken after the script ran, so it includes devices the script
            // has just added through addDevice.
            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
            mShouldReload = false;
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error refreshing devices status", e);
        } finally {
            Context.exit();
        }

        // Cleared after the call in every case, so one getGroups(true) forces exactly one
        // getDevices.
        nextGetDeviceIsForced = false;
    }

    public String getEnvironment() {
        return "android";
    }

    public String getGlobalGroupId(String stringId) {
        String newKey = String.format("GLB_%s", stringId);
        IHGroup curGroup = mIHm.findGroupFromUniqueID(mPrefix + newKey);
        curGroup.getUniqueId();
        // Returns the global group's id without mPrefix: "salon" with prefix "c7_" gives
        // "GLB_salon", which addDevice prefixes back to "c7_GLB_salon". The group must already
        // exist through addGlobalGroup.
        return curGroup.getUniqueId().replaceFirst(mPrefix, "");
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int dataType, Date startDate, Date endDate) {

        String type = "";
        // Maps the Unit data type back to the script's name, the inverse of dataTypeConvertJs; an
        // unlisted type leaves "" and the script receives an empty type string.
        switch (dataType) {
            case Unit.DATA_TYPE_TEMPERATURE:
                type = "temp";
                break;
            case Unit.DATA_TYPE_HYGROMETRY:
                type = "hygro";
                break;
            case Unit.DATA_TYPE_CO2:
                type = "co2";
                break;
            case Unit.DATA_TYPE_CO2_INTENSITY:
                type = "co2intensity";
                break;
            case Unit.DATA_TYPE_LUMINOSITY:
                type = "luminosity";
                break;
            case Unit.DATA_TYPE_RAIN:
                type = "rain";
                break;
            case Unit.DATA_TYPE_RAINACC:
                type = "rainacc";
                break;
            case Unit.DATA_TYPE_ELECTRICITY:
                type = "curpower";
                break;
            case Unit.DATA_TYPE_ELECTRICITYACC:
                type = "totalpower";
                break;
            case Unit.DATA_TYPE_NOISE:
                type = "noise";
                break;
            case Unit.DATA_TYPE_PRESSURE:
                type = "pressure";
                break;
            case Unit.DATA_TYPE_UV:
                type = "uv";
                break;
            case Unit.DATA_TYPE_WIND:
                type = "wind";
                break;
            case Unit.DATA_TYPE_CALORIES:
                type = "calories";
                break;
            case Unit.DATA_TYPE_STEPS:
                type = "steps";
                break;
            case Unit.DATA_TYPE_DISTANCE:
                type = "distance";
                break;
            case Unit.DATA_TYPE_WEIGHT:
                type = "weight";
                break;
            case Unit.DATA_TYPE_FLOORS:
                type = "floors";
                break;
            case Unit.DATA_TYPE_PERCENTAGE:
                type = "percentage";
                break;
        }


        Context.enter();

        // Dates travel as epoch milliseconds; the script function receives (id, type, start, end).
        Object[] params = new Object[]{getDevId(device), type, startDate.getTime(), endDate.getTime()};
        try {
            Object ret = callStaticFunction("getGraphableValues", params);
            // The converted result is taken to be a list of timestamp-value entries; a conversion
            // or script failure is logged and gives null.
            return (ArrayList<Map.Entry<Long, Double>>) ConvertJsValueForJava.convertValueForJava(ret);
        } catch (Exception e) {
            IHUtils.logErrorMessage(TAG, "Error launching getGraphableValues");
            return null;
        } finally {
            Context.exit();
        }
    }

    @Override
    public void getGroups(boolean forceGroups) {
        // No groups are fetched here; the flag is only recorded for the next getDevices.
        nextGetDeviceIsForced = forceGroups;
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // conn_icon is lowercased and looked up as a drawable in the app's package; lookup or
            // decode errors are logged and give null.
            String icon = obtainJsObject("conn_icon").toString().toLowerCase();
            int ressId = mIHm.getContext().getResources().getIdentifier(icon, "drawable", mIHm.getContext().getPackageName());
            return BitmapFactory.decodeResource(mIHm.getContext().getResources(), ressId);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }

        return null;
    }

    // Nom du fichier JS du connecteur, a implementer par les sous-classes
    public String getJsFileName() throws Exception {
        // Base name, without .js, of the connector script under Resources; subclasses override it,
        // and the same base is used to find <name>_lang.js.
        throw new Exception("Please implement getJsFileName");
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getLocationLat() {
        // Reads the last stored latitude from the default preferences of the current activity, ""
        // when none was stored; getLocationLog reads the longitude the same way.
        return PreferenceManager.getDefaultSharedPreferences(mIHm.getCurrentActivity()).getString("LOCATION_LAST_LAT", "");
    }

    public String getLocationLog() {
        return PreferenceManager.getDefaultSharedPreferences(mIHm.getCurrentActivity()).getString("LOCATION_LAST_LOG", "");
    }

    @Override
    public String getName() {
        return (String) obtainJsObject("conn_name");
    }

    public Object getSSDPDevices() {

        // Serialises ssdpDevices into a JSON array string of objects with name, host, port and
        // type; an empty map or a conversion error gives "[]".
        String result = "[]";
        try {
            JSONArray lJArray = new JSONArray();
            for (String devCur : ssdpDevices.keySet()) {
                lJArray.put(new JSONObject(ssdpDevices.get(devCur)));
            }
            result = lJArray.toString();

        } catch (Exception ex) {
            IHUtils.logError(TAG, "Error converting to json", ex);
        }
        return result;
    }

    public boolean getSetting_Bool(String key) {
        // Reads from the private preference file named by mUniqueId; a missing key gives false,
        // and a key stored with another type makes SharedPreferences throw ClassCastException.
        // getSetting_Int does the same with 0 as default.
        return mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE).getBoolean(key, Boolean.FALSE);
    }

    public int getSetting_Int(String key) {
        return mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * Unlike the Bool and Int readers, this goes through getSharedPreferences() and accepts any
     * stored scalar: Integer 42 gives "42", Boolean true gives "true", Float 1.5 gives "1.5". A
     * missing key or a stored string set gives null.
     */
    public String getSetting_Str(String key) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            IHUtils.logErrorMessage(TAG, "Error SharedPreferences prefs null");
            return null;
        }

        Object obj = prefs.getAll().get(key);
        if (obj == null)
            return null;
        if (obj instanceof String)
            return (String) obj;
        else if (obj instanceof Long || obj instanceof Integer || obj instanceof Boolean || obj instanceof Float)
            return String.valueOf(obj);

        return null;
    }

    @Override
    public String getShortName() {
        return (String) obtainJsObject("conn_shortname");
    }

    public String getTypeConnector() {
        return "CONNECTOR_TYPE_OBJECT";
    }

    public Object getUpnpDevices() {
        // Runs a discovery, then fetches each device's description from its location with a 1000
        // ms timeout and keeps only devices whose page is non-empty. A failed fetch returns null,
        // which throws at equals inside the try, so that device is skipped; the JSONArray itself
        // is returned, not a string.
        List<UPnPDevice> lmDevices = UPnPDiscoveryTask.discover(mIHm.getContext());
        JSONArray result = new JSONArray();
        for (UPnPDevice devCur : lmDevices) {
            try {
                String lsPage = httpGetSync(devCur.getLocation(), null, 1000D);
                if (!lsPage.equals("")) {
                    // The parsed page is given to UPnPDevice.update before the device is
                    // serialised with toJson.
                    devCur.update(new b.a.a.b_2.a_2(lsPage).a().a());
                    result.put(devCur.toJson());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public Class<?> getWizardClass() {
        return A_JSConnConfWizardActivity.class;
    }

    public String hmacsha1(String value, String key) {
        // Key and message are taken as UTF-8 bytes; the 20-byte HMAC-SHA1 digest is Base64-encoded
        // with NO_WRAP, giving a 28-character string that ends in one "=". Errors are logged and
        // give "".
        try {
            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));

            // Encode the raw hmac in Base64
            return new String(Base64.encodeToString(rawHmac, Base64.NO_WRAP));
        } catch (Exception ex) {
            IHUtils.logError(TAG, "Error computing hmacsha1", ex);
        }

        return "";
    }

    // Masque le user:password eventuel de l'URL pour les logs
    private static String hideUrlCredentials(String url) {
        if (url == null)
            return null;
        return url.replaceFirst("://[^/@]*@", "://***@");
    }

    /**
     * Same steps as httpGetSync with a DELETE request: headers from params, credentials from the
     * URL, response body or null on error.
     */
    public String httpDeleteSync(String sUrl, Object params, Double timeout) {
        HashMap headers = (HashMap) ConvertJsValueForJava.convertValueForJava(params);

        IHUtils.logDebug(TAG, "httpDeleteSync : " + hideUrlCredentials(sUrl));
        // The JS timeout arrives as a Double and is truncated, so 1500.7 becomes 1500 ms.
        IHHttpClient anotherClient = getClient(timeout.intValue());
        anotherClient.setCredentialsFromUrl(sUrl);
        anotherClient.setPreemtiveBasicAuth(true);

        String ret = null;
        try {
            HttpDelete request = new HttpDelete(sUrl);
            if (headers != null) {
                for (Object curKey : headers.keySet()) {
                    request.addHeader((String) curKey, headers.get(curKey).toString());
                }
            }
            ret = anotherClient.executeForResponse(request);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error calling URL " + hideUrlCredentials(sUrl), e);
        }
        return ret;
    }

    /**
     * Default timeout of 60000 ms, with no extra headers.
     */
    public String httpGetSync(String sUrl) {
        return httpGetSync(sUrl, null, 60000.0);
    }

    public String httpGetSync(String sUrl, Object params) {
        return httpGetSync(sUrl, params, 60000.0);
    }

    public String httpGetSync(String sUrl, Object params, Double timeout) {
        // params is an optional JS object of header names to values; each value is sent in its
        // toString form.
        HashMap headers = (HashMap) ConvertJsValueForJava.convertValueForJava(params);

        IHUtils.logDebug(TAG, "httpGetSync : " + hideUrlCredentials(sUrl));
        IHHttpClient anotherClient = getClient(timeout.intValue());
        // Credentials embedded in the URL are taken on every call, and Basic auth is sent with the
        // first request instead of after a 401 challenge.
        anotherClient.setCredentialsFromUrl(sUrl);
        anotherClient.setPreemtiveBasicAuth(true);

        String ret = null;
        try {
            HttpGet request = new HttpGet(sUrl);
            if (headers != null) {
                for (Object curKey : headers.keySet()) {
                    request.addHeader((String) curKey, headers.get(curKey).toString());
                }
            }
            // Returns the body text from executeForResponse; any exception, timeouts included, is
            // logged with the URL masked and gives null.
            ret = anotherClient.executeForResponse(request);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error calling URL " + hideUrlCredentials(sUrl), e);
        }
        return ret;
    }

    public String httpPostHeadRawSync(String sUrl, String postBody, Object params) {
        // 60000 ms default; the timeout here is an Integer, unlike the Double taken by the GET,
        // DELETE and PUT variants.
        return httpPostHeadRawSync(sUrl, postBody, params, 60000);
    }

    public String httpPostHeadRawSync(String sUrl, String postBody, Object params, Integer timeout) {
        HashMap headers = (HashMap) ConvertJsValueForJava.convertValueForJava(params);

        IHUtils.logDebug(TAG, "httpPostHeadRawSync : " + hideUrlCredentials(sUrl));
        IHHttpClient anotherClient = getClient(timeout);

        anotherClient.setCredentialsFromUrl(sUrl);
        anotherClient.setPreemtiveBasicAuth(true);

        String ret = null;
        try {
            HttpPost request = new HttpPost(sUrl);
            if (headers != null) {
                for (Object curKey : headers.keySet()) {
                    request.addHeader((String) curKey, headers.get(curKey).toString());
                }
            }
            // postBody is sent verbatim as a StringEntity, so any Content-Type the server needs
            // must come in params.
            request.setEntity(new StringEntity(postBody));
            ret = anotherClient.executeForResponse(request);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error calling URL " + hideUrlCredentials(sUrl), e);
        }
        return ret;
    }

    public String httpPostHeadSync(String sUrl, Object postElem, Object params) {
        return httpPostHeadSync(sUrl, postElem, params, 60000);
    }

    /**
     * Form-encodes postElem: {a:"1", b:"x y"} becomes a=1&b=x+y, in the map's iteration order,
     * then posts it through httpPostHeadRawSync. Values must be strings or the cast fails before
     * any request; if encoding fails the body is empty but the request still goes out.
     */
    public String httpPostHeadSync(String sUrl, Object postElem, Object params, Integer timeout) {
        HashMap postVars = (HashMap) ConvertJsValueForJava.convertValueForJava(postElem);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

        for (Object curKey : postVars.keySet()) {
            nameValuePairs.add(new BasicNameValuePair((String) curKey, (String) postVars.get(curKey)));
        }

        String postBody = "";
        try {
            postBody = EntityUtils.toString(new UrlEncodedFormEntity(nameValuePairs));
        } catch (Exception ex) {
            IHUtils.logWarnWithError(TAG, "Could not encode", ex);
        }

        return httpPostHeadRawSync(sUrl, postBody, params, timeout);
    }

    /**
     * Form POST without extra headers.
     */
    public String httpPostSync(String sUrl, Object postElem, Integer timeout) {
        return httpPostHeadSync(sUrl, postElem, null, timeout);
    }

    public String httpPutHeadSync(String sUrl, String postBody, Object params) {
        return httpPutHeadSync(sUrl, postBody, params, 60000.0);
    }

    /**
     * Unlike GET and DELETE, header values are cast to String rather than converted with toString,
     * so every value in params must already be a string; the response body is also logged at debug
     * level.
     */
    public String httpPutHeadSync(String sUrl, String postBody, Object params, Double timeout) {
        HashMap headers = (HashMap) ConvertJsValueForJava.convertValueForJava(params);

        IHUtils.logDebug(TAG, "httpPutHeadSync : " + hideUrlCredentials(sUrl));
        IHHttpClient anotherClient = getClient(timeout.intValue());

        anotherClient.setCredentialsFromUrl(sUrl);
        anotherClient.setPreemtiveBasicAuth(true);

        String ret = null;
        try {
            HttpPut request = new HttpPut(sUrl);
            if (headers != null) {
                for (Object curKey : headers.keySet()) {
                    request.addHeader((String) curKey, (String) headers.get(curKey));
                }
            }
            request.setEntity(new StringEntity(postBody));
            ret = anotherClient.executeForResponse(request);
            IHUtils.logDebug(TAG, "httpPutHeadSync ret : " + ret);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error calling URL " + hideUrlCredentials(sUrl), e);
        }
        return ret;
    }

    /**
     * Script-facing logger: messages are tagged with mUniqueId, or with STATIC when the connector
     * has no id.
     */
    public void ih_log(String message) {
        if (mUniqueId != null)
            IHUtils.logDebug(TAG, mUniqueId + " - " + message);
        else
            IHUtils.logDebug(TAG, "STATIC - " + message);
    }

    public Object internalParam(String name) {
        return mIHm.getInternalParam(name);
    }

    public boolean isRemote() {
        return isRemoteImpl();
    }

    @Override
    public boolean launchCustomAction(final IHDevice dev, final CustomAction ca, final String pushedButton) {
        // Returns true at once; the script's launchCustomAction runs on a background task, and its
        // boolean outcome reaches callback.deviceActionFeedback when the task completes. The
        // script receives its device id, the action id and pushedButton.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(dev), ca.getId(), pushedButton};
                return callOneJsFunction("launchCustomAction", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    @Override
    public boolean launchScene(final DevScene sc) {
        // Same asynchronous pattern with only the scene's script id as argument.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(sc)};
                return callOneJsFunction("launchScene", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public String md5(String message) {
        // DigestUtils hashes the string's UTF-8 bytes; the 16-byte digest is hex-encoded in
        // lowercase, 32 characters long.
        byte[] messageDigest = org.apache.commons.codec.digest.DigestUtils.md5(message);
        return new String(org.apache.commons.codec.binary.Hex.encodeHex(messageDigest));
    }

    // Lit une variable globale du code JS
    public Object obtainJsObject(String variableJs) {
        // Reads a top-level script variable, e.g. conn_name, from the shared scope and runs it
        // through jsToJava and ConvertJsValueForJava; the metadata getters cast the result.
        return ConvertJsValueForJava.convertValueForJava(Context.jsToJava(jsScope.get(variableJs, jsScope), Object.class));
    }

    @Override
    public boolean pulseShutter(final DevShutter sw, final int updown) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                boolean param2;
                // updown 1 maps to true; 0, -1 or any other value maps to false.
                if (updown == 1)
                    param2 = true;
                else
                    param2 = false;
                Object[] params = new Object[]{getDevId(sw), param2};
                return callOneJsFunction("pulseShutter", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void removeSetting(String key) {
        // Uses the same getSharedPreferences() store as the Str helpers; commit writes
        // synchronously on the calling thread.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Opens a socket with timeout as both connect and read timeout, sends command followed by
     * CRLF, then reads lines until one passes the JSON check above or timeout ms have passed since
     * sending.
     */
    public String sendOverTCP(String host, int port, String command, int timeout) {
        IHUtils.logErrorMessage(TAG, "sendOverTCP");
        IHUtils.logErrorMessage(TAG, "message = " + command);
        Socket socket = null;
        String result = "";
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            if (out.checkError() == false) {
                out.print(command);
                out.print("\r\n");
                out.flush();
                long ts = new Date().getTime();

                while (true) {
                    try {
                        // The elapsed-time check runs only between reads and each read can block
                        // up to timeout. With timeout 2000 and a silent peer, the read times out
                        // after about 2000 ms, the loop comes round and this check breaks.
                        if (new Date().getTime() > ts + timeout) {
                            IHUtils.logErrorMessage(TAG, "Timeout loop readLine -> break loop");
                            break;
                        }

                        // Lines that fail the check, such as unsolicited notifications, are read
                        // past; the last line read is what gets returned, matching or not.
                        result = in.readLine();
                        if (checkJsonResultYeelight(result))
                            break;
                    } catch (SocketTimeoutException e) {
                        IHUtils.logErrorMessage(TAG, "Timeout socket readLine -> new readLine");
                    }
                }

            } else
                IHUtils.logErrorMessage(TAG, "Error sendOverTCP : out is null");
            // Normal exit; the finally closes the socket again, which has no effect on a closed
            // socket.
            socket.close();
            return result;

        } catch (Exception e) {
            IHUtils.logError(TAG, "Error Send Command Socket : ", e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only when an exception escaped the exchange, e.g. a refused connection; it is
        // logged and the script gets "".
        return "";
    }

    public String sendUDPMessage(String Ip, int port, String message, int timeout) {
        // Sends one datagram and returns the first reply received within timeout, as UdpClient
        // reports it.
        String response = UdpClient.sendAndReceiveFirst(Ip, port, message, timeout);
        return response;

    }

    @Override
    public boolean setAlarmStateStatus(final DevAlarmState sw, final CustomAction status, final String pincode) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The script receives its device id, the chosen state's id and the pincode as
                // typed.
                Object[] params = new Object[]{getDevId(sw), status.getId(), pincode};
                return callOneJsFunction("setAlarmStateStatus", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    @Override
    public boolean setArmed(final ASecuritySensor ss, final boolean newVal) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The armed flag goes to the script's setArmed together with the script id.
                Object[] params = new Object[]{getDevId(ss), newVal};
                return callOneJsFunction("setArmed", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
            }
        }.launch();
        return true;
    }

    /**
     * Stores the link target of a camera-link device; other types are logged.
     */
    public void setCameraLinkUrl(String devIdStr, String camUrl) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof DevCameraLink))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setCameraLinkUrl");
        else
            ((DevCameraLink) curDevice).setLinkURL(camUrl);
    }

    /**
     * Both URLs are applied only when applyToHttp is true; with false the call changes nothing.
     */
    public void setCameraUrls(String devIdStr, String picUrl, String httpUrl, boolean applyToHttp) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof DevCamera))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setCameraUrls");
        else {
            DevCamera dCamera = (DevCamera) curDevice;
            if (applyToHttp) {
                dCamera.setSnapshotURL(picUrl);
                dCamera.setURL(httpUrl);
            }
        }
    }

    @Override
    public boolean setColorValue(final DevRGBLight device, final int colorARGBValue) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The color goes to the script as eight lowercase hex digits in ARGB order: opaque
                // orange 0xFFFF8800 gives "ffff8800" and 0 gives "00000000". %X prints an int's
                // unsigned bit pattern, so negative ARGB ints format correctly, and
                // device_setRGBColor accepts this same form.
                String result = String.format("%08X", (colorARGBValue & 0xFFFFFFFF)).toLowerCase();
                Object[] params = new Object[]{getDevId(device), result};
                return callOneJsFunction("setRGBColor", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    /**
     * Stores a free-form parameter that getDeviceParam reads back; unknown ids are ignored.
     */
    public void setDeviceParam(String devIdStr, String paramId, String paramValue) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (curDevice != null)
            curDevice.setParam(paramId, paramValue);
    }

    public void setDimmerLevel(String deviceId, Integer value) {
        setDimmerLevel(deviceId, value, 0L);
    }

    public void setDimmerLevel(String deviceId, Integer value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        // Any device implementing IDimmableDevice is accepted, not one concrete class.
        if (!(curDevice instanceof IDimmableDevice))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setDimmerLevel");
        else
            ((IDimmableDevice) curDevice).setDimValue(value, false);
    }

    @Override
    public boolean setDimmerValue(final IDimmableDevice sw, final int dimValue) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The cast works because every dimmable device passed here is also an IHDevice;
                // dimValue goes to the script unchanged.
                Object[] params = new Object[]{getDevId((IHDevice) sw), dimValue};
                return callOneJsFunction("setDimmerValue", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setLockStatus(String deviceId, Boolean value) {
        setLockStatus(deviceId, value, 0L);
    }

    public void setLockStatus(String deviceId, Boolean value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        // Updates the cached lock state; other device types are logged.
        if (!(curDevice instanceof DevLock))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setLockStatus");
        else
            ((DevLock) curDevice).setStatus(value, false);
    }

    @Override
    public boolean setLockStatusFromUI(final DevLock sw, final boolean newStatus) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The UI-side lock command calls the script's setLockStatusFromUI, while the
                // setLockStatus overloads are what the script calls to report state.
                Object[] params = new Object[]{getDevId(sw), newStatus};
                return callOneJsFunction("setLockStatusFromUI", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setMultiSensorStringValue(String deviceId, String key, String value) {
        setMultiSensorStringValue(deviceId, key, value, 0L);
    }

    public void setMultiSensorStringValue(String deviceId, String key, String value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        // Expects an existing id, since the error message reads the device's class.
        if (!(curDevice instanceof IMultiSensorDevice))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setMultiSensorStringValue " + curDevice.getClass().getSimpleName() + " / " + curDevice.getUniqueId());
        else {
            IMultiSensorDevice itemToExpose = (IMultiSensorDevice) curDevice;
            itemToExpose.setMultiSensorStringValue(key, value);
        }
    }

    public void setMultiSensorUnit(String deviceId, String key, String value) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        // Here an unknown id is reported separately from a wrong device type.
        if (curDevice == null)
            IHUtils.logErrorMessage(TAG, "Error : bad device ID for setMultiSensorUnit " + deviceId);
        else if (!(curDevice instanceof IMultiSensorDevice))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setMultiSensorUnit " + curDevice.getClass().getSimpleName() + " / " + curDevice.getUniqueId());
        else {
            IMultiSensorDevice itemToExpose = (IMultiSensorDevice) curDevice;
            itemToExpose.setMultiSensorUnit(key, value);
        }
    }

    public void setMultiSensorValue(String deviceId, String key, Object value) {
        setMultiSensorValue(deviceId, key, value, 0L);
    }

    public void setMultiSensorValue(String deviceId, String key, Object value, Long lDelay) {

        // Only Double values are accepted, checked before the lookup; a String "21.5" is rejected
        // with a log rather than parsed.
        if (!(value instanceof Double)) {
            IHUtils.logErrorMessage(TAG, "Error : bad value type for setMultiSensorValue");
            return;
        }
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (curDevice == null || (curDevice instanceof IMultiSensorDevice) == false)
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setMultiSensorValue");
        else {
            IMultiSensorDevice itemToExpose = (IMultiSensorDevice) curDevice;
            Double simpleValue = (Double) value;
            itemToExpose.setMultiSensorValue(key, simpleValue);
        }
    }

    /**
     * Each entry needs id and name. subtitle, duration and icon are set in separate tries so one
     * bad field does not block the others, while timestamp, desc and link share one try, so a
     * failure in desc leaves link unset. A missing timestamp becomes the text "null" through
     * String.valueOf.
     */
    public void setMultiSwitchAvailableValues(String devIdStr, Object msStatusObj) {
        HashMap aValues = (HashMap) ConvertJsValueForJava.convertValueForJava(msStatusObj);
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof DevMultiSwitch))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setMultiSwitchAvailableValues");
        else {
            DevMultiSwitch curSwitch = (DevMultiSwitch) curDevice;

            LinkedHashMap<String, CustomAction> lmAvailableValues = new LinkedHashMap<String, CustomAction>();
            for (Object key : aValues.keySet()) {
                CustomAction cAction = new CustomAction(((HashMap) aValues.get(key)).get("id").toString(), ((HashMap) aValues.get(key)).get("name").toString());
                HashMap customAction = (HashMap) aValues.get(key);
                try {
                    cAction.setSubtitle((String) customAction.get("subtitle"));
                } catch (Exception ex) {
                }
                try {
                    cAction.setDuration((String) customAction.get("duration"));
                } catch (Exception ex) {
                }
                try {
                    cAction.setThumbnail((String) customAction.get("icon"));
                } catch (Exception ex) {
                }
                try {
                    cAction.setTimestamp(String.valueOf(customAction.get("timestamp")));
                    cAction.setDesc((String) customAction.get("desc"));
                    cAction.setLink((String) customAction.get("link"));
                } catch (Exception ex) {
                    IHUtils.logWarnWithError(TAG, "Error setting CA val", ex);
                }
                // Keyed by id: a repeated id keeps the last entry, placed where the first one was
                // inserted.
                lmAvailableValues.put(((HashMap) aValues.get(key)).get("id").toString(), cAction);
            }

            curSwitch.setAvailableValues(lmAvailableValues);
        }
    }

    @Override
    public boolean setMultiSwitchStatus(final DevMultiSwitch sw, final CustomAction status) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // Sends the chosen value's id, not its display name.
                Object[] params = new Object[]{getDevId(sw), status.getId()};
                return callOneJsFunction("setMultiSwitchStatus", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setMultiSwitchValue(String deviceId, String value) {
        setMultiSwitchValue(deviceId, value, 0L);
    }

    public void setMultiSwitchValue(String deviceId, String value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevMultiSwitch))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setMultiSwitchValue");
        else
            ((DevMultiSwitch) curDevice).setStatus(value);
    }

    public void setPath(String devIdStr, String path) {
        setPath(devIdStr, path, null);
    }

    /**
     * Sets the image path and the headers to send with it on an open-data image device; the
     * two-argument form passes null headers.
     */
    public void setPath(String devIdStr, String path, Object headersObj) {
        HashMap httpHeaders = (HashMap) ConvertJsValueForJava.convertValueForJava(headersObj);
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevOpenDataImage)) {
            DevOpenDataImage curDev = (DevOpenDataImage) curDevice;
            curDev.setPath(path);
            curDev.setHeaders(httpHeaders);
        } else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setPath");
    }

    @Override
    public boolean setPlayerAction(final DevPlayer sw, final String action) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The action string is forwarded verbatim to the script.
                Object[] params = new Object[]{getDevId(sw), action};
                return callOneJsFunction("setPlayerAction", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setPlayerMutedValue(String devIdStr, String mutedVal) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        // Only the exact text "true" mutes; "TRUE", "1" or any other text unmutes.
        if ((curDevice instanceof DevPlayer))
            ((DevPlayer) curDevice).setMuted(mutedVal.equals("true"));
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setPlayerMutedValue");
    }

    @Override
    public boolean setPlayerProgressSliderValue(final DevPlayer sw, final Double percent) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // Math.round turns the Double percentage into a long, so 42.5 is sent as 43 and
                // 42.4 as 42; the volume slider below does the same.
                Object[] params = new Object[]{getDevId(sw), Math.round(percent)};
                return callOneJsFunction("setPlayerProgressSliderValue", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setPlayerProgressValue(String devIdStr, Integer currentTime, Integer totalTime) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        // Both integers are widened to Double for the player model.
        if ((curDevice instanceof DevPlayer))
            ((DevPlayer) curDevice).setPlayerProgressValue(Double.valueOf(currentTime.doubleValue()), Double.valueOf(totalTime.doubleValue()));
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setPlayerProgressValue");
    }

    @Override
    public boolean setPlayerVolumeSliderValue(final DevPlayer sw, final Double percent) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(sw), Math.round(percent)};
                return callOneJsFunction("setPlayerVolumeSliderValue", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setPlayerVolumeValue(String devIdStr, Integer volVal) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevPlayer))
            ((DevPlayer) curDevice).setPlayerVolumeValue(Double.valueOf(volVal.doubleValue()));
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setPlayerVolumeValue");
    }

    public void setRemoteState(String deviceId, int value) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevRemoteRocker1))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setRemoteState");
        else
            ((DevRemoteRocker1) curDevice).setRemoteState(value);
    }

    public void setSecuritySensorArmed(String deviceId, Boolean value) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof ASecuritySensor))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setSecuritySensorArmed");
        else
            ((ASecuritySensor) curDevice).setArmed(value);
    }

    /**
     * The script reports seconds and the device stores milliseconds: 90 becomes 90000.
     */
    public void setSecuritySensorLastTrip(String deviceId, Long value) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof ASecuritySensor))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setSecuritySensorLastTrip");
        else
            ((ASecuritySensor) curDevice).setLastTrip(value * 1000L);
    }

    public void setSecuritySensorTripped(String deviceId, Boolean value) {
        setSecuritySensorTripped(deviceId, value, 0L);
    }

    public void setSecuritySensorTripped(String deviceId, Boolean value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof ASecuritySensor))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setSecuritySensorTripped");
        else
            ((ASecuritySensor) curDevice).setTripped(value);
    }

    public void setSetting_Bool(String key, boolean val) {
        // Writes to the file named by mUniqueId with commit, which returns only after the write is
        // stored; getSetting_Bool reads the same file.
        SharedPreferences.Editor edit = mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, val);
        edit.commit();
    }

    public void setSetting_Int(String key, int val) {
        SharedPreferences.Editor edit = mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE).edit();
        edit.putInt(key, val);
        edit.commit();
    }

    public void setSetting_Str(String key, String val) {
        // Goes through getSharedPreferences() like getSetting_Str, so a string written here reads
        // back there.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, val);
        edit.commit();
    }

    @Override
    public boolean setShutterPosition(final DevShutter sh, final Integer posValue) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // posValue goes to the script's setShutterPosition unchanged, with the script id.
                Object[] params = new Object[]{getDevId(sh), posValue};
                return callOneJsFunction("setShutterPosition", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setSimpleSensorUnit(String deviceId, String unit) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (curDevice == null)
            IHUtils.logErrorMessage(TAG, "Error : bad device ID for setSimpleSensorValue " + deviceId);
        else if (!(curDevice instanceof ISimpleSensorDevice)) {
            // A device lacking the simple-sensor interface but being a generic sensor still takes
            // the unit, with DATA_TYPE_UNKNOWN as its data type.
            if (curDevice instanceof DevGenericSensor)
                ((DevGenericSensor) curDevice).updateUnitFromBox(Unit.DATA_TYPE_UNKNOWN, unit);
            else
                IHUtils.logErrorMessage(TAG, "Error : bad device type for setSimpleSensorValue " + curDevice.getClass().getSimpleName() + " / " + curDevice.getUniqueId());
        } else {
            ISimpleSensorDevice itemToExpose = (ISimpleSensorDevice) curDevice;
            itemToExpose.setSensorUnit(unit);
        }
    }

    public void setSimpleSensorValue(String deviceId, Object value) {
        setSimpleSensorValue(deviceId, value, 0L);
    }

    public void setSimpleSensorValue(String deviceId, Object value, Long lDelay) {
        // Checks run in order: null value, non-Double value, unknown id, wrong type; only a Double
        // for a simple-sensor device is stored.
        if (value == null)
            IHUtils.logErrorMessage(TAG, "Error : null value for setSimpleSensorValue");
        else if (!(value instanceof Double)) {
            IHUtils.logErrorMessage(TAG, "Error : bad value type for setSimpleSensorValue " + value.getClass().getSimpleName());
        } else {
            IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
            if (curDevice == null)
                IHUtils.logErrorMessage(TAG, "Error : bad device id for setSimpleSensorValue " + deviceId);
            else if ((curDevice instanceof ISimpleSensorDevice) == false) {
                IHUtils.logErrorMessage(TAG, "Error : bad device type for setSimpleSensorValue " + curDevice.getClass().getSimpleName() + " / " + curDevice.getUniqueId());
            } else {
                ISimpleSensorDevice itemToExpose = (ISimpleSensorDevice) curDevice;
                Double simpleValue = (Double) value;
                itemToExpose.setSensorValue(simpleValue);
            }
        }
    }

    public void setStatusPlayer(String devIdStr, boolean statusVal) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevPlayer))
            ((DevPlayer) curDevice).setStatusPlayer(statusVal);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setStatusPlayer");
    }

    public void setStringDataValue(String deviceId, String value) {
        setStringDataValue(deviceId, value, 0L);
    }

    /**
     * Targets DevGenericData, while setStringSensorValue targets DevGenericSensor; both expect an
     * existing id, since their error message reads the device class.
     */
    public void setStringDataValue(String deviceId, String value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevGenericData))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setStringSensorValue " + curDevice.getClass().getSimpleName() + " / " + curDevice.getUniqueId());
        else {
            DevGenericData lDev = (DevGenericData) curDevice;
            lDev.setValue(value);
        }
    }

    public void setStringSensorValue(String deviceId, String value) {
        setStringSensorValue(deviceId, value, 0L);
    }

    public void setStringSensorValue(String deviceId, String value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevGenericSensor))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setStringSensorValue " + curDevice.getClass().getSimpleName() + " / " + curDevice.getUniqueId());
        else {
            DevGenericSensor lDev = (DevGenericSensor) curDevice;
            lDev.setValue(value);
        }
    }

    public void setSwitchStatus(String deviceId, Boolean value) {
        setSwitchStatus(deviceId, value, 0L);
    }

    /**
     * value.equals(Boolean.TRUE) maps true to on and false to off.
     */
    public void setSwitchStatus(String deviceId, Boolean value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevSwitch))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setSwitchStatus");
        else
            ((DevSwitch) curDevice).setStatus(value.equals(Boolean.TRUE), false);
    }

    @Override
    public boolean setSwitchStatus(final DevSwitch sw, final boolean newStatus) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(sw), newStatus};
                return callOneJsFunction("setSwitchStatusFromUI", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    @Override
    public boolean setThermostatEnergyMode(final DevThermostat th, final CustomAction mode) {
        // The previous energy is saved before the task starts so a refusal can restore it.
        // Rollback happens only when the script returns false: the boolean is boxed through
        // Boolean.valueOf, so the identity test with Boolean.FALSE holds, and a null or
        // non-boolean result counts as success.
        final CustomAction prevMode = th.getEnergy();
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(th), mode.getId()};
                // Script functions for the thermostat commands carry a system_ prefix.
                return callOneJsFunction("system_setThermostatEnergyMode", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
                if ((result == Boolean.FALSE) && (prevMode != null)) {
                    th.setEnergy(prevMode.getId());
                }
            }
        }.launch();
        return true;
    }

    @Override
    public boolean setThermostatFanMode(final DevThermostat th, final CustomAction mode) {
        // Same save-and-restore pattern as the energy mode, using the fan setting.
        final CustomAction prevMode = th.getFan();
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(th), mode.getId()};
                return callOneJsFunction("system_setThermostatFanMode", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
                if ((result == Boolean.FALSE) && (prevMode != null)) {
                    th.setFan(prevMode.getId());
                }
            }
        }.launch();
        return true;
    }

    @Override
    public boolean setThermostatMode(final DevThermostat th, final CustomAction mode) {
        // Same save-and-restore pattern, using the thermostat mode.
        final CustomAction prevMode = th.getMode();
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(th), mode.getId()};
                return callOneJsFunction("system_setThermostatMode", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
                if ((result == Boolean.FALSE) && (prevMode != null)) {
                    th.setMode(prevMode.getId());
                }
            }
        }.launch();
        return true;
    }

    @Override
    public boolean setThermostatSetPoint(final DevThermostat th, final int setpointidx, final Double setpoint) {
        // Only the set point at this index is saved; the script receives (id, value, index) in
        // that order.
        final Double prevValue = th.getSetPoint(setpointidx);

        IHAsyncTask<Object, Void, Boolean> task = new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(th), setpoint.doubleValue(), setpointidx};
                return callOneJsFunction("system_setThermostatSetPoint", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
                if ((result == Boolean.FALSE) && (prevValue != null)) {
                    th.setSetPoint(setpointidx, prevValue);
                }
            }
        };
        task.launch();
        return true;
    }

    /**
     * Stores the URL of a web device; other types are logged.
     */
    public void setURL(String devIdStr, String URL) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if (!(curDevice instanceof DevWeb))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setURL");
        else
            ((DevWeb) curDevice).setURL(URL);
    }

    public void setValveStatus(String deviceId, Boolean value) {
        setValveStatus(deviceId, value, 0L);
    }

    public void setValveStatus(String deviceId, Boolean value, Long lDelay) {
        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + deviceId);
        if (!(curDevice instanceof DevValve))
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setValveStatus");
        else
            ((DevValve) curDevice).setStatus(value, false);
    }

    @Override
    public boolean setValveStatusFromUI(final DevValve sw, final boolean newStatus) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                Object[] params = new Object[]{getDevId(sw), newStatus};
                // The UI-side valve command calls the script's setValveStatusFromUI, while
                // setValveStatus is what the script calls to report state.
                return callOneJsFunction("setValveStatusFromUI", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();
        return true;
    }

    public void setinfosPlayer(String devIdStr, Object infoComp) {
        // The info object is converted to a map and handed whole to the player as its current
        // item.
        HashMap<String, String> fileData = (HashMap<String, String>) ConvertJsValueForJava.convertValueForJava(infoComp);

        IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + devIdStr);
        if ((curDevice instanceof DevPlayer))
            ((DevPlayer) curDevice).setItem((HashMap) fileData);
        else
            IHUtils.logErrorMessage(TAG, "Error : bad device type for setPlayerProgressValue");
    }

    public String sha1(String message) {
        // Lowercase hex of the SHA-1 digest of the UTF-8 bytes, 40 characters; sha512 below gives
        // 128.
        byte[] messageDigest = org.apache.commons.codec.digest.DigestUtils.sha1(message);
        return new String(org.apache.commons.codec.binary.Hex.encodeHex(messageDigest));
    }

    public String sha512(String message) {
        byte[] messageDigest = org.apache.commons.codec.digest.DigestUtils.sha512(message);
        return new String(org.apache.commons.codec.binary.Hex.encodeHex(messageDigest));
    }

    /**
     * Blocks whichever thread the script runs on, e.g. a refresh worker; an interrupt ends the
     * sleep early and is logged.
     */
    public void sleepThread(int millis) {
        try {
            Thread.sleep(millis, 0);
        } catch (Exception ex) {
            IHUtils.logWarnWithError(TAG, "Interrupted", ex);
        }
    }

    @Override
    public void startRefresh() {
        // No loop starts when one already runs or when the script's rate is 0 or negative; the
        // first refresh comes 500 ms after this call and later ones at the script's rate.
        if (mRefreshing || getRefreshRate() <= 0)
            return;
        if (mRefreshHandler == null)
            mRefreshHandler = new Handler();
        mRefreshHandler.postDelayed(mRefreshRunnable, 500);
        mRefreshing = true;
    }

    @TargetApi(16)
    public void startSSDP(Integer timeout, String type) {
        // Blocks the caller for the whole window: discovery starts, the thread sleeps timeout ms,
        // where null or non-positive means 6000, then discovery stops; read the results afterwards
        // with getSSDPDevices.
        startDiscoverySSDP(type);
        if (timeout == null || timeout <= 0)
            timeout = 6000;
        try {
            Thread.sleep(timeout, 0);
        } catch (Exception ex) {
            IHUtils.logWarnWithError(TAG, "Interrupted", ex);
        }
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    public void startUPNP(Integer timeout) {
    }

    @Override
    public void stopRefresh() {
        // Removes pending posts of the runnable; a refresh task already running finishes, but
        // since mRefreshing is false it does not repost.
        if (mRefreshHandler != null && mRefreshRunnable != null)
            mRefreshHandler.removeCallbacks(mRefreshRunnable);

        mRefreshing = false;
    }

    @TargetApi(16)
    public void stopSSDP() {
        // Stops the last listener that was started, and does nothing if discovery was never
        // started.
        if (mDiscoveryListener != null)
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    @Override
    public boolean stopShutter(final DevShutter sw) {
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                // The script's stopShutter receives only the script id.
                Object[] params = new Object[]{getDevId(sw)};
                return callOneJsFunction("stopShutter", params);
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.deviceActionFeedback(result, null);
            }
        }.launch();
        return true;
    }

    public void toast(final String message, final boolean isLong) {
        // Posted to the UI thread of the current activity, so scripts may call it from worker
        // threads.
        mIHm.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mIHm.getContext(), message, (isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
            }
        });
    }

    public String wssSendMessageAsync(String wsURL, String authMsg, String wsMsg, String expectedReply, Double timeoutMs) {
        if (ihWsClient == null) {
            // The client is created on first use with this call's URL, auth message and timeout;
            // later calls reuse it, so their wsURL, authMsg and timeoutMs only matter once it is
            // replaced.
            ihWsClient = new WebSocketClient(wsURL, authMsg, timeoutMs.intValue());
        }
        // expectedReply replaces the previous one on the client each call, before connecting.
        ihWsClient.matchText = expectedReply;
        boolean newConn = ihWsClient.ensureConnected();

        // The message is sent only when ensureConnected returned true and the socket is open;
        // otherwise a new client replaces the old one, null is returned, and the next call uses
        // the new client.
        if(newConn && ihWsClient.socket.isOpen())
            return ihWsClient.sendRequest(wsMsg);
        else
            ihWsClient = new WebSocketClient(wsURL, authMsg, timeoutMs.intValue());
        return null;
    }

    public String xml2json(String xmlString) {
        try {
            // Empty input returns "" without parsing; any exception prints its stack trace and
            // returns null.
            if (!xmlString.equals("")) {
                b.a.a.b_2.a_2 lReader = new b.a.a.b_2.a_2(xmlString);
                return lReader.a().toString();
            }
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /* Classe UPNP */
    protected class BrowseRegistryListener extends org.fourthline.cling.registry.DefaultRegistryListener {

        /**
         * Flattens a UPnP device into string fields named after the UPnP description (modelName,
         * udn, friendlyName and so on); optional URIs are added only when present.
         */
        public void deviceAdded(final org.fourthline.cling.model.meta.Device device) {

            // On ajoute ce device à la liste
            HashMap<String, String> newMap = new HashMap<String, String>();
            try {
                newMap.put("modelDescription", device.getDetails().getModelDetails().getModelDescription());
                newMap.put("modelNumber", device.getDetails().getModelDetails().getModelNumber());
                newMap.put("manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());
                if (device.getDetails().getManufacturerDetails().getManufacturerURI() != null)
                    newMap.put("manufacturerURL", device.getDetails().getManufacturerDetails().getManufacturerURI().toString());
                newMap.put("deviceType", device.getType().toString());
                newMap.put("udn", device.getIdentity().getUdn().toString());
                if (device.getDetails().getModelDetails().getModelURI() != null)
                    newMap.put("modelURL", device.getDetails().getModelDetails().getModelURI().toString());
                newMap.put("friendlyName", device.getDetails().getFriendlyName());
                newMap.put("modelName", device.getDetails().getModelDetails().getModelName());
                RemoteDeviceIdentity lRoot = (RemoteDeviceIdentity) device.getIdentity();
                // baseURL prefers the descriptor URL of the remote identity, then the device's
                // declared base URL, then "".
                if (lRoot.getDescriptorURL() != null)
                    newMap.put("baseURL", lRoot.getDescriptorURL().toString());
                else if (device.getDetails().getBaseURL() != null)
                    newMap.put("baseURL", device.getDetails().getBaseURL().toString());
                else
                    newMap.put("baseURL", "");
                // Stored under the UDN string, so a device seen again replaces its earlier entry;
                // any missing detail throws into the catch and that device is not stored.
                upnpDevices.put(newMap.get("udn"), newMap);
                IHUtils.logDebug(TAG, "UPNP Device discovered : " + device.toString());
            } catch (Exception e) {
                IHUtils.logWarn(TAG, "Could not add discovered UPNP device " + device.toString());
            }
        }

        /**
         * Removal is only logged; entries stay in upnpDevices.
         */
        public void deviceRemoved(final org.fourthline.cling.model.meta.Device device) {
            IHUtils.logDebug(TAG, "Device removed");
        }

        @Override
        public void localDeviceAdded(final Registry registry, final LocalDevice device) {
            // Local and remote additions share the deviceAdded path.
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(final Registry registry, final LocalDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(final Registry registry, final org.fourthline.cling.model.meta.RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(final Registry registry, final org.fourthline.cling.model.meta.RemoteDevice device, final Exception ex) {
            // A failed discovery is treated like a removal, which only logs.
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, org.fourthline.cling.model.meta.RemoteDevice device) {
            // The start of a device's discovery is treated like an addition, so it is stored as
            // soon as discovery of it begins.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(final Registry registry, final org.fourthline.cling.model.meta.RemoteDevice device) {
            deviceRemoved(device);
        }
    }
}
