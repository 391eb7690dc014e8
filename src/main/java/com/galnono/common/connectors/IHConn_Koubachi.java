/*
 * Connects the app to the Koubachi plant-care web API. It turns the user's plants into plant
 * devices grouped by location, keeps their advice and sensor readings current, sends care actions
 * and returns reading histories for graphs. The cached plants list is the shared state:
 * getPlantsList fills it from a JSON copy kept in SharedPreferences or from the network, savePrefs
 * writes that copy back, and clearCache drops both. getGroups has to run before getDevices,
 * because getDevices only looks up location groups and skips any plant whose group does not exist.
 * startRefresh then runs a Handler loop that calls refreshDevicesStatus in the background and
 * matches the results to devices by the same unique IDs.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.KoubachiConfWizardActivity;
import com.galnono.common.conf.KoubachiPrefsFragment;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.koubachi.KoubachiDataPoint;
import com.galnono.common.connectors.koubachi.KoubachiDevice;
import com.galnono.common.connectors.koubachi.KoubachiDevicesList;
import com.galnono.common.connectors.koubachi.KoubachiPlant;
import com.galnono.common.connectors.koubachi.KoubachiPlantsList;
import com.galnono.common.connectors.koubachi.KoubachiReadings;
import com.galnono.common.connectors.koubachi.KoubachiUser;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class IHConn_Koubachi extends IHConnector implements ICustomActionHandler, IGraphableHandler {
    // Activity used for creating/editing the connector.
    public static final Class<?> CONN_WIZARD = KoubachiConfWizardActivity.class;
    // Resources of the connector.
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_koubachi_description;
    public static int CONN_ICON = ResourceIds.DrawableRes.system_koubachi;
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_koubachi;
    // Name of the connector.
    public static final String CONN_NAME = "Koubachi";
    /**
     * Becomes the first part of mPrefix, so every device and group ID this connector creates
     * starts with "KO_".
     */
    public static final String CONN_SHORTNAME = "KO";

    // General/static stuff
    private static final String TAG = "IH_Conn_Koubachi";
    /**
     * Sent as app_key with every request built by the String overload of sendRequestToKoubachi and
     * by testConnection.
     */
    private static final String koKey = "YOUR_KOUBACHI_APP_KEY";

    // Connector-specific variables and consts
    private KoubachiPlantsList plantsList = null;

    // Optimization purpose variables, related to data fetch optimizations
    private String strPlantsList = null;

    // Handler used for auto-refresh
    private Handler mRefreshHandler = null;
    /**
     * getDevices reloads the plants list while this is set, and a successful network load in
     * getPlantsList clears it again.
     */
    private boolean mForceFullDataReload = false;

    /**
     * User credential token read from preferences and sent as user_credentials; stripKoubachiUrl
     * masks it before a URL is logged.
     */
    private String koCreds;
    /**
     * Part of mPrefix, so connectors with different IDs produce distinct device and group IDs.
     */
    private String koId;
    /**
     * When true (the default), plants with no location go into the app's default group; when
     * false, those plants are not registered.
     */
    private boolean koShowNoroom;
    /**
     * Delay in milliseconds between the end of one refresh and the start of the next; a value
     * below 500 stops automatic rescheduling after the first run.
     */
    private int refreshRate;


    // Retrieve and parse the smart devices (sensors) list from Koubachi.
    private KoubachiDevicesList getDevicesListImpl() throws ConnectorException {
        KoubachiDevicesList devicesList = null;
        String jsonResult = null;
        ObjectMapper mapper = IHUtils.createMapper();

        IHUtils.logInfo(TAG, "Getting DevicesList...");
        try {
            jsonResult = sendRequestToKoubachi("user/smart_devices");
            // A null body means the request failed or did not return HTTP 200. Every failure,
            // including bad JSON, is logged and rethrown as a ConnectorException with the same
            // localized message, so callers never get null from a failed request.
            if (jsonResult == null)
                throw new Exception(mIHm.getContext().getString(ResourceIds.StringIds.error_koubachi_data));
            devicesList = mapper.readValue(jsonResult, KoubachiDevicesList.class);

        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorMessage(TAG, "Error getting devices list");
            throw new ConnectorException(this, mIHm.getContext().getString(ResourceIds.StringIds.error_koubachi_data));
        }

        return devicesList;
    }

    // Retrieve the list of registered plants. They're configuration (structure) informations
    private boolean getPlantsList(boolean forceLoad) throws ConnectorException {
        ObjectMapper mapper = IHUtils.createMapper();
        // Cleared first so that a missing or unparsable saved copy leaves it null and forces the
        // network load below.
        plantsList = null;
        boolean loaded = false;

        // Don't force loading of static informations, load from preferences
        if (!forceLoad) {
            SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            // An empty default means nothing has been saved yet, and the prefs parse is skipped.
            strPlantsList = sharedPref.getString("koubachi_plantslist", "");
            if (!strPlantsList.equals("")) {
                IHUtils.logDebug(TAG, "Getting Config from prefs...");
                try {
                    plantsList = mapper.readValue(strPlantsList, KoubachiPlantsList.class);
                } catch (Exception e) {
                    // A corrupt saved copy is not fatal: plantsList stays null and the network
                    // load below replaces it.
                    IHUtils.logErrorMessage(TAG, "Error getting PlantsList from preference");
                }
            }
        }

        // Force loading
        if (plantsList == null) {
            // getPlantsListImpl throws on failure, so the ConnectorException reaches the caller
            // and plantsList stays null.
            plantsList = getPlantsListImpl();
            if (plantsList != null) {
                // Keeps the raw JSON so savePrefs can store exactly what the server sent.
                strPlantsList = plantsList.jsonContent;
                // Returns true only for a network load; a list read from the saved copy returns
                // false.
                loaded = true;
                mForceFullDataReload = false;
            }
        }

        return loaded;
    }

    // Retrieve the list of registered plants. They're configuration (structure) informations
    private KoubachiPlantsList getPlantsListImpl() throws ConnectorException {
        KoubachiPlantsList plantsList;
        String jsonResult = null;
        ObjectMapper mapper = IHUtils.createMapper();

        IHUtils.logDebug(TAG, "Getting PlantsList...");
        try {
            jsonResult = sendRequestToKoubachi("plants");
            if (jsonResult == null)
                throw new Exception(mIHm.getContext().getString(ResourceIds.StringIds.error_koubachi_data));
            plantsList = mapper.readValue(jsonResult, KoubachiPlantsList.class);

            // Keeps the unmodified response text so it can be saved and parsed again later without
            // another request.
            if (plantsList != null)
                plantsList.jsonContent = jsonResult;

        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorMessage(TAG, "Error getting plants list");
            throw new ConnectorException(this, mIHm.getContext().getString(ResourceIds.StringIds.error_koubachi_data));
        }

        return plantsList;
    }

    //Retrieve latest status data (every plant state, every device state) and update devices
    private void refreshDevicesStatus() throws Exception {
        KoubachiPlantsList lastStatus = null;
        KoubachiDevicesList lastDeviceStatus = null;

        try {
            // Fetches plants and sensors fresh on every call and leaves the cached plantsList
            // untouched, because advice flags and readings change between refreshes.
            lastStatus = getPlantsListImpl();
            lastDeviceStatus = getDevicesListImpl();

            if (lastStatus == null || lastDeviceStatus == null)
                throw new Exception(mIHm.getContext().getString(ResourceIds.StringIds.error_koubachi_data));

            for (KoubachiPlant lastPlantStatus : lastStatus) {
                // Get plant device for each status received and update them
                DevPlant curDev = (DevPlant) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + String.valueOf(lastPlantStatus.getId()));
                if (curDev != null) {
                    ArrayList<DevPlant.PlantAdvice> lstAdvices = new ArrayList<>();
                    // The advice list is rebuilt in full on every refresh, with one entry per kind
                    // holding its pending flag and text; only the calibration text is picked here
                    // from the flag.
                    lstAdvices.add(curDev.new PlantAdvice(6, lastPlantStatus.isCalibrationPending(), lastPlantStatus.isCalibrationPending() ? "Calibration needed" : "Calibration OK"));
                    lstAdvices.add(curDev.new PlantAdvice(1, lastPlantStatus.isWaterPending(), lastPlantStatus.getWaterInstruction()));
                    lstAdvices.add(curDev.new PlantAdvice(2, lastPlantStatus.isMistPending(), lastPlantStatus.getMistInstruction()));
                    lstAdvices.add(curDev.new PlantAdvice(3, lastPlantStatus.isFertilizerPending(), lastPlantStatus.getFertilizerInstruction()));
                    lstAdvices.add(curDev.new PlantAdvice(4, lastPlantStatus.isTemperaturePending(), lastPlantStatus.getTemperatureInstruction()));
                    lstAdvices.add(curDev.new PlantAdvice(5, lastPlantStatus.isLightPending(), lastPlantStatus.getLightInstruction()));
                    curDev.setAdvices(lstAdvices);

                    // A plant without an associated sensor has all of its sensor fields cleared in
                    // the else branch, so stale readings do not remain.
                    KoubachiDevice sensor = lastDeviceStatus.findAssociatedDevice(lastPlantStatus.getId());
                    if (sensor != null) {
                        curDev.setSensorAttached(sensor.getMacAddress());
                        // Drops everything except digits and dots, so "23.5 %" becomes "23.5". A
                        // value left empty makes Double.valueOf throw; that error is caught below
                        // and the remaining plants are not updated on this pass.
                        String strMoisture = sensor.getMoisture().replaceAll("[^0-9\\.]", "");
                        String strTemperature = sensor.getTemperature().replaceAll("[^0-9\\.]", "");
                        String strLight = sensor.getLight().replaceAll("[^0-9\\.]", "");
                        // Arguments go in the order temperature, moisture, light, which differs
                        // from the order the strings are stripped above.
                        curDev.setSensorValues(Double.valueOf(strTemperature), Double.valueOf(strMoisture), Double.valueOf(strLight));
                        curDev.setAssociatedSince(sensor.getAssociatedSince());
                        curDev.setLastTransmission(sensor.getLastTramsmission());
                        curDev.setNextTransmission(sensor.getNextTramsmission());
                    }
                    else {
                        curDev.setSensorAttached(null);
                        curDev.setSensorValues(null, null, null);
                        curDev.setAssociatedSince(null);
                        curDev.setLastTransmission(null);
                        curDev.setNextTransmission(null);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorMessage(TAG, "Error getting last status");
            // Replaces the cause with a generic localized message; the details appear only in the
            // printed stack trace.
            throw new Exception(mIHm.getContext().getString(ResourceIds.StringIds.error_koubachi_data));
        }
    }

    // Generic IHConnector constructor
    public IHConn_Koubachi(IHMain mainObj) {
        this(mainObj, null);
    }

    public IHConn_Koubachi(IHMain mainObj, String uniqueId) {
        super(mainObj, uniqueId);
        prefFragmentClass = KoubachiPrefsFragment.class;

        // Each connector instance has its own preferences file, named after mUniqueId.
        SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        this.koCreds = sharedPref.getString("koubachi_creds", "");
        this.koId = sharedPref.getString("koubachi_id", "");
        this.koShowNoroom = sharedPref.getBoolean("koubachi_shownoroom", true);

        setCommonParameters(sharedPref);
        // For example, koId "42" gives the prefix "KO_42_".
        this.mPrefix = CONN_SHORTNAME + "_" + koId + "_";
        // "5 seconds" is the default used when the user has not chosen a refresh rate.
        this.refreshRate = readRefreshPref(sharedPref, "koubachi_refresh", "5 seconds");
    }

    // Save cached informations to preferences for later reuse.
    @Override
    public void savePrefs() {
        super.savePrefs();

        SharedPreferences.Editor sharedPrefEd;
        // Writes only when a list has been loaded and its JSON is known; otherwise the saved copy
        // stays as it is.
        if (plantsList != null && strPlantsList != null) {
            SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            sharedPrefEd = sharedPref.edit();
            sharedPrefEd.putString("koubachi_plantslist", strPlantsList);

            sharedPrefEd.commit();
        }
    }

    @Override
    public void clearCache() {
        // With the cache and the saved copy both gone, the next getDevices or getGroups call has
        // to fetch the plants list from the network.
        plantsList = null;
        strPlantsList = null;

        SharedPreferences.Editor sharedPrefEd;
        SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        sharedPrefEd = sharedPref.edit();
        sharedPrefEd.remove("koubachi_plantslist");

        // commit writes synchronously, so the removal is on disk before the method returns.
        sharedPrefEd.commit();
    }

    // Return the connector name to be printed in titles, menu and side menu.
    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    // Return the specific Activity class for the wizard provided by the connector,
    // or null if none is required.
    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    // Return a description (in the form of String) for the connector, which will be
    // printed on the option list.
    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    // Return an Image (as a <code>Bitmap</code>) for this connector.
    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    // Create a plant device for each plant and register it.
    @Override
    public void getDevices(boolean doFullSync) throws ConnectorException {
        // Retrieve all devices information and update the global list.
        // If we reloading all data, do reload plants list
        if (plantsList == null || doFullSync || mForceFullDataReload) {
            // Retrieve plants list
            getPlantsList(doFullSync);
        }

        // A list that is still null ends the sync with an error before any device is registered.
        if (plantsList == null)
            throw new ConnectorException(this, "Koubahci : Could not get plants infos.");

        Iterator<KoubachiPlant> it = plantsList.iterator();
        while (it.hasNext()) {
            KoubachiPlant curPlant = it.next();
            //Try to find the corresponding unique group
            IHGroup curGrp = null;
            // A location that is null, empty or only whitespace counts as "no room". Such a plant
            // goes to the default group when koShowNoroom is set and is skipped otherwise.
            if (curPlant.getLocation() != null && !curPlant.getLocation().trim().equals(""))
                curGrp = mIHm.findGroupFromUniqueID(mPrefix + "G_" + curPlant.getLocation());
            else if (koShowNoroom)
                curGrp = mIHm.getOrCreateDefaultGroup();

            if (curGrp != null) {
                // Create the plant device
                DevPlant dePlant = new DevPlant(this, mPrefix + "D_" + String.valueOf(curPlant.getId()));
                dePlant.setSystemName(curPlant.getName());
                dePlant.setRawId(String.valueOf(curPlant.getId()));
                dePlant.setDescription(curPlant.getNote());
                dePlant.setCustomData(curPlant);
                // A device is added to exactly one group: its location group or the default group.
                dePlant.addGroup(curGrp);
                // These dimension types are the ones getGraphableValues maps to reading types. A
                // new dimension needs a matching case there.
                dePlant.addGraphDimension(new GraphDimension(dePlant, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_SOILMOISTURE));
                dePlant.addGraphDimension(new GraphDimension(dePlant, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE));
                dePlant.addGraphDimension(new GraphDimension(dePlant, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_LUMINOSITY));

                // Each action ID is sent word for word as action_type by launchCustomAction.
                dePlant.addCustomAction(new CustomAction("water.performed", ResourceIds.StringIds.koubachi_action_water_performed));
                dePlant.addCustomAction(new CustomAction("mist.skipped", ResourceIds.StringIds.koubachi_action_mist_skipped));
                dePlant.addCustomAction(new CustomAction("mist.performed", ResourceIds.StringIds.koubachi_action_mist_done));
                dePlant.addCustomAction(new CustomAction("fertilize.skipped", ResourceIds.StringIds.koubachi_action_fertilize_skipped));
                dePlant.addCustomAction(new CustomAction("fertilize.performed", ResourceIds.StringIds.koubachi_action_fertilize_done));
                dePlant.addCustomAction(new CustomAction("put_into_light.performed", ResourceIds.StringIds.koubachi_action_put_into_light));
                dePlant.addCustomAction(new CustomAction("put_into_shade.performed", ResourceIds.StringIds.koubachi_action_put_into_shade));
                dePlant.addCustomAction(new CustomAction("heat_plant.performed", ResourceIds.StringIds.koubachi_action_heated));
                dePlant.addCustomAction(new CustomAction("cool_plant.performed", ResourceIds.StringIds.koubachi_action_cooled));

                mIHm.addDevice(dePlant);
            }
        }

        // Counts every device IHMain holds for this connector, not only the ones added in this
        // pass.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;
    }

    // Retrieve groups list and return them to the caller.
    @Override
    public void getGroups(boolean doFullSync) throws ConnectorException {
        // Retrieve all devices information and update the global list.
        IHUtils.logInfo(TAG, "getGroups " + plantsList + " - " + doFullSync);
        // Unlike getDevices, this does not check mForceFullDataReload.
        if (plantsList == null || doFullSync) {
            // Retrieve plants list
            getPlantsList(doFullSync);
        }

        // No plants list means no groups are created, and no error is reported.
        if (plantsList == null)
            return;

        if (plantsList.size() > 0) {
            for (KoubachiPlant plant : plantsList) {
                // Try to find the corresponding unique group
                if (plant.getLocation() == null || mIHm.findGroupFromUniqueID(mPrefix + "G_" + plant.getLocation()) != null)
                    continue;

                IHUtils.logInfo(TAG, "getGroups found location '" + plant.getLocation() + "'");
                // For example, location "Kitchen" with prefix "KO_42_" gives "KO_42_G_Kitchen",
                // the same key getDevices looks up.
                IHGroup grp = new IHGroup(mIHm, mPrefix + "G_" + plant.getLocation(), this);
                grp.setName(plant.getLocation());
                mIHm.addGroup(grp);
            }
        }
    }

    // Launch a plant command.
    @Override
    public boolean launchCustomAction(IHDevice dev, CustomAction cmd, String param) {
        // The PUT runs in a background task so the network call stays off the caller's thread.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... args) {
                IHDevice dev = (IHDevice)args[0];
                CustomAction cmd = (CustomAction)args[1];
                boolean res = false;

                // The credentials are put in the URL here because the request-based overload of
                // sendRequestToKoubachi does not add them.
                HttpRequestBase httpReq = new HttpPut("https://api.koubachi.com/v2/plants/" + dev.getRawId() + "/tasks?app_key=YOUR_KOUBACHI_APP_KEY&user_credentials=" + koCreds);
                httpReq.addHeader("Content-Type", "application/json");
                // For example, the water action produces
                // {"care_action":{"action_type":"water.performed"}}.
                String jsonStr = "{\"care_action\":{\"action_type\":\"" + cmd.getId() + "\"}}";

                String jsonResult = null;
                try {
                    ((HttpPut) httpReq).setEntity(new StringEntity(jsonStr));
                    jsonResult = sendRequestToKoubachi(httpReq);
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logError(TAG, "Issue sending action to Koubachi", e);
                }

                // Success means an HTTP 200 with a body, but this result is not passed back to the
                // caller.
                if (jsonResult != null)
                    res = true;

                return res;
            }
        }.launch(dev, cmd);

        // Returns true as soon as the task is launched, before the request has finished.
        return true;
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(final IHDevice dev, final int desiredType, Date date_start, Date date_end) {
        ObjectMapper mapper = IHUtils.createMapper();
        // Graph types not listed in the switch keep 0 as the reading type.
        int serviceType = 0;

        // Map the graph dimension to the Koubachi readings type
        switch (desiredType) {
            case Unit.DATA_TYPE_SOILMOISTURE:
                serviceType = 12;
                break;
            case Unit.DATA_TYPE_LUMINOSITY:
                serviceType = 8;
                break;
            case Unit.DATA_TYPE_TEMPERATURE:
                serviceType = 7;
                break;
            default:
                break;
        }

        KoubachiReadings readings;
        List<Map.Entry<Long, Double>> lstValues = null;

        try {
            // Only the recent readings are needed when the start date is within the last 8 days
            String data = sendRequestToKoubachi("plants/" + dev.getRawId() + "/readings" + (date_start.getTime() > new Date().getTime() - 8 * 24 * 3600 * 1000L ? "?only_recent_readings=true" : ""));
            // A failed request gives null data, so parsing throws; the error is caught and the
            // method returns null.
            readings = mapper.readValue(data, KoubachiReadings.class);

            if (readings != null) {
                // Keeps only the data points of the reading type chosen above.
                ArrayList<KoubachiDataPoint> lstPoints = readings.getDataPoints(serviceType);
                if (lstPoints != null) {
                    lstValues = new ArrayList<>();
                    for (KoubachiDataPoint point : lstPoints) {
                        Double value = point.getValue();
                        if (desiredType == Unit.DATA_TYPE_TEMPERATURE)
                            value -= 273.15;
                        // Each entry maps the point's timestamp to its value.
                        lstValues.add(new AbstractMap.SimpleEntry<>(Long.valueOf(point.getTime()), value));
                    }
                }
            }

        } catch (Exception e) {
            IHUtils.logError(TAG, "Error parsing KoubachiReadings data", e);
        }

        // Returns null on any failure or when there are no points of that type; otherwise a list,
        // which may be empty.
        return lstValues;
    }

    @Override
    public void startRefresh() {
        // The mRefreshing guard means a second call while the loop is active does not post another
        // run.
        if (!mRefreshing) {
            if (mRefreshHandler == null)
                mRefreshHandler = new Handler();
            // The first refresh starts 500 ms after this call; later runs are scheduled by the
            // task itself.
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        // Removes any pending run. A task already running still finishes, but it does not repost
        // because mRefreshing is now false.
        if (mRefreshHandler != null && mRefreshRunnable != null)
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mRefreshing = false;
    }

    // Runnable used for automatic refresh
    private Runnable mRefreshRunnable = new Runnable() {
        // Stays non-null while a refresh task is in flight, so runs cannot overlap.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                // Stopping clears mRefreshing, so a later startRefresh can restart the loop.
                stopRefresh();
                return;
            }

            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    mIHm.notifyStartAction();
                }

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean result = false;

                    try {
                        // Errors are swallowed and the result is false, but the loop still
                        // reschedules in onPostExecute.
                        refreshDevicesStatus();
                        result = true;
                    } catch (Exception e) {
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    mIHm.notifyEndAction();
                    // The next run is timed from the end of this one. For example, refreshRate
                    // 5000 starts the next refresh 5 s after this one finished.
                    if (mRefreshing && refreshRate >= 500)
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    // Cleared last, so the run posted above will not be skipped as long as it
                    // starts after this line.
                    refreshThread = null;
                }
            };
            refreshThread.launch();
        }
    };

    // Perform the HTTP request and return the answer as a String.
    private String sendRequestToKoubachi(String urlCmd) {
        String urlStr = "https://api.koubachi.com/v2/" + urlCmd;
        String credStr = "app_key=" + koKey + "&" + "user_credentials=" + koCreds;

        // Credentials are joined with "&" when the command already has a query. For example,
        // "plants/7/readings?only_recent_readings=true" gets "&app_key=...", while "plants" gets
        // "?app_key=...".
        if (urlStr.indexOf("?") != -1)
            urlStr = urlStr + "&" + credStr;
        else
            urlStr = urlStr + "?" + credStr;

        // The URL is logged with email, password and credentials masked.
        IHUtils.logDebug(TAG, "Sending req koubachi " + stripKoubachiUrl(urlStr));

        HttpRequestBase httpReq;
        try {
            // HttpGet rejects a malformed URI with an exception, and this method then returns null
            // instead of throwing.
            httpReq = new HttpGet(urlStr);

        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Error talking to koubachi", e);
            return null;
        }

        return sendRequestToKoubachi(httpReq);
    }

    // Launch the HTTP request, using predefined parameters.
    private static String sendRequestToKoubachi(HttpRequestBase httpReq) {
        // A new client is created for each call and closed in the finally block, whether the
        // request succeeds or fails.
        IHHttpClient httpclient = new IHHttpClient(20000, true);
        HttpResponse response = null;
        String jsonResult = null;
        int status_code = 0;

        httpReq.setHeader("Accept", "application/json");

        try {
            response = httpclient.execute(httpReq);
            status_code = response.getStatusLine().getStatusCode();
            // Only HTTP 200 yields a body; any other status, or an exception, returns null.
            if (status_code == 200)
                jsonResult = EntityUtils.toString(response.getEntity(), "UTF-8");
            else {
                IHUtils.logWarn(TAG, "Error executing request");
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorMessage(TAG, "Error executing request");

        } finally {
            httpclient.close();
        }

        return jsonResult;
    }

    public static KoubachiUser testConnection(final String email, final String password) {
        KoubachiUser user = null;
        ObjectMapper mapper = IHUtils.createMapper();

        try {
            // Email and password are URL-encoded, so "a+b@x" becomes "a%2Bb%40x". A failed request
            // gives null data, parsing then fails, the error is caught, and the method returns
            // null.
            String data = sendRequestToKoubachi(new HttpGet("https://api.koubachi.com/v2/user?app_key=" + koKey + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")));
            user = mapper.readValue(data, KoubachiUser.class);

        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Error trying to connect to Koubachi", e);
        }

        return user;
    }

    // Mask user ID, password and Koubachi Credential in a URL before logging it
    private static String stripKoubachiUrl(String urlStr) {
        // Each pattern masks the value up to the next "&", so "email=a%40x&password=p" becomes
        // "email=XXXXX&password=XXXXX". Only the first match of each parameter is masked.
        urlStr = urlStr.replaceFirst("email=([^&]+)", "email=XXXXX");
        urlStr = urlStr.replaceFirst("password=([^&]+)", "password=XXXXX");
        urlStr = urlStr.replaceFirst("user_credentials=([^&]+)", "user_credentials=XXXXX");

        return urlStr;
    }
}
