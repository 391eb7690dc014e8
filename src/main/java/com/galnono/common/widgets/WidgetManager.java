/*
 * Maps device objects (IHDevice subtypes) to the widgets that display them on the dashboard, in
 * lists and on a smartwatch. A single shared instance comes from getWidgetManager, which also
 * stores the caller's Context. The instance methods read that Context to reach the layout inflater
 * and the telephony service, so getWidgetManager must be called before any of them. The list
 * lookup and the single dash lookup choose a layout id, inflate it and bind the device with
 * setDevice. The other dash lookups return candidate widget classes for the caller to instantiate.
 * The two static smartwatch lookups need no Context and return null when nothing matches.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;

import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevBikeStation;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCO2Intensity;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCameraLink;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricProduction;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGasAlert;
import com.galnono.common.devices.DevGenAlert;
import com.galnono.common.devices.DevGenericData;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMap;
import com.galnono.common.devices.DevMapBikeStations;
import com.galnono.common.devices.DevMapChargeStations;
import com.galnono.common.devices.DevMapGeneric;
import com.galnono.common.devices.DevMapParking;
import com.galnono.common.devices.DevMapStations;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevOpenDataImage;
import com.galnono.common.devices.DevOpenDataWeb;
import com.galnono.common.devices.DevParking;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevRemoteRocker1;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSiren;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevStation;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerCalories;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.DevTrackerFloors;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevValve;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.devices.DevWeb;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.LockPrefs;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.smartwatch.detailviews.DetailsCO2;
import com.galnono.common.smartwatch.detailviews.DetailsCamera;
import com.galnono.common.smartwatch.detailviews.DetailsDimmer;
import com.galnono.common.smartwatch.detailviews.DetailsDoor;
import com.galnono.common.smartwatch.detailviews.DetailsElectricity;
import com.galnono.common.smartwatch.detailviews.DetailsHygrometry;
import com.galnono.common.smartwatch.detailviews.DetailsLock;
import com.galnono.common.smartwatch.detailviews.DetailsLuminosity;
import com.galnono.common.smartwatch.detailviews.DetailsMotion;
import com.galnono.common.smartwatch.detailviews.DetailsMultiSwitch;
import com.galnono.common.smartwatch.detailviews.DetailsNoise;
import com.galnono.common.smartwatch.detailviews.DetailsPlant;
import com.galnono.common.smartwatch.detailviews.DetailsPressure;
import com.galnono.common.smartwatch.detailviews.DetailsRain;
import com.galnono.common.smartwatch.detailviews.DetailsScene;
import com.galnono.common.smartwatch.detailviews.DetailsShutter;
import com.galnono.common.smartwatch.detailviews.DetailsSmoke;
import com.galnono.common.smartwatch.detailviews.DetailsSwitch;
import com.galnono.common.smartwatch.detailviews.DetailsTemp;
import com.galnono.common.smartwatch.detailviews.DetailsTempHygro;
import com.galnono.common.smartwatch.detailviews.DetailsThermostat;
import com.galnono.common.smartwatch.detailviews.DetailsUV;
import com.galnono.common.smartwatch.detailviews.DetailsVariables;
import com.galnono.common.smartwatch.detailviews.DetailsWind;
import com.galnono.common.smartwatch.listviews.Sw2ListCO2;
import com.galnono.common.smartwatch.listviews.Sw2ListCamera;
import com.galnono.common.smartwatch.listviews.Sw2ListDimmer;
import com.galnono.common.smartwatch.listviews.Sw2ListDoor;
import com.galnono.common.smartwatch.listviews.Sw2ListElectricity;
import com.galnono.common.smartwatch.listviews.Sw2ListHygrometry;
import com.galnono.common.smartwatch.listviews.Sw2ListLock;
import com.galnono.common.smartwatch.listviews.Sw2ListLuminosity;
import com.galnono.common.smartwatch.listviews.Sw2ListMotion;
import com.galnono.common.smartwatch.listviews.Sw2ListMultiSwitch;
import com.galnono.common.smartwatch.listviews.Sw2ListNoise;
import com.galnono.common.smartwatch.listviews.Sw2ListPlant;
import com.galnono.common.smartwatch.listviews.Sw2ListPressure;
import com.galnono.common.smartwatch.listviews.Sw2ListRain;
import com.galnono.common.smartwatch.listviews.Sw2ListScene;
import com.galnono.common.smartwatch.listviews.Sw2ListShutter;
import com.galnono.common.smartwatch.listviews.Sw2ListSmoke;
import com.galnono.common.smartwatch.listviews.Sw2ListSwitch;
import com.galnono.common.smartwatch.listviews.Sw2ListTemp;
import com.galnono.common.smartwatch.listviews.Sw2ListTempHygro;
import com.galnono.common.smartwatch.listviews.Sw2ListThermostat;
import com.galnono.common.smartwatch.listviews.Sw2ListUV;
import com.galnono.common.smartwatch.listviews.Sw2ListVariables;
import com.galnono.common.smartwatch.listviews.Sw2ListWind;

import java.util.ArrayList;

/**
 * Provides all available widgets (dash and list versions). Caller is responsible for adding
 * widget to the UI.
 */
