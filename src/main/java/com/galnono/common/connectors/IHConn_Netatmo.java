/*
 * Builds and refreshes the devices of one Netatmo weather station on top of IHConn_NetatmoBase,
 * which supplies the token and measure helpers along with the fields ntDevice, ntDevices,
 * ntDeviceId and ntFahrenheit. getDevices must run first: it loads the device list, picks the
 * station whose id equals ntDeviceId, and registers one IHMain device per kind of reading, keyed
 * by mPrefix plus a fixed suffix and, for modules, the module id. refreshDevicesStatus then
 * fetches the latest measures and writes them into those devices by looking them up under the same
 * unique ids, so the suffixes in both methods must stay in step.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NetatmoConfWizardActivity;
import com.galnono.common.conf.NetatmoPrefsFragment;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoMeasureSerie;
import com.galnono.common.connectors.netatmo.NetatmoModule;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.util.List;

public class IHConn_Netatmo extends IHConn_NetatmoBase {
    private static final String TAG = "IH_Conn_Netatmo";
    public static final Class<?> CONN_WIZARD = NetatmoConfWizardActivity.class;

    public static final String CONN_NAME = "Netatmo Meteo";
    public static final String CONN_SHORTNAME = "NM";
    public static int CONN_PREFRESOURCE = ResourceIds.xml.prefs_netatmo;
    public static final int CONN_DESCRIPTION = ResourceIds.string.pref_netatmo_description;
    /**
     * Not final; getIconBitmap reads its current value on every call, so reassigning it changes
     * the icon for every instance.
     */
    public static int CONN_ICON = ResourceIds.drawable.system_netatmo;

    public IHConn_Netatmo(IHMain mainObject) {
        // Delegates with a null id so both constructors share one setup path, including the
        // preference fragment assignment.
        this(mainObject, null);
    }

    public IHConn_Netatmo(final IHMain mainObject, final String connectorID) {
        super(mainObject, connectorID);
        // Set after super returns, so anything the base constructor does runs before this field
        // holds the Netatmo fragment class.
        prefFragmentClass = NetatmoPrefsFragment.class;
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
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
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        // Decoded on each call with no try/catch, so any exception thrown while decoding reaches
        // the caller.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public String getScope() {
        return "app_station";
    }

    @Override
    public void getDevices(boolean preloadValues) throws ConnectorException {
        IHUtils.logInfo(TAG, "Getting devices...");

        // The list is fetched only when no station has been selected yet or when the caller asks
        // for preloaded values; otherwise ntDevice and ntDevices from an earlier call are reused.
        if (ntDevice == null || preloadValues) {
            // Refreshes the token before the list request, which uses ntAccessToken.
            checkRefreshToken();
            try {
                // Any fetch failure is printed and swallowed, leaving ntDevices as it was: a list
                // that was never loaded triggers the ConnectorException below, while a list from
                // an earlier call stays in use.
                ntDevices = getDevicesListAndCache(ntAccessToken, preloadValues);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (ntDevices == null) {
                throw new ConnectorException(this, "Netatmo : Could not get devices infos");
            }

            // The loop never breaks, so if several entries share ntDeviceId the last one wins;
            // with no match, ntDevice keeps its previous value (null on first load).
            for(NetatmoDevice device : ntDevices.devices) {
                if(device._id.equals(ntDeviceId)) {
                    ntDevice = device;
                }
            }
        }
        if (ntDevice == null) {
            throw new ConnectorException(this, "Netatmo : Could not find device");
        }

        // Main station devices go into the station's group
        IHGroup group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + ntDeviceId);
        // With no group registered for this station, no devices are added, and the method returns
        // without updating the device count or clearing mShouldReload.
        if(group == null) {
            return;
        }

        // Station devices use mPrefix plus a fixed suffix as their unique id, and
        // refreshDevicesStatus finds them by the same strings. They get empty custom data, while
        // module devices carry their module id.
        DevTempHygro tempHygro = new DevTempHygro(this, mPrefix + "DEV_TH");
        tempHygro.setSystemName(ntDevice.module_name);
        tempHygro.setRawId("DEV_TH");
        tempHygro.setCustomData("");
        tempHygro.addGraphDimension(new GraphDimension(tempHygro, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
        tempHygro.addGraphDimension(new GraphDimension(tempHygro, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
        // Only the declared unit changes here; readings still pass through convertTemperature
        // during refresh.
        if(ntFahrenheit) tempHygro.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "°F");
        tempHygro.addGroup(group);
        mIHm.addDevice(tempHygro);

        DevPressure pressure = new DevPressure(this, mPrefix + "DEV_P");
        pressure.setSystemName(ntDevice.module_name);
        pressure.setRawId("DEV_P");
        pressure.setCustomData("");
        pressure.addGraphDimension(new GraphDimension(pressure, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_PRESSURE));
        pressure.addGroup(group);
        mIHm.addDevice(pressure);

        DevCO2 co2 = new DevCO2(this, mPrefix + "DEV_C");
        co2.setSystemName(ntDevice.module_name);
        co2.setRawId("DEV_C");
        co2.setCustomData("");
        co2.addGraphDimension(new GraphDimension(co2, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_CO2));
        co2.addGroup(group);
        mIHm.addDevice(co2);

        DevNoise noise = new DevNoise(this, mPrefix + "DEV_N");
        noise.setSystemName(ntDevice.module_name);
        noise.setRawId("DEV_N");
        noise.setCustomData("");
        noise.addGraphDimension(new GraphDimension(noise, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_NOISE));
        noise.addGroup(group);
        mIHm.addDevice(noise);

        // Add modules to same group
        for (NetatmoModule module : ntDevices.modules) {
            if (module.main_device.equals(ntDeviceId)) {
                if (module.type.equals("NAModule1")) {
                    // For a module id m, the unique id is mPrefix + m + "MOD_TH", so two modules
                    // of the same type still get distinct ids.
                    tempHygro = new DevTempHygro(this, mPrefix + module._id + "MOD_TH");
                    tempHygro.setSystemName(module.module_name);
                    tempHygro.setRawId("MOD_TH");
                    tempHygro.setCustomData(module._id);
                    tempHygro.addGraphDimension(new GraphDimension(tempHygro, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
                    tempHygro.addGraphDimension(new GraphDimension(tempHygro, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
                    if (ntFahrenheit) tempHygro.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "°F");
                    tempHygro.addGroup(group);
                    mIHm.addDevice(tempHygro);
                } else if (module.type.equals("NAModule4")) {
                    tempHygro = new DevTempHygro(this, mPrefix + module._id + "MOD_TH");
                    tempHygro.setSystemName(module.module_name);
                    tempHygro.setRawId("MOD_TH");
                    tempHygro.setCustomData(module._id);
                    tempHygro.addGraphDimension(new GraphDimension(tempHygro, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE, true));
                    tempHygro.addGraphDimension(new GraphDimension(tempHygro, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
                    if (ntFahrenheit) tempHygro.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "°F");
                    tempHygro.addGroup(group);
                    mIHm.addDevice(tempHygro);

                    DevCO2 moduleCo2 = new DevCO2(this, mPrefix + module._id + "MOD_C");
                    moduleCo2.setSystemName(module.module_name);
                    moduleCo2.setRawId("DEV_C");
                    moduleCo2.setCustomData(module._id);
                    moduleCo2.addGraphDimension(new GraphDimension(moduleCo2, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_CO2));
                    moduleCo2.addGroup(group);
                    mIHm.addDevice(moduleCo2);
                } else if (module.type.equals("NAModule3")) {
                    DevRain rain = new DevRain(this, mPrefix + module._id + "MOD_R");
                    rain.setSystemName(module.module_name);
                    rain.setRawId("MOD_R");
                    rain.setCustomData(module._id);
                    rain.addGraphDimension(new GraphDimension(rain, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_RAIN));
                    // Rain always uses mm/h, whatever the Fahrenheit setting.
                    rain.updateUnitFromBox(Unit.DATA_TYPE_RAIN, "mm/h");
                    rain.addGroup(group);
                    mIHm.addDevice(rain);
                } else if (module.type.equals("NAModule2")) {
                    DevWind wind = new DevWind(this, mPrefix + module._id + "MOD_W");
                    wind.setSystemName(module.module_name);
                    wind.setRawId("MOD_W");
                    wind.setCustomData(module._id);
                    wind.addGraphDimension(new GraphDimension(wind, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_WIND));
                    // The wind unit follows the same flag as temperature: mph when Fahrenheit is
                    // set, km/h otherwise.
                    if(ntFahrenheit) wind.updateUnitFromBox(Unit.DATA_TYPE_WIND, "mph");
                    else wind.updateUnitFromBox(Unit.DATA_TYPE_WIND, "km/h");
                    wind.addGroup(group);
                    mIHm.addDevice(wind);
                }
            }
        }

        // Counts every device IHMain now holds for this connector, both station and module
        // devices.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        // Cleared only on this successful path; the early return and the exceptions above leave it
        // unchanged.
        mShouldReload = false;
    }

    @Override
    protected void refreshDevicesStatus() throws Exception {
        // The token is refreshed before the first measure request.
        checkRefreshToken();
        // Called with null here and with module ids in the loop below; only the first row of
        // values is read.
        NetatmoMeasureSerie measures = getLastMeasures(null);
        // This line and the fetch above sit outside the try, so their failures reach the caller
        // without being wrapped.
        List<Double> values = measures.value.get(0);

        try {
            // Indexes used from the station row: 0 is temperature, 1 hygrometry, 2 CO2, 3 pressure
            // and 4 noise; only temperature goes through convertTemperature.
            DevTempHygro myBaroTemp = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_TH");
            myBaroTemp.setTempValue(convertTemperature(values.get(0)));
            myBaroTemp.setHygroValue(values.get(1));
            // The long literal forces long arithmetic, so even an int beg_time of 2,000,000,000
            // gives 2,000,000,000,000 instead of overflowing.
            myBaroTemp.setLastChanged(measures.beg_time * 1000L);

            DevNoise myNoise = (DevNoise) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_N");
            myNoise.setValue(values.get(4));
            myNoise.setLastChanged(measures.beg_time * 1000L);

            DevCO2 myC02 = (DevCO2) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_C");
            myC02.setValue(values.get(2));
            myC02.setLastChanged(measures.beg_time * 1000L);

            DevPressure myPressure = (DevPressure) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_P");
            myPressure.setValue(values.get(3));
            myPressure.setLastChanged(measures.beg_time * 1000L);
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorMessage(TAG, "Error parsing measures");
            // A failed lookup, a device of another class or a short values list all end here; the
            // stack trace is printed and a generic Exception is rethrown.
            throw new Exception("Netatmo : Error parsing measures");
        }

        // Returns early when the selected station lists no modules, even though the loop below
        // walks ntDevices.modules.
        if(ntDevice.modules == null || ntDevice.modules.size() < 1) {
            return;
        }

        for (NetatmoModule module : ntDevices.modules) {
            if (module.main_device.equals(ntDeviceId)) {
                // Measures are requested for every module of this station before its type is
                // checked, one request per module; rain modules make a second request.
                NetatmoMeasureSerie modMeasures = getLastMeasures(module._id);
                List<Double> modValues = modMeasures.value.get(0);

                try {
                    if (module.type.equals("NAModule1")) {
                        DevTempHygro modTempHygro = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + module._id + "MOD_TH");
                        modTempHygro.setTempValue(convertTemperature(modValues.get(0)));
                        modTempHygro.setHygroValue(modValues.get(1));
                        modTempHygro.setLastChanged(modMeasures.beg_time * 1000L);
                    } else if (module.type.equals("NAModule4")) {
                        DevTempHygro modTempHygro = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + module._id + "MOD_TH");
                        modTempHygro.setTempValue(convertTemperature(modValues.get(0)));
                        modTempHygro.setHygroValue(modValues.get(1));
                        modTempHygro.setLastChanged(modMeasures.beg_time * 1000L);

                        DevCO2 modCO2 = (DevCO2) mIHm.findDeviceFromUniqueID(mPrefix + module._id + "MOD_C");
                        modCO2.setValue(modValues.get(2));
                        modCO2.setLastChanged(modMeasures.beg_time * 1000L);
                    } else if (module.type.equals("NAModule3")) {
                        // For rain, the first value of the sum_rain series requested with "1month"
                        // becomes the accumulated total, while the instant rate comes from index 5
                        // of the regular row.
                        NetatmoMeasureSerie modMeasuresRain = getLastMeasures(module._id, "sum_rain", "1month");
                        List<Double> modValuesRain = modMeasuresRain.value.get(0);

                        DevRain modRain = (DevRain) mIHm.findDeviceFromUniqueID(mPrefix + module._id + "MOD_R");
                        modRain.setInstantRain(modValues.get(5));
                        modRain.setAccuRain(modValuesRain.get(0));
                        modRain.setLastChanged(modMeasures.beg_time * 1000L);
                    } else if (module.type.equals("NAModule2")) {
                        DevWind modWind = (DevWind) mIHm.findDeviceFromUniqueID(mPrefix + module._id + "MOD_W");
                        // Speed at index 6 goes through convertSpeed and direction at index 7 is
                        // stored as is; unlike the other types, no last-changed time is set.
                        modWind.setValue(convertSpeed(modValues.get(6)));
                        modWind.setDirection(modValues.get(7));
                    } else if(module.type.equals("NATherm1")) {
                        DevThermostat modTherm = (DevThermostat) mIHm.findDeviceFromUniqueID(mPrefix + module._id + "MOD_T");
                        modTherm.setCurTemp(convertTemperature(modValues.get(0)));
                        modTherm.setSetPoint(convertTemperature(modValues.get(6)));
                        modTherm.setLastChanged(modMeasures.beg_time * 1000L);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logErrorMessage(TAG, "Error parsing module measures");
                    // A failure in one module stops the whole refresh, and modules later in the
                    // list are not updated.
                    throw new Exception("Netatmo : Error parsing module measures");
                }

            }
        }
    }
}
