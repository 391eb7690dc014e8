/*
 * Runs a demo connector that fills the app with made-up groups and devices, then keeps changing
 * their values at random so the screens look live. getGroups registers three groups, and
 * getDevices looks them up by unique ID to attach each device, so the groups should be registered
 * first. startRefresh posts mRefreshRunnable on a Handler. Each run launches a background task
 * that calls refreshDevicesStatus, and the task reposts the runnable every 4 seconds while
 * mRefreshing stays true. getGraphableValues builds random-walk history for graphable devices,
 * while the camera, player and valve handlers only answer from data already on the device or
 * return fixed results.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.DemoConfWizardActivity;
import com.galnono.common.conf.DemoPrefsFragment;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.connectors.interfaces.IValveHandler;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevRemoteRocker1;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevValve;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;

/**
 * Implements the camera, graph, player and valve handler interfaces, so the devices built here
 * route their UI requests back to this connector. The static CONN_* constants are what the getters
 * below return.
 */
public class IHConn_Demo extends IHConnector implements ICameraHandler, IGraphableHandler, IPlayerHandler, IValveHandler {
    /**
     * Returned by getName.
     */
    public static final String CONN_NAME = "Demo";
    /**
     * String resource ID, resolved to text in getDescription.
     */
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_demo_description;
    /**
     * Returned by getShortName, for places where space is short.
     */
    public static final String CONN_SHORTNAME = "DE";
    /**
     * Returned by getWizardClass.
     */
    public static final Class<?> CONN_WIZARD = DemoConfWizardActivity.class;
    /**
     * Drawable resource decoded in getIconBitmap; unlike the constants above it is not final.
     */
    public static int CONN_ICON = ResourceIds.DrawableRes.system_demo;
    /**
     * Preference XML resource ID; nothing in this class reads it.
     */
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_demo;

    /**
     * Tag for every log line of this connector.
     */
    private final static String TAG = "IH_Conn_Demo";

    // Main refresh handler and runnable.
    private Handler mRefreshHandler = null;
    /**
     * Posted by startRefresh and reposted by its own task, this runnable forms the refresh loop;
     * only one background refresh may run at a time.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        // Holds the task now in flight; non-null means a refresh is running. It is a field of the
        // single runnable instance, so every run of the loop shares it.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            // A run that finds a task still going does nothing and does not repost itself; the
            // loop carries on from that task's onPostExecute instead.
            if (refreshThread != null) {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
            } else if (!focusCountAllowsRefresh()) {
                // When the focus count forbids refreshing, the whole loop is stopped rather than
                // skipped, so startRefresh must be called again to resume.
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
            } else {
                // A fresh task is built per run, since each IHAsyncTask instance is launched once
                // here and then dropped.
                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... a) {
                        // Device values are changed off the main thread; the result is always true
                        // and is not read in onPostExecute.
                        refreshDevicesStatus();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Pairs with notifyStartAction in onPreExecute, so the start and end
                        // notices stay balanced for each launched task.
                        mIHm.notifyEndAction();
                        // Reposting happens only while mRefreshing is true. If stopRefresh runs
                        // while a task is in flight, removeCallbacks finds nothing posted, and
                        // this check is what ends the chain.
                        if (mRefreshing) {
                            // The next run comes 4000 ms after this task ends, not after it began,
                            // so a slow refresh lengthens the cycle.
                            mRefreshHandler.postDelayed(mRefreshRunnable, 4000);
                        }
                        // Cleared after reposting; the next run is at least 4 seconds away, so it
                        // sees null and starts a new task.
                        refreshThread = null;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Marks the start of work before doInBackground begins.
                        mIHm.notifyStartAction();
                    }
                };

                // Starts the task; onPreExecute, doInBackground and onPostExecute then run in that
                // order.
                refreshThread.launch();
            }
        }
    };

    /**
     * Host, and possibly port, put into every camera URL in getDevices. It is only assigned in the
     * constructor, so a changed preference takes effect with a new connector instance.
     */
    private String mCameraHost;

    /**
     * Delegates with null params, for callers that have no saved parameter string.
     */
    public IHConn_Demo(IHMain ihMain) {
        this(ihMain, null);
    }

    /**
     * Builds the connector from saved settings; the superclass handles params.
     */
    public IHConn_Demo(IHMain ihMain, String params) {
        super(ihMain, params);

        // Every group and device ID is this prefix plus a suffix, for example "DE_MO_D_2".
        // getDevices, getGroups and refreshDevicesStatus must use the same prefix to find each
        // other's objects.
        mPrefix = "DE_MO_";
        // Preference fragment class for this connector's settings screen.
        prefFragmentClass = DemoPrefsFragment.class;

        // Settings live in a private preferences file named by mUniqueId, so each connector
        // instance keeps its own settings.
        SharedPreferences p = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        // Loads the settings shared by all connectors before the demo-specific one below.
        setCommonParameters(p);
        // Host and port of the demo cameras (setting "demo_camera_host")
        mCameraHost = p.getString("demo_camera_host", mIHm.getContext().getString(ResourceIds.StringIds.demo_camera_host));
    }