public class WidgetManager {
    private static final String TAG = "IH_WidgetManager";
    /**
     * Context passed in the most recent getWidgetManager call; every inflater and telephony lookup
     * below reads it, so an instance made any other way keeps it null and those lookups cannot
     * run.
     */
    private Context context;
    /**
     * Shared instance, built lazily on the first getWidgetManager call and returned by every later
     * call.
     */
    private static WidgetManager myWm;

    /**
     * Create or access available singleton.
     * @param cContext caller's Context, used to access inflaters.
     * @return the global WidgetManager instance.
     */
    public static WidgetManager getWidgetManager(Context cContext) {
        // The instance is created only when none exists yet; later calls reuse it, so any state
        // held on it lives as long as the process keeps the class loaded.
        if (myWm == null)
            myWm = new WidgetManager();
        // The context is replaced on every call, not only on creation, so all callers share
        // whichever Context was passed last; a widget inflated after another caller's
        // getWidgetManager call uses that newer Context.
        myWm.context = cContext;
        return myWm;
    }

    /**
     * Provides all composite dash widgets.
     * @return list of all available CompositeDashWidgets.
     */
    public ArrayList<Class<?>> getCompositeDashWidgets() {
        // A new list is built on each call, so a caller may reorder or trim it without affecting
        // later results; callers receive the thirteen classes in the order added below.
        ArrayList<Class<?>> widgets = new ArrayList<>();

        widgets.add(WidgetCompositeSecurityDash.class);
        widgets.add(WidgetCompositeGlobalSwitchDash.class);
        widgets.add(WidgetCompositeGlobalDimmerDash.class);
        widgets.add(WidgetCompositeGlobalPulseDash.class);
        widgets.add(WidgetCompositeGlobalShutterDash.class);
        widgets.add(WidgetCompositeGlobalSceneDash.class);
        widgets.add(WidgetCompositeGlobalRGBLightDash.class);
        widgets.add(WidgetCompositeElectricityDash.class);
        widgets.add(WidgetCompositeSensorDash.class);
        widgets.add(WidgetCompositeSensorSlideDash.class);
        widgets.add(WidgetCompositeTrackerDash.class);
        widgets.add(WidgetCompositeInOutPulseDash.class);
        widgets.add(WidgetCompositeInOutSwitchDash.class);

        return widgets;
    }

    /**
     * Instantiate existing matching dash widget for the passed device and layout type.
     * @param dev The device which needs to be displayed.
     * @param layoutType The layout for which we want the device to be displayed.
     * @return Instance of the most suited existing dash widget.
     */
    public IHWidget getDashWidgetFromDevice(IHDevice dev, int layoutType) {
        // The layout choice is delegated to getDashWidgetResourceFromDevice, which signals no
        // match with -1 rather than throwing.
        int widgetResource = getDashWidgetResourceFromDevice(dev, layoutType);

        if (widgetResource == -1) {
            // The device's simple class name and the requested layoutType are logged, then null is
            // returned, so callers must check for null before adding the widget anywhere.
            IHUtils.logErrorMessage("IH_WidgetManager", "Could not find dash widget for device class " + dev.getClass().getSimpleName() + " and layout " + layoutType);
            return null;
        }

        // The inflater comes from the Context stored by getWidgetManager.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root returns the layout's root view unattached to any parent,
        // leaving placement to the caller; the cast requires that root to be an IHWidget,
        // otherwise a ClassCastException is thrown here.
        IHWidget widget = (IHWidget) inflater.inflate(widgetResource, null);
        // The device is bound only after inflation, once the widget's view hierarchy exists, so
        // the widget is returned ready to show that device.
        widget.setDevice(dev);
        return widget;
    }

    /**
     * Provides the layout resource id for a matching dash widget for the passed device and layout type.
     * @param dev The device which needs to be displayed.
     * @param layoutType The layout for which we want the device to be displayed.
     * @return Resource id of the most suited dash widget.
     */
    public int getDashWidgetResourceFromDevice(IHDevice dev, int layoutType) {
        // Matching is on the exact simple class name string, so a subclass of DevSwitch has a
        // different name and does not match; dev must be non-null because getClass() is called on
        // it.
        String devType = dev.getClass().getSimpleName();
        // -1 is the no-match value that getDashWidgetFromDevice checks for before inflating.
        int widget = -1;

        // layoutType is not read in this method. Only a device whose simple name is exactly
        // DevSwitch yields a resource, and that resource is widget_switch_list; every other device
        // returns -1. Example: a DevDimmer has the simple name DevDimmer, fails this test and
        // returns -1.
        if (devType.equals("DevSwitch")) {
            widget = LayoutIds.widget_switch_list;
        }

        return widget;
    }

    /**
     * Provides all generic dash widgets.
     * @return list of all available Generic Dash Widgets.
     */
    public ArrayList<Class<?>> getGenericDashWidgets() {
        // Built fresh each call. Every entry below is always present except two: the speech
        // widget, gated on LockPrefs.lockOverride, and the call widget, gated on SIM state.
        ArrayList<Class<?>> widgets = new ArrayList<>();

        widgets.add(WidgetGenLabelDash.class);
        widgets.add(WidgetGenDigitalClockDash.class);
        widgets.add(WidgetGenAnalogClockDash.class);
        widgets.add(WidgetGenAlarmDash.class);
        widgets.add(WidgetGenWebDash.class);
        widgets.add(WidgetGenLaunchUrlDash.class);
        widgets.add(WidgetGenLaunchAppDash.class);
        widgets.add(WidgetLinkExternalUrlDash.class);
        // Because this test sits before WidgetGenGotoDash is added, the speech widget, when
        // present, always comes right before the goto widget; the list holds nine or ten entries
        // once the goto widget is in.
        if (LockPrefs.lockOverride)
            widgets.add(WidgetGenSpeechDash.class);
        widgets.add(WidgetGenGotoDash.class);

        // add call widget only when a SIM card is ready
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Any SIM state other than SIM_STATE_READY leaves the call widget out. The telephony
        // lookup uses the Context stored by getWidgetManager, so the SIM state is checked again on
        // each call rather than cached.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // When added, WidgetCallDash is always the last entry.
            widgets.add(WidgetCallDash.class);
        }