    /**
     * Gives the demo devices new random values. Each device is looked up by unique ID and cast to
     * its expected type. A null lookup, for example when this runs before getDevices, just skips
     * that device. A new Random is made per call.
     */
    private void refreshDevicesStatus() {
        Random rnd = new Random();
        // Dimmer D_2 is switched on or off at random, and its power follows: 50 when on, 0 when
        // off.
        DevDimmer v2 = (DevDimmer)mIHm.findDeviceFromUniqueID(mPrefix + "D_2");
        if (v2 != null) {
            v2.setStatus(rnd.nextBoolean());
            if (v2.getStatus()) {
                v2.setCurPower(50D);
            } else {
                v2.setCurPower(0D);
            }
        }

        DevCamera v7 = (DevCamera)mIHm.findDeviceFromUniqueID(mPrefix + "D_7");

        // Lock D_39 gets a random locked state; getDevices gives it none, so its first value comes
        // from here.
        DevLock v40 = (DevLock)mIHm.findDeviceFromUniqueID(mPrefix + "D_39");
        if (v40 != null) {
            v40.setStatus(rnd.nextBoolean());
        }

        // Door D_24 is randomly tripped or not on each refresh.
        DevDoor v24 = (DevDoor)mIHm.findDeviceFromUniqueID(mPrefix + "D_24");
        if (v24 != null) {
            v24.setTripped(rnd.nextBoolean());
        }

        // Electricity probe D_13: nextInt(2000) gives 0 to 1999, so power lands in 1000 to 2999.
        DevElectricity v13 = (DevElectricity)mIHm.findDeviceFromUniqueID(mPrefix + "D_13");
        if (v13 != null) {
            v13.setCurPower(1000D + 1D * rnd.nextInt(2000));
            // Total consumption grows by 0 to 4 per refresh and never goes down, e.g. 5421 becomes
            // 5424 after a draw of 3.
            v13.setConsoTotal(v13.getConsoTotal() + rnd.nextInt(5));
        }

        // Teleinfo meter D_40: power uses the same 1000 to 2999 range as D_13.
        DevTeleInfo v40x = (DevTeleInfo)mIHm.findDeviceFromUniqueID(mPrefix + "D_40");
        if (v40x != null) {
            v40x.setCurPower(1000D + 1D * rnd.nextInt(2000));
            // Meter value 0 to 7 stays inside the 0 to 8 range set on this device in getDevices.
            v40x.setMeter(rnd.nextInt(8));
            // The tariff period string flips at random between the two values on each refresh.
            v40x.setPTEC(rnd.nextBoolean()?"HC":"HP");
        }

        // Temperature probe D_8 gets a value between 20.00 and 22.00.
        DevTemperature v8 = (DevTemperature) mIHm.findDeviceFromUniqueID(mPrefix + "D_8");
        if (v8 != null) {
            BigDecimal d = new BigDecimal(rnd.nextDouble());
            // Dividing by 1 at scale 2 with rounding mode 4, which BigDecimal defines as half-up,
            // rounds the fraction to two decimals, e.g. 0.4567 becomes 0.46. A draw of 0.995 or
            // more rounds to 1.00.
            d = d.divide(new BigDecimal("1"), 2, 4);
            // Integer part 20 plus 0 or 1, plus the rounded fraction; for example 20 + 1 + 0.46
            // gives 21.46.
            v8.setValue(20D + rnd.nextInt(2) + d.doubleValue());
        }

        DevHygrometry v9 = (DevHygrometry) mIHm.findDeviceFromUniqueID(mPrefix + "D_9");
        if (v9 != null) {
            // Hygrometry probe D_9 gets a whole value from 70 to 79.
            v9.setValue(70D + 1D * rnd.nextInt(10));
        }

        // Combined probe D_3 gets humidity 60 to 69 and temperature 11.00 to 13.00. The
        // temperature uses the same two-decimal rounding as D_8.
        DevTempHygro v3 = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + "D_3");
        if (v3 != null) {
            BigDecimal d = new BigDecimal(rnd.nextDouble());
            d = d.divide(new BigDecimal("1"), 2, 4);
            double randValue = 60D + 1D * rnd.nextInt(10);
            v3.setHygroValue(randValue);
            v3.setTempValue(11 + rnd.nextInt(2) + d.doubleValue());
        }

        DevMotion v25 = (DevMotion) mIHm.findDeviceFromUniqueID(mPrefix + "D_25");
        if (v25 != null) {
            // Motion sensor D_25 is randomly tripped or not.
            v25.setTripped(rnd.nextBoolean());
        }

        DevRain v26 = (DevRain) mIHm.findDeviceFromUniqueID(mPrefix + "D_26");
        if (v26 != null) {
            // Rain gauge D_26: instant rain 0 to 19 and accumulated rain 0 to 2999. Both are drawn
            // fresh each time, so the accumulated value can drop between refreshes.
            v26.setInstantRain(1D * rnd.nextInt(20));
            v26.setAccuRain(1D * rnd.nextInt(3000));
        }

        DevWind v27 = (DevWind) mIHm.findDeviceFromUniqueID(mPrefix + "D_27");
        if (v27 != null) {
            // Wind D_27: speed 50.00 to 52.00 with two-decimal rounding, replacing the 2.1 set in
            // getDevices.
            BigDecimal d = new BigDecimal(rnd.nextDouble());
            d = d.divide(new BigDecimal("1"), 2, 4);
            v27.setValue(50D + rnd.nextInt(2) + d.doubleValue());
            // nextInt(359) gives a direction from 0 to 358 degrees.
            v27.setDirection(1D * rnd.nextInt(359));
        }

        DevPressure v28 = (DevPressure) mIHm.findDeviceFromUniqueID(mPrefix + "D_28");
        if (v28 != null) {
            // Pressure D_28 gets a whole value from 900 to 1099.
            v28.setValue(900D + 1D * rnd.nextInt(200));
        }