        // Result size: eight fixed entries, plus the goto widget, plus one for each gate that
        // passes, giving 9 to 11 classes.
        return widgets;
    }

    /**
     * Instantiate existing matching list widget for the passed device.
     * @param dev The device which needs to be displayed.
     * @return Instance of the most suited existing list widget.
     */
    public IHWidget getListWidgetFromDevice(IHDevice dev) {
        // Starts at the -1 no-match value; the chain below overwrites it with the layout of the
        // first test that passes.
        int widgetResource = -1;
        // The inflater is fetched before the device is matched, so it is obtained even when no
        // layout is found.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The first passing test wins, and the instanceof tests also accept subclasses, so their
        // order decides the layout of a device that passes more than one test. DevRGBLight,
        // DevDimmer and DevSwitch are tested in that order, so a dimmer that is also a DevSwitch
        // takes widget_dimmer_list, and DevCameraZiBase is tested before DevCamera. DevSiren,
        // DevPilotWire and DevMultiSwitch all map to widget_multiswitch_list. From DevOpenDataWeb
        // onward the tests compare exact classes, so subclasses never match them. dev must be
        // non-null because those tests call dev.getClass().
        if (dev instanceof DevRGBLight)
            widgetResource = LayoutIds.widget_rgblight_list;
        else if (dev instanceof DevPlayer)
            widgetResource = LayoutIds.widget_player_list;
        else if (dev instanceof DevVirtual)
            widgetResource = LayoutIds.widget_virtualdevice_list;
        else if (dev instanceof DevDimmer)
            widgetResource = LayoutIds.widget_dimmer_list;
        else if (dev instanceof DevSwitch)
            widgetResource = LayoutIds.widget_switch_list;
        else if (dev instanceof DevCombination)
            widgetResource = LayoutIds.widget_combination_list;
        else if (dev instanceof DevTemperature)
            widgetResource = LayoutIds.widget_temperature_list;
        else if (dev instanceof DevTank)
            widgetResource = LayoutIds.widget_tank_list;
        else if (dev instanceof DevTempHygro)
            widgetResource = LayoutIds.widget_temphygro_list;
        else if (dev instanceof DevCameraZiBase)
            widgetResource = LayoutIds.widget_camerazibase_list;
        else if (dev instanceof DevCamera)
            widgetResource = LayoutIds.widget_camera_list;
        else if (dev instanceof DevCameraLink)
            widgetResource = LayoutIds.widget_cameralink_list;
        else if (dev instanceof DevHygrometry)
            widgetResource = LayoutIds.widget_hygrometry_list;
        else if (dev instanceof DevRain)
            widgetResource = LayoutIds.widget_rain_list;
        else if (dev instanceof DevTeleInfo)
            widgetResource = LayoutIds.widget_teleinfo_list;
        else if (dev instanceof DevElectricity)
            widgetResource = LayoutIds.widget_electricity_list;
        else if (dev instanceof DevElectricProduction)
            widgetResource = LayoutIds.widget_electric_production_list;
        else if (dev instanceof DevScene)
            widgetResource = LayoutIds.widget_scene_list;
        else if (dev instanceof DevDoor)
            widgetResource = LayoutIds.widget_door_list;
        else if (dev instanceof DevMotion)
            widgetResource = LayoutIds.widget_motion_list;
        else if (dev instanceof DevKarotz)
            widgetResource = LayoutIds.widget_karotz_list;
        else if (dev instanceof DevNoise)
            widgetResource = LayoutIds.widget_noise_list;
        else if (dev instanceof DevCO2)
            widgetResource = LayoutIds.widget_co2_list;
        else if (dev instanceof DevCO2Intensity)
            widgetResource = LayoutIds.widget_co2_intensity_list;
        else if (dev instanceof DevPressure)
            widgetResource = LayoutIds.widget_pressure_list;
        else if (dev instanceof DevWind)
            widgetResource = LayoutIds.widget_wind_list;
        else if (dev instanceof DevAlarmState)
            widgetResource = LayoutIds.widget_alarmstate_list;
        else if (dev instanceof DevSiren)
            widgetResource = LayoutIds.widget_multiswitch_list;
        else if (dev instanceof DevPilotWire)
            widgetResource = LayoutIds.widget_multiswitch_list;
        else if (dev instanceof DevPlaylist)
            widgetResource = LayoutIds.widget_playlist_list;
        else if (dev instanceof DevEvents)
            widgetResource = LayoutIds.widget_events_list;
        else if (dev instanceof DevMultiSwitch)
            widgetResource = LayoutIds.widget_multiswitch_list;
        else if (dev instanceof DevShutter)
            widgetResource = LayoutIds.widget_shutter_list;
        else if (dev instanceof DevSmoke)
            widgetResource = LayoutIds.widget_smoke_list;
        else if (dev instanceof DevThermostat)
            widgetResource = LayoutIds.widget_thermostat_list;
        else if (dev instanceof DevLuminosity)
            widgetResource = LayoutIds.widget_luminosity_list;
        else if (dev instanceof DevPlant)
            widgetResource = LayoutIds.widget_plant_list;
        else if (dev instanceof DevUV)
            widgetResource = LayoutIds.widget_uv_list;
        else if (dev instanceof DevVariables)
            widgetResource = LayoutIds.widget_variables_list;
        else if (dev instanceof DevGenericSensor)
            widgetResource = LayoutIds.widget_gensensor_list;
        else if (dev instanceof DevLock)
            widgetResource = LayoutIds.widget_lock_list;
        else if (dev instanceof DevValve)
            widgetResource = LayoutIds.widget_valve_list;
        else if (dev instanceof DevCounter)
            widgetResource = LayoutIds.widget_counter_list;
        else if (dev instanceof DevCO2Alert)
            widgetResource = LayoutIds.widget_co2alert_list;
        else if (dev instanceof DevGasAlert)
            widgetResource = LayoutIds.widget_gasalert_list;
        else if (dev instanceof DevGenAlert)
            widgetResource = LayoutIds.widget_genalert_list;
        else if (dev instanceof DevFlood)
            widgetResource = LayoutIds.widget_flood_list;
        else if (dev instanceof DevIntensity)
            widgetResource = LayoutIds.widget_intensity_list;
        else if (dev instanceof DevTrackerWeight)
            widgetResource = LayoutIds.widget_trackerweight_list;
        else if (dev instanceof DevTrackerCalories)
            widgetResource = LayoutIds.widget_trackercalories_list;
        else if (dev instanceof DevTrackerDistance)
            widgetResource = LayoutIds.widget_trackerdistance_list;
        else if (dev instanceof DevTrackerSteps)
            widgetResource = LayoutIds.widget_trackersteps_list;
        else if (dev instanceof DevTrackerFloors)
            widgetResource = LayoutIds.widget_trackerfloors_list;
        else if (dev instanceof DevRemoteRocker1)
            widgetResource = LayoutIds.widget_remoterocker1_list;
        else if (dev.getClass() == DevOpenDataWeb.class)
            widgetResource = LayoutIds.widget_opendata_web_list;
        else if (dev.getClass() == DevWeb.class)
            widgetResource = LayoutIds.widget_web_list;
        else if (dev.getClass() == DevWeather.class)
            widgetResource = LayoutIds.widget_weather_list;
        else if (dev.getClass() == DevMap.class)
            widgetResource = LayoutIds.widget_map_list;
        else if (dev.getClass() == DevMapStations.class)
            widgetResource = LayoutIds.widget_map_stations_list;
        else if (dev.getClass() == DevMapBikeStations.class)
            widgetResource = LayoutIds.widget_map_stations_list;
        else if (dev.getClass() == DevMapParking.class)
            widgetResource = LayoutIds.widget_map_parking_list;
        else if (dev.getClass() == DevMapChargeStations.class)
            widgetResource = LayoutIds.widget_map_charge_stations_list;
        else if (dev.getClass() == DevMapGeneric.class)
            widgetResource = LayoutIds.widget_map_generic_list;
        else if (dev.getClass() == DevGenericData.class)
            widgetResource = LayoutIds.widget_gendata_list;
        else if (dev.getClass() == DevStation.class)
            widgetResource = LayoutIds.widget_station_list;
        else if (dev.getClass() == DevBikeStation.class)
            widgetResource = LayoutIds.widget_bike_station_list;
        else if (dev.getClass() == DevOpenDataImage.class)
            widgetResource = LayoutIds.widget_opendata_image_list;
        else if (dev.getClass() == DevParking.class)
            widgetResource = LayoutIds.widget_parking_list;

        // -1 here means no test matched. The device class name is logged and null returned, so a
        // caller building a list must skip devices without a list widget.
        if (widgetResource == -1) {
            IHUtils.logErrorMessage("IH_WidgetManager", "Could not find widget for device class " + dev.getClass().getSimpleName());
            return null;
        }

        // Same inflate-and-bind steps as getDashWidgetFromDevice: inflated without a parent, cast
        // to IHWidget, then given the device.
        IHWidget widget = (IHWidget) inflater.inflate(widgetResource, null);
        widget.setDevice(dev);

        return widget;
    }

    /**
     * Provides all possible dash widget formats for the passed device.
     * @param dev The device for which we want a list of possible widgets to display.
     * @return A list of all possible dash layouts compatible with the device.
     */
    public ArrayList<Class<?>> getPossibleDashWidgetsForDevice(IHDevice dev) {
        // A new list per call; a null device yields it empty, and the graph check after the
        // branches is never reached for null.
        ArrayList<Class<?>> widgets = new ArrayList<>();

        if (dev == null)
            return widgets;

        // Every branch compares exact classes, so a subclass of a listed type enters no branch and
        // can receive at most the graph widget added at the end. Within a branch, the add order is
        // the order callers see, so the first entry is what a caller taking the head of the list
        // would offer first.
        if (dev.getClass() == DevVirtual.class) {
            widgets.add(WidgetVirtualDash.class);
            widgets.add(WidgetVirtualDash2.class);
            widgets.add(WidgetVirtualDash3.class);
            widgets.add(WidgetVirtualDash4.class);
        } else if (dev.getClass() == DevPlayer.class) {
            widgets.add(WidgetPlayerDash.class);
            widgets.add(WidgetPlayerDash2.class);
        } else if (dev.getClass() == DevSwitch.class) {
            // isActionnable gates the controllable layouts; a non-actionable switch gets only
            // WidgetSwitchDash3, plus the graph widget if it qualifies. Worked case: actionable
            // and pulseable gives Dash, Dash2, Dash4, Dash6, Dash5, Dash3; actionable but not
            // pulseable gives Dash, Dash2, Dash5, Dash3.
            if (((DevSwitch) dev).isActionnable()) {
                widgets.add(WidgetSwitchDash.class);
                widgets.add(WidgetSwitchDash2.class);
                // Nested inside the actionable test, so the pulse layouts need the switch to be
                // both actionable and pulseable.
                if (((DevSwitch) dev).isPulseable()) {
                    widgets.add(WidgetSwitchDash4.class);
                    widgets.add(WidgetSwitchDash6.class);
                }
                widgets.add(WidgetSwitchDash5.class);
            }
            widgets.add(WidgetSwitchDash3.class);
        } else if (dev.getClass() == DevDimmer.class) {
            // The device is cast to DevSwitch to read isActionnable, so this branch relies on
            // DevDimmer being a DevSwitch subtype. Switch layouts come before dimmer layouts: an
            // actionable dimmer gets nine entries (SwitchDash, SwitchDash2, SwitchDash5,
            // SwitchDash3, DimmerDash, DimmerDash2, DimmerDash4, DimmerDash3,
            // QubinoPilotWireDash), a non-actionable one three (SwitchDash3, DimmerDash3,
            // QubinoPilotWireDash).
            if (((DevSwitch) dev).isActionnable()) {
                widgets.add(WidgetSwitchDash.class);
                widgets.add(WidgetSwitchDash2.class);
                widgets.add(WidgetSwitchDash5.class);
            }
            widgets.add(WidgetSwitchDash3.class);
            // The same condition is tested a second time so that the dimmer layouts follow
            // WidgetSwitchDash3 instead of sitting among the switch layouts above it; merging the
            // two blocks would change the order callers see.
            if (((DevSwitch) dev).isActionnable()) {
                widgets.add(WidgetDimmerDash.class);
                widgets.add(WidgetDimmerDash2.class);
                widgets.add(WidgetDimmerDash4.class);
            }
            widgets.add(WidgetDimmerDash3.class);
            // Offered to every DevDimmer regardless of isActionnable, after all the switch and
            // dimmer layouts.
            widgets.add(WidgetQubinoPilotWireDash.class);
        } else if (dev.getClass() == DevRGBLightDim.class) {
            // The three RGB layouts are added unconditionally and always come first for this type.
            widgets.add(WidgetRGBLightDash.class);
            widgets.add(WidgetRGBLightDash2.class);
            widgets.add(WidgetRGBLightDash3.class);
            // Same DevSwitch cast as the dimmer branch. The only difference from the DevRGBLight
            // branch is the extra WidgetDimmerDash when actionable, so an actionable
            // DevRGBLightDim gets eight entries and a non-actionable one four.
            if (((DevSwitch) dev).isActionnable()) {
                widgets.add(WidgetSwitchDash.class);
                widgets.add(WidgetSwitchDash2.class);
                widgets.add(WidgetSwitchDash5.class);
                widgets.add(WidgetDimmerDash.class);
            }
            widgets.add(WidgetSwitchDash3.class);
        } else if (dev.getClass() == DevRGBLight.class) {
            widgets.add(WidgetRGBLightDash.class);
            widgets.add(WidgetRGBLightDash2.class);
            widgets.add(WidgetRGBLightDash3.class);
            // An actionable DevRGBLight gets seven entries (three RGB layouts, SwitchDash,
            // SwitchDash2, SwitchDash5, SwitchDash3); a non-actionable one gets four.
            if (((DevSwitch) dev).isActionnable()) {
                widgets.add(WidgetSwitchDash.class);
                widgets.add(WidgetSwitchDash2.class);
                widgets.add(WidgetSwitchDash5.class);
            }
            widgets.add(WidgetSwitchDash3.class);
        } else if (dev.getClass() == DevCombination.class) {
            widgets.add(WidgetCombinationDash.class);
        } else if (dev.getClass() == DevCamera.class) {
            // The snapshot layout is offered only when the camera reports snapshot capability; the
            // static layout is always added, so a camera without snapshots gets just
            // WidgetCameraStaticDash.
            if ((dev != null) && (((DevCamera) dev).getSnapshotCapability()))
                widgets.add(WidgetCameraDash.class);
            widgets.add(WidgetCameraStaticDash.class);
        } else if (dev.getClass() == DevCameraLink.class) {
            widgets.add(WidgetCameraLinkDash.class);
        } else if (dev.getClass() == DevVariables.class) {
            widgets.add(WidgetVariablesDash.class);
        } else if (dev.getClass() == DevTeleInfo.class) {
            // A DevTeleInfo gets its own layout first, then the same two electricity layouts
            // offered to DevElectricity; the exact-class comparison means it never enters the
            // DevElectricity branch, so those two layouts are listed here as well.
            widgets.add(WidgetTeleinfoDash.class);
            widgets.add(WidgetElectricityDash.class);
            widgets.add(WidgetElectricityKWHDash.class);
        } else if (dev.getClass() == DevElectricity.class) {
            widgets.add(WidgetElectricityDash.class);
            widgets.add(WidgetElectricityKWHDash.class);
        } else if (dev.getClass() == DevElectricProduction.class) {
            widgets.add(WidgetElectricProductionDash.class);
        } else if (dev.getClass() == DevTemperature.class) {
            widgets.add(WidgetTemperatureDash.class);
        } else if (dev.getClass() == DevTank.class) {
            widgets.add(WidgetTankDash.class);
        } else if (dev.getClass() == DevHygrometry.class) {
            widgets.add(WidgetHygrometryDash.class);
        } else if (dev.getClass() == DevTempHygro.class) {
            widgets.add(WidgetTempHygroDash.class);
        } else if (dev.getClass() == DevKarotz.class) {
            widgets.add(WidgetKarotzDash.class);
        } else if (dev.getClass() == DevLock.class) {
            // A lock gets two layout choices, in this order.
            widgets.add(WidgetLockDash.class);
            widgets.add(WidgetLockDash2.class);
        } else if (dev.getClass() == DevValve.class) {
            widgets.add(WidgetValveDash.class);
        } else if (dev.getClass() == DevScene.class) {
            widgets.add(WidgetSceneDash.class);
        } else if (dev.getClass() == DevWind.class) {
            widgets.add(WidgetWindDash.class);
        } else if (dev.getClass() == DevDoor.class) {
            widgets.add(WidgetDoorDash.class);
        } else if (dev.getClass() == DevMotion.class) {
            widgets.add(WidgetMotionDash.class);
        } else if (dev.getClass() == DevPressure.class) {
            widgets.add(WidgetPressureDash.class);
        } else if (dev.getClass() == DevNoise.class) {
            widgets.add(WidgetNoiseDash.class);
        } else if (dev.getClass() == DevCO2.class) {
            widgets.add(WidgetCO2Dash.class);
        } else if (dev.getClass() == DevCO2Intensity.class) {
            // The two CO2 intensity layouts are kept apart from the plain DevCO2 branch because
            // classes are compared exactly.
            widgets.add(WidgetCO2IntensityDash.class);
            widgets.add(WidgetCO2IntensityDash2.class);
        } else if (dev.getClass() == DevLuminosity.class) {
            widgets.add(WidgetLuminosityDash.class);
        } else if (dev.getClass() == DevUV.class) {
            widgets.add(WidgetUVDash.class);
        } else if (dev.getClass() == DevRain.class) {
            widgets.add(WidgetRainDash.class);
        } else if (dev.getClass() == DevSmoke.class) {
            widgets.add(WidgetSmokeDash.class);
        } else if (dev.getClass() == DevShutter.class) {
            // A shutter gets four layout choices, with WidgetShutterDash first.
            widgets.add(WidgetShutterDash.class);
            widgets.add(WidgetShutterDash2.class);
            widgets.add(WidgetShutterDash3.class);
            widgets.add(WidgetShutterDash4.class);
        } else if (dev.getClass() == DevMultiSwitch.class) {
            // DevMultiSwitch, DevPilotWire and DevSiren all get WidgetMultiSwitchDash, matching
            // their shared widget_multiswitch_list layout in getListWidgetFromDevice.
            widgets.add(WidgetMultiSwitchDash.class);
        } else if (dev.getClass() == DevPilotWire.class) {
            widgets.add(WidgetMultiSwitchDash.class);
        } else if (dev.getClass() == DevAlarmState.class) {
            widgets.add(WidgetAlarmStateDash.class);
        } else if (dev.getClass() == DevThermostat.class) {
            // A thermostat gets two layout choices.
            widgets.add(WidgetThermostatDash.class);
            widgets.add(WidgetThermostatDash2.class);
        } else if (dev.getClass() == DevGenericSensor.class) {
            widgets.add(WidgetGenericSensorDash.class);
            widgets.add(WidgetGenericSensorDash2.class);
            widgets.add(WidgetGenericSensorDash3.class);
        } else if (dev.getClass() == DevCounter.class) {
            // A counter gets four layouts: WidgetCounterDash, then the today, total and global
            // variants in that order.
            widgets.add(WidgetCounterDash.class);
            widgets.add(WidgetCounterDashToday.class);
            widgets.add(WidgetCounterDashTotal.class);
            widgets.add(WidgetCounterDashGlobal.class);
        } else if (dev.getClass() == DevPlant.class) {
            widgets.add(WidgetPlantDash.class);
        } else if (dev.getClass() == DevCO2Alert.class) {
            widgets.add(WidgetCO2AlertDash.class);
        } else if (dev.getClass() == DevGasAlert.class) {
            widgets.add(WidgetGasAlertDash.class);
        } else if (dev.getClass() == DevGenAlert.class) {
            widgets.add(WidgetGenAlertDash.class);
        } else if (dev.getClass() == DevFlood.class) {
            widgets.add(WidgetFloodDash.class);
        } else if (dev.getClass() == DevSiren.class) {
            widgets.add(WidgetMultiSwitchDash.class);
        } else if (dev.getClass() == DevIntensity.class) {
            widgets.add(WidgetIntensityDash.class);
        } else if (dev.getClass() == DevPlaylist.class) {
            widgets.add(WidgetPlaylistDash.class);
        } else if (dev.getClass() == DevEvents.class) {
            widgets.add(WidgetEventsDash.class);
        } else if (dev.getClass() == DevTrackerCalories.class) {
            // Each tracker type gets exactly one gauge layout matching its own measure.
            widgets.add(WidgetTrackerCaloriesGaugeDash.class);
        } else if (dev.getClass() == DevTrackerDistance.class) {
            widgets.add(WidgetTrackerDistanceGaugeDash.class);
        } else if (dev.getClass() == DevTrackerSteps.class) {
            widgets.add(WidgetTrackerStepsGaugeDash.class);
        } else if (dev.getClass() == DevTrackerWeight.class) {
            widgets.add(WidgetTrackerWeightGaugeDash.class);
        } else if (dev.getClass() == DevTrackerFloors.class) {
            widgets.add(WidgetTrackerFloorsGaugeDash.class);
        } else if (dev.getClass() == DevOpenDataWeb.class) {
            widgets.add(WidgetOpenDataWebDash.class);
            widgets.add(WidgetOpenDataWebLinkDash.class);
        } else if (dev.getClass() == DevWeb.class) {
            widgets.add(WidgetWebDash.class);
        } else if (dev.getClass() == DevWeather.class) {
            // A weather device gets the current-conditions layout first, then hourly and daily
            // forecasts.
            widgets.add(WidgetCurrentWeatherDash.class);
            widgets.add(WidgetHourlyForecastDash.class);
            widgets.add(WidgetDailyForecastDash.class);
        } else if (dev.getClass() == DevMap.class) {
            // no dash widget, only list
        } else if (dev.getClass() == DevMapStations.class) {
            // DevMapStations and DevMapBikeStations share WidgetMapStationsLinkDash, as they share
            // widget_map_stations_list in getListWidgetFromDevice.
            widgets.add(WidgetMapStationsLinkDash.class);
        } else if (dev.getClass() == DevMapBikeStations.class) {
            widgets.add(WidgetMapStationsLinkDash.class);
        } else if (dev.getClass() == DevMapParking.class) {
            widgets.add(WidgetMapParkingLinkDash.class);
        } else if (dev.getClass() == DevMapChargeStations.class) {
            widgets.add(WidgetMapChargeStationsLinkDash.class);
        } else if (dev.getClass() == DevMapGeneric.class) {
            widgets.add(WidgetMapGenericLinkDash.class);
        } else if (dev.getClass() == DevGenericData.class) {
            widgets.add(WidgetGenericDataDash.class);
        } else if (dev.getClass() == DevStation.class) {
            // Station and bike-station devices each get two layouts of their own.
            widgets.add(WidgetStationDash.class);
            widgets.add(WidgetStationDash2.class);
        } else if (dev.getClass() == DevBikeStation.class) {
            widgets.add(WidgetBikeStationDash.class);
            widgets.add(WidgetBikeStationDash2.class);
        } else if (dev.getClass() == DevOpenDataImage.class) {
            // An open-data image gets the image layout first, then the link layout, in the same
            // order as the open-data web branch.
            widgets.add(WidgetOpenDataImageDash.class);
            widgets.add(WidgetOpenDataImageLinkDash.class);
        } else if (dev.getClass() == DevParking.class) {
            widgets.add(WidgetParkingDash.class);
        }

        // add graphable widget
        if ((dev instanceof ADevSensor) && ((ADevSensor) dev).isGraphable())
            widgets.add(DashGraphWidget.class);

        // Before this return, DashGraphWidget is appended after any branch entries for each
        // ADevSensor whose isGraphable is true. This includes devices that matched no branch, and
        // DevMap, whose branch adds nothing. The test uses instanceof, so it also covers
        // subclasses that the exact-class branches skip.
        return widgets;
    }

    /**
     * Provides an equivalent class name for the passed device, which can be under this
     * class name.
     * @param dev Device not existing as SmartWatch 2 detail view.
     * @return An existing detail view which looks like dev.
     */
    public static Class<?> getSmartWatchDetailWidget(IHDevice dev) {
        // Static and Context-free. instanceof accepts subclasses and the first match returns, so
        // the order matters: DevDimmer is tested before DevSwitch, giving a dimmer DetailsDimmer
        // rather than DetailsSwitch. DevTempHygro is tested before DevTemperature, so a device
        // passing both gets DetailsTempHygro. A null device fails every instanceof test and
        // returns null.
        if (dev instanceof DevDimmer)
            return DetailsDimmer.class;
        if (dev instanceof DevSwitch)
            return DetailsSwitch.class;
        if (dev instanceof DevShutter)
            return DetailsShutter.class;
        if (dev instanceof DevCamera)
            return DetailsCamera.class;
        if (dev instanceof DevTempHygro)
            return DetailsTempHygro.class;
        if (dev instanceof DevTemperature)
            return DetailsTemp.class;
        if (dev instanceof DevHygrometry)
            return DetailsHygrometry.class;
        if (dev instanceof DevCO2)
            return DetailsCO2.class;
        if (dev instanceof DevNoise)
            return DetailsNoise.class;
        if (dev instanceof DevPressure)
            return DetailsPressure.class;
        if (dev instanceof DevUV)
            return DetailsUV.class;
        if (dev instanceof DevScene)
            return DetailsScene.class;
        if (dev instanceof DevLock)
            return DetailsLock.class;
        if (dev instanceof DevWind)
            return DetailsWind.class;
        if (dev instanceof DevSmoke)
            return DetailsSmoke.class;
        if (dev instanceof DevDoor)
            return DetailsDoor.class;
        if (dev instanceof DevMotion)
            return DetailsMotion.class;
        if (dev instanceof DevLuminosity)
            return DetailsLuminosity.class;
        if (dev instanceof DevElectricity)
            return DetailsElectricity.class;
        if (dev instanceof DevRain)
            return DetailsRain.class;
        if (dev instanceof DevPlant)
            return DetailsPlant.class;
        if (dev instanceof DevVariables)
            return DetailsVariables.class;
        if (dev instanceof DevMultiSwitch)
            return DetailsMultiSwitch.class;
        if (dev instanceof DevThermostat)
            return DetailsThermostat.class;

        // null tells the caller that no smartwatch detail view exists for this device type; every
        // type not tested above, DevCombination for example, ends here.
        return null;
    }


    /**
     * Provides an equivalent class name for the passed device, which can be under this
     * class name.
     * @param dev Device not existing as SmartWatch 2 list view.
     * @return An existing list view which looks like dev.
     */
    public static Class<?> getSmartWatchListWidget(IHDevice dev) {
        // Tests the same types in the same order as getSmartWatchDetailWidget, so a device gets
        // the list view from the same family as its detail view; keep the two chains in step when
        // adding a type.
        if (dev instanceof DevDimmer)
            return Sw2ListDimmer.class;
        if (dev instanceof DevSwitch)
            return Sw2ListSwitch.class;
        if (dev instanceof DevShutter)
            return Sw2ListShutter.class;
        if (dev instanceof DevCamera)
            return Sw2ListCamera.class;
        if (dev instanceof DevTempHygro)
            return Sw2ListTempHygro.class;
        if (dev instanceof DevTemperature)
            return Sw2ListTemp.class;
        if (dev instanceof DevHygrometry)
            return Sw2ListHygrometry.class;
        if (dev instanceof DevCO2)
            return Sw2ListCO2.class;
        if (dev instanceof DevNoise)
            return Sw2ListNoise.class;
        if (dev instanceof DevPressure)
            return Sw2ListPressure.class;
        if (dev instanceof DevUV)
            return Sw2ListUV.class;
        if (dev instanceof DevScene)
            return Sw2ListScene.class;
        if (dev instanceof DevLock)
            return Sw2ListLock.class;
        if (dev instanceof DevWind)
            return Sw2ListWind.class;
        if (dev instanceof DevSmoke)
            return Sw2ListSmoke.class;
        if (dev instanceof DevDoor)
            return Sw2ListDoor.class;
        if (dev instanceof DevMotion)
            return Sw2ListMotion.class;
        if (dev instanceof DevLuminosity)
            return Sw2ListLuminosity.class;
        if (dev instanceof DevElectricity)
            return Sw2ListElectricity.class;
        if (dev instanceof DevRain)
            return Sw2ListRain.class;
        if (dev instanceof DevPlant)
            return Sw2ListPlant.class;
        if (dev instanceof DevVariables)
            return Sw2ListVariables.class;
        if (dev instanceof DevMultiSwitch)
            return Sw2ListMultiSwitch.class;
        if (dev instanceof DevThermostat)
            return Sw2ListThermostat.class;

        // null for a null device or any unmatched type, as in the detail lookup; callers must
        // check for it before using the class.
        return null;
    }

}