        DevNoise v29 = (DevNoise) mIHm.findDeviceFromUniqueID(mPrefix + "D_29");
        if (v29 != null) {
            // Noise D_29 gets a whole value from 50 to 59.
            v29.setValue(50D + 1D * rnd.nextInt(10));
        }

        DevCO2 v32 = (DevCO2) mIHm.findDeviceFromUniqueID(mPrefix + "D_32");
        if (v32 != null) {
            // CO2 D_32 gets a whole value from 300 to 399.
            v32.setValue(300D + 1D * rnd.nextInt(100));
        }

        DevLuminosity v37 = (DevLuminosity) mIHm.findDeviceFromUniqueID(mPrefix + "D_37");
        if (v37 != null) {
            // Luminosity D_37 gets a whole value from 500 to 699.
            v37.setValue(500D + 1D * rnd.nextInt(200));
        }

        DevSmoke v38 = (DevSmoke) mIHm.findDeviceFromUniqueID(mPrefix + "D_38");
        if (v38 != null) {
            // Smoke detector D_38 is randomly tripped or not.
            v38.setTripped(rnd.nextBoolean());
        }

        DevCO2Alert v43 = (DevCO2Alert) mIHm.findDeviceFromUniqueID(mPrefix + "D_43");
        if (v43 != null) {
            // CO2 alert D_43 is randomly tripped or not.
            v43.setTripped(rnd.nextBoolean());
        }

        DevRGBLightDim v44 = (DevRGBLightDim) mIHm.findDeviceFromUniqueID(mPrefix + "D_44");
        if (v44 != null) {
            // RGB light D_44 is switched on or off at random.
            v44.setStatus(rnd.nextBoolean());
            // OR with 0xFF000000 sets the alpha byte to fully opaque, so only the red, green and
            // blue bytes stay random.
            v44.setColorARGBValue(rnd.nextInt() | 0xFF000000);
        }

        DevGenericSensor v45 = (DevGenericSensor) mIHm.findDeviceFromUniqueID(mPrefix + "D_45");
        if (v45 != null) {
            // Generic sensor D_45 gets a string of a whole number from 0 to 2999, replacing its
            // initial text.
            v45.setValue(String.valueOf(rnd.nextInt(3000)));
        }

        // Player D_46 is reset to the same fixed state on every refresh: a media item with title,
        // artist and thumbnail keys, volume 75, progress 32 of 187, playing and unmuted. This
        // overwrites the item and progress set in getDevices.
        DevPlayer player = (DevPlayer) mIHm.findDeviceFromUniqueID(mPrefix + "D_46");
        if (player != null) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("title", "Cantina Band");
            item.put("artist", "John Williams");
            item.put("thumbnail", "https://upload.wikimedia.org/wikipedia/en/a/a7/Figrin_D%27an_and_the_Modal_Nodes_in_Star_Wars_Episode_IV.jpg");
            player.setItem(item);
            player.setPlayerVolumeValue(75D);
            player.setPlayerProgressValue(32D, 187D);
            player.setStatusPlayer(true);
            player.setMuted(false);
        }
    }

    /**
     * No data is cached here, so there is nothing to clear.
     */
    @Override
    public void clearCache() {
        // Nothing to do.
    }

    /**
     * Snapshot support is judged from the camera's own stored snapshot value, which getDevices
     * sets on each demo camera.
     */
    @Override
    public boolean getCameraSnapshotCapability(DevCamera device) {
        return (!device.getSnapshotURL().equals(""));
    }

    /**
     * Returns null instead of an empty map, so no extra request headers are added for snapshots.
     */
    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera device) {
        return null;
    }

    /**
     * Hands back the snapshot value stored on the device by getDevices, unchanged.
     */
    @Override
    public HttpGet getCameraSnapshotURL(DevCamera device) {
        return device.getSnapshotURL();
    }

    /**
     * Stream support is judged from the camera's stored stream URL, which getDevices sets on each
     * demo camera.
     */
    @Override
    public boolean getCameraStreamCapability(DevCamera device) {
        return (!device.getURL().equals(""));
    }

    /**
     * Returns the stream URL built from mCameraHost in getDevices.
     */
    @Override
    public String getCameraURL(DevCamera device) {
        return device.getURL();
    }

    /**
     * Get connector description.
     *
     * @return The connector's descriptive name (supposedly localised).
     */
    @Override
    public String getDescription() {
        // Resolves the CONN_DESCRIPTION resource against the current context.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Adds the demo devices to their demo groups.
     */
    @Override
    public void getDevices(boolean force) {
        // The force flag is not read; every call builds the full device set and passes each device
        // to addDevice.
        Context ctx = mIHm.getContext();

        IHUtils.logInfo(TAG, "Getting devices...");

        // Get saved groups.
        IHGroup group1 = mIHm.findGroupFromUniqueID(mPrefix + "G_1");
        // These IDs must match those registered by getGroups. All three lookups happen once,
        // before any device is built.
        IHGroup group2 = mIHm.findGroupFromUniqueID(mPrefix + "G_2");
        IHGroup group3 = mIHm.findGroupFromUniqueID(mPrefix + "G_3");

        // Start prepping devices.
        // Switch device D_1
        DevSwitch d1 = new DevSwitch(this, mPrefix + "D_1");
        // Display names come from string resources, so they follow the device locale.
        d1.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_1));
        d1.setStatus(false);
        d1.addGroup(group1);
        // D_1 is the only device made pulseable.
        d1.setPulseable(true);
        mIHm.addDevice(d1);

        // Dimmer device D_2
        DevSwitch d2 = new DevDimmer(this, mPrefix + "D_2");
        // D_2 is held as a DevSwitch but built as a DevDimmer, which is the type
        // refreshDevicesStatus casts it to.
        d2.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_2));
        d2.setStatus(false);
        d2.addGroup(group1);
        mIHm.addDevice(d2);

        // Temperature/hygrometry device D_3
        DevTempHygro d3 = new DevTempHygro(this, mPrefix + "D_3");
        d3.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_3));
        d3.addGroup(group1);
        // Starting values only; the first refresh replaces them with 11 to 13 and 60 to 69.
        d3.setTempValue(12.6);
        d3.setHygroValue(64D);
        // getGraphableValues simulates only these two dimensions of a DevTempHygro.
        d3.addGraphDimension(new GraphDimension(d3, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
        // The humidity dimension is added second. getGraphableValues picks a branch by this
        // dimension's data type.
        d3.addGraphDimension(new GraphDimension(d3, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
        mIHm.addDevice(d3);

        // Scene device D_4
        DevScene d4 = new DevScene(this, mPrefix + "D_4");
        // Scenes carry only a name and a group; the refresh never touches them.
        d4.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_4));
        d4.addGroup(group1);
        mIHm.addDevice(d4);

        // Scene device D_5
        DevScene d5 = new DevScene(this, mPrefix + "D_5");
        d5.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_5));
        d5.addGroup(group1);
        mIHm.addDevice(d5);

        DevCamera d6 = new DevCamera(this, mPrefix + "D_6");
        d6.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_6));
        d6.setURL("http://" + mCameraHost + "/axis-cgi/mjpg/video.cgi?resolution=320x240");
        d6.setSnapshotURL("http://" + mCameraHost + "/axis-cgi/jpg/image.cgi?resolution=320x240");
        d6.addGroup(group1);
        mIHm.addDevice(d6);

        DevCamera d7 = new DevCamera(this, mPrefix + "D_7");
        d7.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_7));
        d7.setURL("http://" + mCameraHost + "/axis-cgi/mjpg/video.cgi?resolution=320x240");
        d7.setSnapshotURL("http://" + mCameraHost + "/axis-cgi/jpg/image.cgi?resolution=320x240");
        d7.addGroup(group1);
        // D_7 is the only camera given a battery level, 50.
        d7.setBatteryLevel(50);
        mIHm.addDevice(d7);

        DevMotion d25 = new DevMotion(this, mPrefix + "D_25");
        d25.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_25));
        // A fixed last-trip time in epoch milliseconds, unlike D_24, D_38 and D_43, which take the
        // current time.
        d25.setLastTrip(1350454370000L);
        d25.addGroup(group1);
        mIHm.addDevice(d25);

        DevRain d26 = new DevRain(this, mPrefix + "D_26");
        d26.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_26));
        d26.addGroup(group1);
        // Starting rain value; refresh redraws it in the 0 to 19 range.
        d26.setInstantRain(16D);
        d26.addGraphDimension(new GraphDimension(d26, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_RAIN));
        mIHm.addDevice(d26);

        DevWind d27 = new DevWind(this, mPrefix + "D_27");
        d27.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_27));
        d27.addGroup(group1);
        d27.setValue(2.1D);
        d27.setDirection(21.6D);
        // One graph dimension per single-value sensor. getGraphableValues picks the walk from the
        // device class, not from this dimension.
        d27.addGraphDimension(new GraphDimension(d27, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_WIND));
        mIHm.addDevice(d27);

        DevPressure d28 = new DevPressure(this, mPrefix + "D_28");
        d28.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_28));
        d28.addGroup(group1);
        // Starting pressure; the refresh redraws it between 900 and 1099.
        d28.setValue(1018D);
        d28.addGraphDimension(new GraphDimension(d28, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_PRESSURE));
        mIHm.addDevice(d28);

        DevLuminosity d37 = new DevLuminosity(this, mPrefix + "D_37");
        d37.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_37));
        d37.addGroup(group1);
        d37.setValue(540D);
        d37.addGraphDimension(new GraphDimension(d37, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_LUMINOSITY));
        mIHm.addDevice(d37);

        // UV sensor D_41 is not refreshed, so it keeps 5. Only its graph history, a walk from 7
        // kept within 0 to 16, varies.
        DevUV d41 = new DevUV(this, mPrefix + "D_41");
        d41.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_41));
        d41.addGroup(group1);
        d41.setValue(5D);
        d41.addGraphDimension(new GraphDimension(d41, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_UV));
        mIHm.addDevice(d41);

        final DevCounter d42 = new DevCounter(this, mPrefix + "D_42");
        // Counter D_42 is not refreshed, so these values stay as set. The total is passed as a
        // string with a comma as the decimal mark.
        d42.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_42));
        d42.addGroup(group1);
        d42.setCurrent(300D);
        d42.setToday(1256.32);
        d42.setTotal("8956,4532");
        d42.setCounterType("2");
        // The gas icon comes from the current icon set held by mIHm.
        d42.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
        mIHm.addDevice(d42);

        DevGenericSensor d45 = new DevGenericSensor(this, mPrefix + "D_45");
        d45.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_45));
        d45.addGroup(group1);
        // Placeholder text, replaced by a number string on the first refresh.
        d45.setValue("MyValue");
        mIHm.addDevice(d45);

        DevValve valveDevice = new DevValve(this, mPrefix + "D_49");
        // The valve name is a literal, not a string resource, so it is not translated.
        valveDevice.setSystemName("Valve");
        // Starts closed. UI changes go through setValveStatusFromUI, which leaves this status as
        // it is.
        valveDevice.setStatus(false);
        valveDevice.addGroup(group1);
        mIHm.addDevice(valveDevice);

        // v13 - Electricity probe.
        DevElectricity d13 = new DevElectricity(this, mPrefix + "D_13");
        // Electricity probe D_13 starts the living group, group2.
        d13.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_13));
        d13.addGroup(group2);
        d13.setCurPower(1340D);
        // Two dimensions, instant power and accumulated consumption. getGraphableValues does not
        // check the dimension for DevElectricity, so both get the same kind of walk from 1200 to
        // 1299.
        d13.addGraphDimension(new GraphDimension(d13, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITY));
        d13.setConsoTotal(5421D);
        d13.addGraphDimension(new GraphDimension(d13, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITYACC));
        mIHm.addDevice(d13);

        // v8 - Temperature probe.
        DevTemperature d8 = new DevTemperature(this, mPrefix + "D_8");
        d8.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_8));
        d8.addGroup(group2);
        d8.setValue(21.3D);
        d8.addGraphDimension(new GraphDimension(d8, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE));
        mIHm.addDevice(d8);

        // v9 - Hygrometry probe.
        DevHygrometry d9 = new DevHygrometry(this, mPrefix + "D_9");
        d9.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_9));
        d9.addGroup(group2);
        d9.setValue(71D);
        d9.addGraphDimension(new GraphDimension(d9, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
        mIHm.addDevice(d9);

        // v10 - Switch probe.
        DevSwitch d10 = new DevSwitch(this, mPrefix + "D_10");
        d10.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_10));
        // Shown with the scene icon.
        d10.setParam("defaultIcon", "wid2_scene");
        // D_10 is an ordinary switch; only its icon, set by the defaultIcon parameter just above,
        // differs.
        d10.setStatus(false);
        d10.addGroup(group2);
        mIHm.addDevice(d10);

        // v11 - Dimmer probe.
        DevSwitch d11 = new DevDimmer(this, mPrefix + "D_11");
        d11.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_11));
        // Dimmer D_11 is not refreshed; it stays off unless changed elsewhere.
        d11.setStatus(false);
        d11.addGroup(group2);
        mIHm.addDevice(d11);

        // v12 - Switch probe.
        DevSwitch d12 = new DevSwitch(this, mPrefix + "D_12");
        d12.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_12));
        d12.setStatus(false);
        d12.addGroup(group2);
        mIHm.addDevice(d12);

        DevDoor d24 = new DevDoor(this, mPrefix + "D_24");
        d24.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_24));
        // The last trip is the time getDevices runs, in epoch milliseconds.
        d24.setLastTrip(new Date().getTime());
        d24.addGroup(group2);
        mIHm.addDevice(d24);

        // v14 - Scene probe.
        DevScene d14 = new DevScene(this, mPrefix + "D_14");
        d14.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_14));
        d14.addGroup(group2);
        mIHm.addDevice(d14);

        DevNoise d29 = new DevNoise(this, mPrefix + "D_29");
        d29.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_29));
        d29.addGroup(group2);
        // Starting noise level; the refresh moves it to 50 to 59.
        d29.setValue(35.2D);
        d29.addGraphDimension(new GraphDimension(d29, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_NOISE));
        mIHm.addDevice(d29);

        DevPilotWire d30 = new DevPilotWire(this, mPrefix + "D_30");
        d30.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_30));
        d30.addGroup(group2);
        // Pilot wire status is a string code; D_31 gets a different one.
        d30.setStatus("1");
        mIHm.addDevice(d30);

        DevThermostat d36 = new DevThermostat(this, mPrefix + "D_36");
        d36.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_36));
        // Thermostat D_36 set points move in steps of 0.5.
        d36.setStep(0.5D);
        d36.setModeCapable(true);
        d36.setEnergyCapable(true);
        d36.setFanCapable(true);
        d36.setDualSetPointsCapable(true);
        // Each mode, energy and fan option is a key with a display label. The keys passed to
        // setMode, setFan and setEnergy below must be among those added here.
        d36.addAvailableMode("Off", "Off");
        d36.addAvailableMode("AutoChangeOver", "Auto");
        d36.addAvailableMode("CoolOn", ctx.getString(ResourceIds.StringIds.thermo_cool));
        d36.addAvailableMode("HeatOn", ctx.getString(ResourceIds.StringIds.thermo_heat));
        d36.addAvailableEnergy("EnergySavingsMode", "Eco");
        d36.addAvailableEnergy("Normal", "Normal");
        d36.addAvailableFan("Auto", "Auto");
        d36.addAvailableFan("ContinuousOn", "On");
        d36.addAvailableFan("PeriodicOn", "Cycle");
        // Two set points: index 0 at 21 and index 1 at 19.5. Index 0 is selected as the current
        // one.
        d36.setSetPoint(0, 21D);
        d36.setSetPoint(1, 19.5D);
        d36.setCurSetPointIndex(0);
        // The thermostat is not refreshed, so these values hold for the whole session.
        d36.setCurTemp(21.2D);
        d36.setMode("AutoChangeOver");
        d36.setFan("ContinuousOn");
        d36.setEnergy("EnergySavingsMode");
        d36.addGroup(group2);
        mIHm.addDevice(d36);

        DevLock d39 = new DevLock(this, mPrefix + "D_39");
        // No initial status is set; the first refresh gives the lock a random one.
        d39.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_39));
        d39.addGroup(group2);
        mIHm.addDevice(d39);

        final DevTeleInfo d40 = new DevTeleInfo(this, mPrefix + "D_40");
        d40.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_40));
        d40.addGroup(group2);
        // Meter bounds 0 to 8 contain the 0 to 7 values drawn by the refresh.
        d40.setMeterMin(0);
        d40.setMeterMax(8);
        // Accumulated electricity for this device is shown in Wh.
        d40.updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITYACC, "Wh");
        d40.setCurPower(1642D);
        mIHm.addDevice(d40);


        // Temperature/hygrometry device D_15
        DevTempHygro d15 = new DevTempHygro(this, mPrefix + "D_15");
        // Group3 holds the D_15 to D_23 devices and most of those after them.
        d15.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_15));
        d15.addGroup(group3);
        d15.setTempValue(20.2);
        d15.setHygroValue(65D);
        // Like D_3, the temperature dimension is passed the extra true flag and the humidity one
        // is not.
        d15.addGraphDimension(new GraphDimension(d15, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
        d15.addGraphDimension(new GraphDimension(d15, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
        mIHm.addDevice(d15);

        // Temperature/hygrometry device D_16
        DevTempHygro d16 = new DevTempHygro(this, mPrefix + "D_16");
        d16.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_16));
        d16.addGroup(group3);
        // D_16 is not refreshed; its values and graph walk differ from D_15 only by these starting
        // numbers.
        d16.setTempValue(20.8);
        d16.setHygroValue(68D);
        d16.addGraphDimension(new GraphDimension(d16, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
        d16.addGraphDimension(new GraphDimension(d16, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
        mIHm.addDevice(d16);

        // Switch device D_17
        DevSwitch d17 = new DevSwitch(this, mPrefix + "D_17");
        d17.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_17));
        // Switches D_17 and D_19 are not refreshed and start off.
        d17.setStatus(false);
        d17.addGroup(group3);
        mIHm.addDevice(d17);

        // Dimmer device D_18
        DevSwitch d18 = new DevDimmer(this, mPrefix + "D_18");
        d18.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_18));
        d18.setStatus(false);
        d18.addGroup(group3);
        mIHm.addDevice(d18);

        // Switch device D_19
        DevSwitch d19 = new DevSwitch(this, mPrefix + "D_19");
        d19.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_19));
        d19.setStatus(false);
        d19.addGroup(group3);
        mIHm.addDevice(d19);

        DevCamera d20 = new DevCamera(this, mPrefix + "D_20");
        // Third camera, using the same host and URLs as D_6 and D_7.
        d20.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_20));
        d20.setURL("http://" + mCameraHost + "/axis-cgi/mjpg/video.cgi?resolution=320x240");
        d20.setSnapshotURL("http://" + mCameraHost + "/axis-cgi/jpg/image.cgi?resolution=320x240");
        d20.addGroup(group3);
        mIHm.addDevice(d20);

        // Scene device D_21
        DevScene d21 = new DevScene(this, mPrefix + "D_21");
        d21.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_21));
        d21.addGroup(group3);
        mIHm.addDevice(d21);

        // Scene device D_22
        DevScene d22 = new DevScene(this, mPrefix + "D_22");
        d22.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_22));
        d22.addGroup(group3);
        mIHm.addDevice(d22);

        // Scene device D_23
        DevScene d23 = new DevScene(this, mPrefix + "D_23");
        d23.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_23));
        d23.addGroup(group3);
        mIHm.addDevice(d23);

        DevPilotWire d31 = new DevPilotWire(this, mPrefix + "D_31");
        d31.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_31));
        d31.addGroup(group3);
        // Pilot wire D_31 gets status code "3", against "1" for D_30.
        d31.setStatus("3");
        mIHm.addDevice(d31);

        DevCO2 d32 = new DevCO2(this, mPrefix + "D_32");
        d32.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_32));
        d32.addGroup(group3);
        // Starting CO2 value; the refresh moves it to 300 to 399.
        d32.setValue(431.5D);
        d32.addGraphDimension(new GraphDimension(d32, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_CO2));
        mIHm.addDevice(d32);

        DevShutter d34 = new DevShutter(this, mPrefix + "D_34");
        d34.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_34));
        d34.addGroup(group3);
        // Shutter positions are set once, 25 here and 0 for D_35; neither shutter is refreshed.
        d34.setPosition(25);
        mIHm.addDevice(d34);

        DevShutter d35 = new DevShutter(this, mPrefix + "D_35");
        d35.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_35));
        d35.addGroup(group3);
        d35.setPosition(0);
        mIHm.addDevice(d35);

        DevSmoke d38 = new DevSmoke(this, mPrefix + "D_38");
        d38.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_38));
        // Smoke and CO2 alert detectors start with a last trip at the current time.
        d38.setLastTrip(new Date().getTime());
        d38.addGroup(group3);
        mIHm.addDevice(d38);

        DevCO2Alert d43 = new DevCO2Alert(this, mPrefix + "D_43");
        d43.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_43));
        d43.setLastTrip(new Date().getTime());
        d43.addGroup(group3);
        mIHm.addDevice(d43);

        DevRGBLightDim d44 = new DevRGBLightDim(this, mPrefix + "D_44");
        d44.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_44));
        d44.setStatus(false);
        // D_44 goes into group1, although it is built among the group3 devices.
        d44.addGroup(group1);
        mIHm.addDevice(d44);

        // v46 - Player probe.
        DevPlayer d46 = new DevPlayer(this, mPrefix + "D_46");
        // Player D_46 starts with a different item and progress, 100 of 325, than the fixed state
        // each refresh writes.
        d46.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_46));
        d46.addGroup(group2);
        d46.setMuted(false);
        d46.setPlayerProgressValue(100.0D, 325.0D);
        HashMap<String, Object> item = new HashMap<>();
        item.put("title", "Song 1");
        item.put("artist", "Artist 1");
        d46.setItem(item);
        d46.setPlayerVolumeValue(75D);
        mIHm.addDevice(d46);

        DevPlaylist d47 = new DevPlaylist(this, mPrefix + "D_47");
        d47.setSystemName(ctx.getString(ResourceIds.StringIds.demo_d_47));
        d47.addGroup(group2);
        // A LinkedHashMap keeps insertion order, so the playlist lists SONG1 before SONG2.
        LinkedHashMap<String, CustomAction> values = new LinkedHashMap<>();

        CustomAction playlistItem = new CustomAction("SONG1", "Song 1");
        playlistItem.setSubtitle("Artist 1");
        playlistItem.setDuration("1:45");
        CustomAction playlistItem2 = new CustomAction("SONG2", "Song 2");
        playlistItem2.setSubtitle("Artist 2");
        playlistItem2.setDuration("3:12");

        // Map keys repeat each CustomAction's first constructor argument.
        values.put("SONG1", playlistItem);
        values.put("SONG2", playlistItem2);
        d47.setAvailableValues(values);

        mIHm.addDevice(d47);

        DevRemoteRocker1 d48 = new DevRemoteRocker1(this, mPrefix + "D_48");
        // The rocker name is a literal, not a resource string.
        d48.setSystemName("Rocker Switch");
        d48.addGroup(group2);
        // Starting remote state 0; the refresh does not touch it.
        d48.setRemoteState(0);
        mIHm.addDevice(d48);

        // Finished processing devices.
        // Update number of devices.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        // Clears the reload flag now that the device list has been rebuilt.
        mShouldReload = false;
    }

    // Simulate graph history as a random walk over 250 steps of the requested period.
    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int dimension, Date from, Date to) {
        // Each entry pairs a time in epoch milliseconds with a value.
        List<Map.Entry<Long, Double>> res = new ArrayList<>();

        // Integer division splits the range into 250 steps. One hour, 3,600,000 ms, gives 14,400
        // ms per step and 251 points from from to to inclusive. When the range does not divide
        // evenly, the last point falls slightly before to.
        long interval = (to.getTime() - from.getTime()) / 250;
        // A new Random per call, so two calls for the same range give different curves.
        Random rnd = new Random();

        // Each branch is a random walk: a start value, then a random step up or down at every
        // point. A new Random is made per call, so two calls for the same range give different
        // curves. A device type with no branch, or a DevTempHygro dimension other than
        // DATA_TYPE_TEMPERATURE or DATA_TYPE_HYGROMETRY, yields an empty list.
        if ((dev instanceof DevTemperature) || (dev instanceof DevTempHygro && dimension == Unit.DATA_TYPE_TEMPERATURE)) {
            // Temperature walk starts from a whole number 0 to 28 and moves by less than 1 either
            // way each step, with no clamping.
            Double startValue = 1D * rnd.nextInt(29);
            startValue += 0;
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + rnd.nextDouble() + 0.0 + rnd.nextInt(1);
                } else {
                    startValue = startValue - rnd.nextDouble() - 0.0 - rnd.nextInt(1);
                }
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if ((dev instanceof DevHygrometry) || (dev instanceof DevTempHygro && dimension == Unit.DATA_TYPE_HYGROMETRY)) {
            // Humidity walk starts at 20 to 69, moves 0 to 4 whole units per step, and is held at
            // 0 at the bottom.
            Double startValue = 20D + rnd.nextInt(50);
            startValue += 0;
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + 0 + rnd.nextInt(5);
                } else {
                    startValue = startValue - 0 - rnd.nextInt(5);
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevElectricity) {
            // Electricity walk starts at 1200 to 1299 and moves 0 to 99 per step, held at 0 at the
            // bottom.
            Double startValue = 1200D + rnd.nextInt(100);
            startValue += 0;
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + rnd.nextInt(100);
                } else {
                    startValue = startValue - rnd.nextInt(100);
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevRain) {
            // Rain walk starts in [1, 2) and moves by less than 1 per step, held at 0.
            Double startValue = 1D + rnd.nextDouble();
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + rnd.nextDouble();
                } else {
                    startValue = startValue - rnd.nextDouble();
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevWind) {
            // Wind walk starts in [1, 2) and moves by less than 10 per step, held at 0.
            Double startValue = 1D + rnd.nextDouble();
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + (rnd.nextInt(10) + rnd.nextDouble());
                } else {
                    startValue = startValue - (rnd.nextInt(10) + rnd.nextDouble());
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevCO2) {
            // CO2 walk starts in [400, 1200) and moves by less than 50 per step, held at 0.
            Double startValue = 400D + rnd.nextInt(800) + rnd.nextDouble();
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + (rnd.nextInt(50) + rnd.nextDouble());
                } else {
                    startValue = startValue - (rnd.nextInt(50) + rnd.nextDouble());
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevPressure) {
            // Pressure walk starts in [995, 1005) and moves by less than 3 per step.
            Double startValue = 995D + rnd.nextInt(10) + rnd.nextDouble();
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + (rnd.nextInt(3) + rnd.nextDouble());
                } else {
                    startValue = startValue - (rnd.nextInt(3) + rnd.nextDouble());
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevNoise) {
            // Noise walk starts in [39, 44) and moves by less than 3 per step.
            Double startValue = 39D + rnd.nextInt(5) + rnd.nextDouble();
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + (rnd.nextInt(3) + rnd.nextDouble());
                } else {
                    startValue = startValue - (rnd.nextInt(3) + rnd.nextDouble());
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevLuminosity) {
            // Luminosity walk starts in [540, 550) and moves by less than 3 per step.
            Double startValue = 540D + rnd.nextInt(10) + rnd.nextDouble();
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + (rnd.nextInt(3) + rnd.nextDouble());
                } else {
                    startValue = startValue - (rnd.nextInt(3) + rnd.nextDouble());
                }
                if (startValue < 0) {startValue = 0D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        } else if (dev instanceof DevUV) {
            // UV walk starts at 7, moves 0 or 1 per step, and is clamped to 0 through 16. For
            // example, 16 plus a step of 1 stays 16.
            Double startValue = 7D + rnd.nextInt(1);
            for (long x = from.getTime(); x <= to.getTime(); x = x + interval) {
                if (rnd.nextBoolean()) {
                    startValue = startValue + rnd.nextInt(2);
                } else {
                    startValue = startValue - rnd.nextInt(2);
                }
                if (startValue < 0) {startValue = 0D;}
                if (startValue > 16D) {startValue = 16D;}
                res.add(new AbstractMap.SimpleEntry<>(x, startValue));
            }
        }

        // Empty when no branch matched the device.
        return res;
    }

    /**
     * Adds the demo groups (rooms/zones).
     */
    @Override
    public void getGroups(boolean force) {
        // The force flag is not read; the three groups are always built and added.
        IHUtils.logInfo(TAG, "Getting groups...");
        IHGroup group;

        // Group external
        group = new IHGroup(mIHm, mPrefix + "G_1", this);
        // These IDs, G_1 to G_3, are the ones getDevices looks up to attach devices.
        group.setName(mIHm.getContext().getString(ResourceIds.StringIds.demo_g_ext));
        mIHm.addGroup(group);

        // Group living
        group = new IHGroup(mIHm, mPrefix + "G_2", this);
        group.setName(mIHm.getContext().getString(ResourceIds.StringIds.demo_g_living));
        mIHm.addGroup(group);

        // Group Rooms
        group = new IHGroup(mIHm, mPrefix + "G_3", this);
        group.setName(mIHm.getContext().getString(ResourceIds.StringIds.demo_g_rooms));
        mIHm.addGroup(group);
    }

    /**
     * Gets a bitmap object from the connector's static icon drawable resource.
     *
     * @return  Bitmap representing the connector's icon.
     */
    @Override
    public Bitmap getIconBitmap() {
        // Decoded from CONN_ICON each call; nothing is cached.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    /**
     * Get connector name.
     *
     * @return The connector's name.
     */
    @Override
    public String getName() {
        return CONN_NAME;
    }

    /**
     * Get connector short name.
     *
     * @return The connector's shortname (for UI where space matters).
     */
    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    /**
     * Get the wizard class for this connector's setup.
     *
     * @return The connector's wizard class.
     */
    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    @Override
    public boolean setPlayerAction(DevPlayer dev, String action) {
        // Returns false for every action; player state comes only from getDevices and
        // refreshDevicesStatus.
        return false;
    }

    @Override
    public boolean setPlayerVolumeSliderValue(DevPlayer device, Double value) {
        // Volume requests return false; the refresh resets volume to 75 anyway.
        return false;
    }

    /**
     * Set player sliders bar value.
     *
     * @param device DevPlayer the device
     * @param value  Double set to seek position
     * @return boolean true if the action is successful
     */
    @Override
    public boolean setPlayerProgressSliderValue(DevPlayer device, Double value) {
        // Seek requests return false; the refresh resets progress to 32 of 187.
        return false;
    }

    /**
     * setValveStatusFromUI.
     *
     * @param device ValveDevice
     * @param status true or false
     */
    @Override
    public boolean setValveStatusFromUI(DevValve device, boolean status) {
        // Logs the requested state, returns false and leaves the device status unchanged.
        Log.d(TAG,"setValveStatusFromUI: status = " + status);
        boolean result  = false;
        return result;
    }

    /**
     * Start from a stopped refresh and schedule the refresh runnable after 4 seconds.
     */
    @Override
    public void startRefresh() {
        // A call while already refreshing does nothing, so the runnable is never posted twice.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                // A Handler made with no arguments binds to the calling thread's Looper.
                // startRefresh must therefore first be called on a thread that has one, and the
                // runnable then runs on that thread.
                mRefreshHandler = new Handler();
            }

            // The first refresh comes 4000 ms later, not at once.
            mRefreshHandler.postDelayed(mRefreshRunnable, 4000);

            // Set after posting; the task's onPostExecute checks this flag to keep the loop going.
            mRefreshing = true;
        }
    }

    /**
     * Stop a started refresh.
     */
    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            // Removes only a pending post. A task already in flight finishes and then sees
            // mRefreshing false, so it does not repost.
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }

        // Cleared even when no Handler exists yet, so a later startRefresh always restarts the
        // loop.
        mRefreshing = false;
    }

}
