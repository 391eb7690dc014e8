/*
 * Connects the app to a Vera controller and maps the controller's data onto the app's groups and
 * devices. getGroups and getDevices read the user data held in veraData2 and build one IHGroup per
 * room, one or more IHDevice objects per supported device_type, and one DevScene per scene, all
 * keyed by mPrefix plus "G_", "D_" or "S_" and the controller id. The refresh runnable calls
 * refreshDevicesStatus on a timer; it reads veraStatus2 and passes each status record to
 * updateDevice, which copies state variables onto the matching device. Commands from the handler
 * interfaces become data_request lu_action query strings and go out through performVeraHttpCall,
 * either in the background via VeraAsyncHttpCall or directly. Subclasses fetch user data and
 * status, build remote requests and choose the SSL policy, while initialLoad fills the address,
 * flags and refresh rate that the other methods read.
 */
package com.galnono.common.connectors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICameraPTZHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IKarotzSpeechHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPilotWireHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.connectors.interfaces.IPulseHandler;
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
import com.galnono.common.connectors.vera.DataMineItem;
import com.galnono.common.connectors.vera.DataMineItems;
import com.galnono.common.connectors.vera.LuStatus2Response;
import com.galnono.common.connectors.vera.UserData2Response;
import com.galnono.common.connectors.vera.VeraDevice;
import com.galnono.common.connectors.vera.VeraRoom;
import com.galnono.common.connectors.vera.VeraScene;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevValve;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;

/**
 * Base class for Vera connectors
 */
public abstract class IHConn_VeraBase extends IHConnector implements
        IDimmerHandler, IValveHandler, ILockHandler, ISwitchHandler, IPulseHandler,
        ICameraHandler, ICameraPTZHandler, IRGBLightHandler, IKarotzSpeechHandler,
        IPlayerHandler, IMultiSwitchHandler, IShutterPositionHandler, IShutterPulseHandler,
        IShutterStopHandler, ISceneHandler, IAlarmStateHandler, IPilotWireHandler,
        IArmedHandler, IThermostatHandler, IThermostatEnergyHandler, IThermostatModeHandler,
        IThermostatFanHandler, IGraphableHandler {
    /**
     * Log tag used by getGroups, getDevices and the refresh code; most other methods pass the same
     * text as a literal.
     */
    private static final String TAG = "IH_Conn_VeraBase";

    // Vera connector back-end storage variables
    protected String veraIp;
    protected String veraLogin;
    protected String veraPass;
    /**
     * When true, devices and scenes with no room are placed in the group from
     * getOrCreateDefaultGroup; when false, getDevices skips them because no group is found.
     */
    protected boolean veraShowNoroom;
    /**
     * Read by refreshDevicesStatus: only when this is true does a newer user-data version in the
     * status reply flag the connector for a full reload.
     */
    protected boolean veraAutoRefresh;
    /**
     * Enables the local-to-remote retry in performVeraHttpCall. A failed local command is retried
     * through failedLocal only when this is set, the connection mode is 0 and local tries remain.
     */
    protected boolean veraAutoFallback;

    // Refresh rate for status reload
    protected int refreshRate;

    /**
     * Set by refreshDevicesStatus when the status reports newer user data. While it is true,
     * getGroups and getDevices call getUserData2 again even if veraData2 is already loaded and
     * showProgress is false.
     */
    protected boolean mForceFullDataReload = false;

    // Vera devices' and scenes' status and places
    protected UserData2Response veraData2 = null;
    // Vera data mine item list (to manage graphs)
    protected DataMineItems veraDataMine = null;
    /**
     * Set in getDevices when any enabled device has the data-mine device type. Newly built sensor
     * devices get a GraphDimension only while this is true, so the scan has to run before the
     * device loop.
     */
    protected boolean isDataMineInstalled = false;
    // Vera current devices' status (for slow polling)
    protected LuStatus2Response veraStatus2 = null;

    // Auto Refresh implementation
    protected Handler mRefreshHandler = null;
    /**
     * Thermostat step from the vera_thermostep preference; any value of 0 or less makes getDevices
     * fall back to a step of 1.0.
     */
    protected double veraThermostep = 0.0;

    /**
     * Delegates with a null prefix, so the superclass receives no prefix.
     */
    public IHConn_VeraBase(IHMain ihm) {
        this(ihm, null);
    }

    public IHConn_VeraBase(IHMain ihm, String prefix) {
        super(ihm, prefix);
    }

    
    //////////////////
    // Graph management
    private int getGraphChannelId(String rawId, String statusVar) {
        // Scans the data-mine items for the one whose device number and variable name both match,
        // returning its channel Id. It returns -1 when no data mine list is loaded or nothing
        // matches, and the first match wins if several items share the pair.
        if (veraDataMine != null) {
            for (DataMineItem item : veraDataMine) {
                // item.Device is turned into text so that it can be compared with the textual raw
                // id; for example, a device number 12 matches the raw id "12" but not "012".
                if (String.valueOf(item.Device).equals(rawId) && item.Variable.equals(statusVar))
                    return item.Id;
            }
        }

        return -1;
    }

    /**
     * Chooses the state variable to look up from the device class and returns its data-mine
     * channel, or -1 for classes not listed here or when no channel exists. This must stay in step
     * with the variables that updateDevice reads for the same classes.
     */
    protected int getGraphChannelId(IHDevice dev) {
        int channelId = -1;
        if (dev instanceof DevTemperature) {
            channelId = getGraphChannelId(dev.getRawId(), "CurrentTemperature");
        }
        else if (dev instanceof DevHygrometry) {
            channelId = getGraphChannelId(dev.getRawId(), "CurrentLevel");
        }
        else if (dev instanceof DevElectricity) {
            channelId = getGraphChannelId(dev.getRawId(), "Watts");
        }
        else if (dev instanceof DevRain) {
            channelId = getGraphChannelId(dev.getRawId(), "CurrentRain");
        }
        else if (dev instanceof DevWind) {
            // Wind first tries AvgSpeed and only falls back to WindSpeed on -1. updateDevice
            // prefers WindSpeed for the live value, so the graph and the display can come from
            // different variables.
            channelId = getGraphChannelId(dev.getRawId(), "AvgSpeed");
            if (channelId == -1)
                channelId = getGraphChannelId(dev.getRawId(), "WindSpeed");
        }
        else if (dev instanceof DevPressure) {
            // Pressure follows the same order as updateDevice: CurrentPressure first, then
            // CurrentLevel when no channel is found.
            channelId = getGraphChannelId(dev.getRawId(), "CurrentPressure");
            if (channelId == -1)
                channelId = getGraphChannelId(dev.getRawId(), "CurrentLevel");
        }
        else if (dev instanceof DevLuminosity) {
            channelId = getGraphChannelId(dev.getRawId(), "CurrentLevel");
        }
        return channelId;
    }

    /**
     * Sends one command and reports whether the HTTP execute call completed without throwing; the
     * response body is not examined. It runs on the caller's thread, so VeraAsyncHttpCall wraps it
     * for UI callers, while launchScene and setAlarmStateStatus call it directly and block.
     */
    private boolean performVeraHttpCall(String actionUrl) {
        boolean doretry;
        HttpGet curGetRequest;
        boolean checkCert = true;

        // In remote mode the subclass builds the whole request via genGetRequest and supplies its
        // certificate policy. Any exception there ends the call with false, and nothing is sent.
        if (isRemoteImpl()) {
            try {
                curGetRequest = genGetRequest(actionUrl);
                checkCert = isStrictSSL();
            } catch (Exception e) {
                IHUtils.logWarnWithError("IH_Conn_VeraBase","Problem building url", e);
                return false;
            }
        } else {
            curGetRequest = new HttpGet("http://" + veraIp + ":3480/" + actionUrl);
            // PIN codes are masked before logging
            IHUtils.logDebug("IH_Conn_VeraBase", "Generic Action "
                    + curGetRequest.getURI().toString().replaceAll("PINCode=[^&]*", "PINCode=****"));
        }

        // A fresh client is made for each call and is closed in the finally block whether or not
        // execute throws. This includes the retry path, which closes before recursing.
        IHHttpClient httpclient = new IHHttpClient(15000, false, checkCert);
        try {
            httpclient.execute(curGetRequest);
            doretry = false;
        } catch (Exception e) {
            // The failing action URL is logged with any PINCode value replaced by ****, the same
            // masking used for the debug log above.
            IHUtils.logWarnWithError("IH_Conn_VeraBase", "Problem sending command "
                    + actionUrl.replaceAll("PINCode=[^&]*", "PINCode=****"), e);

            // A retry is only possible for a local call with local tries left, auto-fallback
            // enabled and connection mode 0. Every other failure returns false at once, including
            // every remote failure.
            if (!isRemoteImpl() && mLocalTry > 0 && veraAutoFallback && mConnectionMode == 0)
                doretry = true;
            else
                return false;
        } finally {
            httpclient.close();
        }

        if (doretry) {
            // failedLocal runs before the recursive call, so the next attempt re-reads
            // isRemoteImpl, mLocalTry and mConnectionMode. The retry therefore takes the remote
            // branch if those values have changed.
            failedLocal();
            IHUtils.logErrorMessage("IH_Conn_VeraBase", "Failed local Vera command. Retrying "
                    + mLocalTry + " times before going to remote mode");
            try {
                return performVeraHttpCall(actionUrl);
            } catch (Exception e)
            {
                IHUtils.logWarnWithError("IH_Conn_VeraBase", "Problem sending command2", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Maps the controller's pilot-wire status to the app's value: "3"→"1", "0"→"3", "1"→"4",
     * "2"→"2", and anything else gives "1". It is the inverse of translateToAntorPilotWire on
     * these four values, and it throws on null, which updateDevice avoids by passing a default.
     */
    private String translateFromAntorPilotWire(String value)
    {
        if (value.equals("3"))
            return "1";
        if (value.equals("0"))
            return "3";
        if (value.equals("1"))
            return "4";
        if (value.equals("2"))
            return "2";
        return "1";
    }

    /**
     * Maps the app's pilot-wire value back to the controller's: "1"→"3", "3"→"0", "4"→"1",
     * "2"→"2", and anything else gives "3". commandPilotWire sends the result as newTargetValue.
     */
    private String translateToAntorPilotWire(String value)
    {
        if (value.equals("1"))
            return "3";
        if (value.equals("3"))
            return "0";
        if (value.equals("4"))
            return "1";
        if (value.equals("2"))
            return "2";
        return "3";
    }

    ////////
    // Safe parsing of Veradevice data and internalization into IHDevice data
    private void updateDevice(VeraDevice vd, IHDevice dev) {
        // Copies one status record's variables onto an existing device, chosen by the first
        // matching instanceof branch in this chain. An object that matches several of these
        // classes is handled only by the earliest branch, so the order of branches matters. Parse
        // errors are mostly caught and logged per variable, battery and last-update values are
        // handled for every class after the chain, and a missing variable leaves the device's
        // current value unchanged.
        Log.d(TAG, "updateDevice: vd = " + vd.states.toString());
        // On/Off devices...
        if (dev instanceof DevRGBLightDim) {
            // The colour format depends on the device_type stored as custom data when the device
            // was created, not on the status record. devCustomData is used without a null check
            // here.
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            String energy = vd.getDeviceState("Status");
            if (energy != null) {
                ((DevSwitch) dev).setStatus(Boolean.valueOf(energy.equals("1")));
            }
            // LampHexValue is used only when it has exactly 7 characters, the "#RRGGBB" form that
            // Color.parseColor accepts; any other length leaves the colour unchanged.
            if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLamp:1")) {
                energy = vd.getDeviceState("LampHexValue");
                if ((energy != null) && (energy.length() == 7) ) {
                    ((DevRGBLightDim) dev).setColorARGBValue(Integer.valueOf(Color.parseColor(energy)));
                }
            } else if (devCustomData.device_type.startsWith("urn:schemas-upnp-org:device:DimmableRGBLight:")) {
                // Takes the text after "=" in the third, fourth and fifth comma-separated fields
                // as red, green and blue. For example "0=0,1=0,2=16,3=32,4=48" gives "#FF102030".
                // Too few fields or a non-number lands in the catch and only logs a warning.
                energy = vd.getDeviceState("CurrentColor");
                if (energy != null) {
                    try {
                        String[] reformattedEnergy = energy.split(",");
                        String red = reformattedEnergy[2].split("=")[1];
                        String green = reformattedEnergy[3].split("=")[1];
                        String blue = reformattedEnergy[4].split("=")[1];
                        String hexColor = String.format("#FF%02X%02X%02X", Integer.parseInt(red), Integer.parseInt(green), Integer.parseInt(blue));
                        ((DevRGBLightDim) dev).setColorARGBValue(Integer.valueOf(Color.parseColor(hexColor)));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_Conn_VeraBase", "Could not set color for device " + vd.id, e);
                    }
                }
            } else if ((devCustomData.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightC:1"))
                    || (devCustomData.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightRGBW:1"))) {
                // Mode "0" means a white light here, shown as opaque white. Any other mode, or no
                // mode, falls through to reading Hue.
                energy = vd.getDeviceState("Mode");
                if ((energy != null) && (energy.equals("0"))) {
                    ((DevRGBLightDim) dev).setColorARGBValue(Integer.valueOf(0xFFFFFFFF));
                } else {
                    energy = vd.getDeviceState("Hue");
                    if (energy != null) {
                        // Converts the device hue on a 0–255 scale to degrees, offset by 240 and
                        // reversed in direction, with one wrap into [0,360). For example Hue 85
                        // gives floor(120) = 120, then 240+240 = 480, which wraps to 120°; Hue 0
                        // and Hue 255 both give 240°. setColorValue applies the inverse mapping.
                        double d = 240.0D;
                        d += 360.0D - Math.floor(Integer.parseInt(energy) * 360.0D / 255.0D);
                        if (d >= 360.0D) {
                            d -= 360.0D;
                        }
                        float[] hsv = new float[3];
                        hsv[0] = ((int) d);
                        hsv[1] = 1.0F;
                        hsv[2] = 1.0F;
                        int rgb = Color.HSVToColor(hsv);
                        ((DevRGBLightDim) dev).setColorARGBValue(Integer.valueOf(rgb));
                    }
                }
            }
            // The dim level is read for all three colour formats, after the colour. A non-integer
            // value is logged and leaves the dim value unchanged.
            String loadLevel = vd.getDeviceState("LoadLevelStatus");
            if (loadLevel != null) {
                try {
                    ((DevRGBLightDim) dev).setDimValue(Integer.valueOf(Integer.parseInt(loadLevel)));
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : rgblightdim " + vd.id + " set to " + energy
                    + " / " + loadLevel + " %");
        } else if (dev instanceof DevRGBLight) {
            String energy = vd.getDeviceState("Status");
            if (energy != null) {
                ((DevSwitch) dev).setStatus(Boolean.valueOf(energy.equals("1")));
            }
            // An 8-character Color value is treated as RRGGBBAA and reordered to AARRGGBB for
            // parseColor. For example "112233ff" becomes "#ff112233". A 6-character value is used
            // as opaque RRGGBB, and any other length is ignored.
            energy = vd.getDeviceState("Color");
            if ((energy != null) && (energy.length() == 8)) {
                Integer rgba = Color.parseColor("#" + new String(energy).substring(6, 8) + new String(energy).substring(0, 6));
                ((DevRGBLight) dev).setColorARGBValue(rgba);
            } else if ((energy != null) && (energy.length() == 6))
                ((DevRGBLight) dev).setColorARGBValue(Color.parseColor("#" + energy));
        }
        else if (dev instanceof DevDimmer) {
            // A dimmer gets its on/off state from Status ("1" means on) and its level from
            // LoadLevelStatus separately, so the two can disagree.
            String energy = vd.getDeviceState("Status");
            if (energy != null) {
                ((DevDimmer) dev).setStatus(Boolean.valueOf(energy.equals("1")));
            }
            String loadLevel = vd.getDeviceState("LoadLevelStatus");
            if (loadLevel != null) {
                try {
                    int val = Integer.parseInt(loadLevel);
                    ((DevDimmer) dev).setDimValue(val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : dimmer " + vd.id + " set to " + energy + " / "
                    + loadLevel + " %");
            // Power is optional. A non-numeric Watts value only logs a warning, without the
            // exception, and leaves the current power unchanged.
            energy = vd.getDeviceState("Watts");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevDimmer) dev).setCurPower(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : dimmer " + vd.id + " energy " + val );
                } catch (Exception e) {
                    IHUtils.logWarn("IH_Conn_VeraBase", "Error reading double value for device " + vd.id );
                }
            }

        }  else if (dev instanceof DevCounter) {
            // Only the gas-meter type is handled; other counter types get no value update here. A
            // missing Flow makes parseDouble throw, which the catch logs, and in that case
            // GasMeter is not read either.
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            if (devCustomData.device_type.equals("urn:schemas-rboer-com:device:SmartMeterGAS:1")) {
                String energy = vd.getDeviceState("Flow");
                try {
                    double val = Double.parseDouble(energy);
                    ((DevCounter) dev).setCurrent(val);
                    // GasMeter is passed to setTotal as raw text, without parsing, and may be null
                    // if the variable is absent.
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : counter gas " + vd.id + " set to " + val);
                    energy = vd.getDeviceState("GasMeter");
                    ((DevCounter) dev).setTotal(energy);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : counter gas total " + vd.id + " set to " + energy);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        }
        else if (dev instanceof DevCombination) {
            // A combination switch reports a numeric Status, where 1 means on, plus a free-text
            // Label that is copied as is.
            String energy = vd.getDeviceState("Status");
            if (energy != null) {
                try {
                    int val = Integer.parseInt(energy);
                    ((DevCombination) dev).setStatus(val == 1);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : combination " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            energy = vd.getDeviceState("Label");
            if (energy != null) {
                ((DevCombination) dev).setLabel(energy);
                IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : combination " + vd.id + " label = " + energy);
            }

        }
        else if (dev instanceof DevSwitch) {
            // Switch state comes from a different variable depending on device_type:
            // Status1–Status8 for the multi-channel type, Armed for the program-logic type,
            // Present for the locator type, and Status otherwise.
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            if (devCustomData.device_type.startsWith("urn:schemas-dcineco-com:device:MSwitch"))
            {
                // The multi-channel controller's record carries up to eight channel states.
                // Status(i+1) updates the child device whose unique id ends in "_i", for example
                // Status3 updates "..._2". These are the children getDevices created, and
                // refreshDevicesStatus reaches this code through the "_0" child.
                for (int i = 0; i<8; i++)
                {
                    String energy = vd.getDeviceState("Status" + String.valueOf(i+1));
                    if (energy != null) {
                        // Children are looked up by unique id rather than taken from dev, because
                        // dev is only the child that refreshDevicesStatus found. A missing child
                        // is skipped silently.
                        IHDevice devSub = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + vd.id + "_" + String.valueOf(i));
                        if (devSub != null) {
                            try {
                                int val = Integer.parseInt(energy);
                                ((DevSwitch) devSub).setStatus(val == 1);
                                IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : switch " + vd.id + "_" + i +" set to " + val);
                            } catch (Exception e) {
                                IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id + "_" + i, e);
                            }
                        }
                    }
                }
            }
            else if (devCustomData.device_type.equals("urn:schemas-rts-services-com:device:ProgramLogicEG:1")) {
                String energy = vd.getDeviceState("Armed");
                if (energy != null) {
                    try {
                        int val = Integer.parseInt(energy);
                        ((DevSwitch) dev).setStatus(val == 1);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : switch " + vd.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                    }
                }
            }
            else if (devCustomData.device_type.equals("urn:schemas-upnp-org:device:IPhoneLocator:1")) {
                String energy = vd.getDeviceState("Present");
                if (energy != null) {
                    try {
                        int val = Integer.parseInt(energy);
                        ((DevSwitch) dev).setStatus(val == 1);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : switch " + vd.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                    }
                }
            }
            else {
                String energy = vd.getDeviceState("Status");
                if (energy != null) {
                    try {
                        int val = Integer.parseInt(energy);
                        // Relays report an inverted status
                        if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:Relay:1"))
                            val = (val == 1) ? 0 : 1;
                        ((DevSwitch) dev).setStatus(val == 1);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : switch " + vd.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                    }
                }
                // Power is read for generic switches only; the multi-channel, program-logic and
                // locator types never get a power value.
                energy = vd.getDeviceState("Watts");
                if (energy != null) {
                    try {
                        double val = Double.parseDouble(energy);
                        ((DevSwitch) dev).setCurPower(val);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : switch " + vd.id + " energy " + val);
                    } catch (Exception e) {
                        IHUtils.logWarn("IH_Conn_VeraBase", "Error reading double value for device " + vd.id);
                    }
                }
            }
        }
        else if (dev instanceof DevTemperature) {
            // Numeric sensors below share one pattern: read one variable, parse it as a double and
            // set it, logging and keeping the old value if the text is not a number.
            String energy = vd.getDeviceState("CurrentTemperature");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevTemperature) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : temperature " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevHygrometry) {
            String energy = vd.getDeviceState("CurrentLevel");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevHygrometry) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : hygro " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevLuminosity) {
            String energy = vd.getDeviceState("CurrentLevel");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevLuminosity) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : lum " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevNoise) {
            String energy = vd.getDeviceState("CurrentLevel");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevNoise) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : noise " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevCO2) {
            String energy = vd.getDeviceState("CurrentLevel");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevCO2) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : co2 " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevPressure) {
            // CurrentPressure takes priority. CurrentLevel is read only when CurrentPressure is
            // absent, not when it is present but fails to parse.
            String energy = vd.getDeviceState("CurrentPressure");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevPressure) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : pressure " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            } else {
                energy = vd.getDeviceState("CurrentLevel");
                if (energy != null) {
                    try {
                        double val = Double.parseDouble(energy);
                        ((DevPressure) dev).setValue(val);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : pressure " + vd.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                    }
                }
            }
        } else if (dev instanceof DevRain) {
            // Two values are read independently: CurrentTRain is the accumulated total and
            // CurrentRain is the instantaneous rate. Either may be missing without affecting the
            // other.
            String energy = vd.getDeviceState("CurrentTRain");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevRain) dev).setAccuRain(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : rain total " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            energy = vd.getDeviceState("CurrentRain");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevRain) dev).setInstantRain(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : rain current " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevWind) {
            String energy = null;

            // Speed comes from the first variable present, in the order WindSpeed, AvgSpeed,
            // SpeedAv. A present but unparseable value does not fall through to the next one.
            if (vd.getDeviceState("WindSpeed") != null) {
                energy = vd.getDeviceState("WindSpeed");
                try {
                    double val = Double.parseDouble(energy);
                    ((DevWind) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : wind " + vd.id + " speed set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            else if (vd.getDeviceState("AvgSpeed") != null) {
                energy = vd.getDeviceState("AvgSpeed");
                try {
                    double val = Double.parseDouble(energy);
                    ((DevWind) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : wind " + vd.id + " avgspeed set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            else if (vd.getDeviceState("SpeedAv") != null) {
                energy = vd.getDeviceState("SpeedAv");
                try {
                    double val = Double.parseDouble(energy);
                    ((DevWind) dev).setValue(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : wind " + vd.id + " avgspeed2 set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }

            // A numeric direction is set in degrees; otherwise the raw text, such as a compass
            // label, is stored through setDirectionStr. WindDegrees is consulted only when
            // Direction is absent.
            if (vd.getDeviceState("Direction") != null) {
                energy = vd.getDeviceState("Direction");
                try {
                    double val = Double.parseDouble(energy);
                    ((DevWind) dev).setDirection(val);
                } catch (Exception e) {
                    ((DevWind) dev).setDirectionStr(energy);
                }
                IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : wind " + vd.id + " direction set to " + energy);
            }
            else if (vd.getDeviceState("WindDegrees") != null) {
                energy = vd.getDeviceState("WindDegrees");
                try {
                    double val = Double.parseDouble(energy);
                    ((DevWind) dev).setDirection(val);
                } catch (Exception e) {
                    ((DevWind) dev).setDirectionStr(energy);
                }
                IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : wind " + vd.id + " direction set to " + energy);
            }

        } else if (dev instanceof DevElectricity) {
            // KWH is the cumulative total and Watts is the current power; each one is optional and
            // parsed separately.
            String energy = vd.getDeviceState("Watts");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevElectricity) dev).setCurPower(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : electricity " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            energy = vd.getDeviceState("KWH");
            if (energy != null) {
                try {
                    double val = Double.parseDouble(energy);
                    ((DevElectricity) dev).setConsoTotal(val);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : electricityTotal " + vd.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
        } else if (dev instanceof DevShutter) {
            // Shutter position comes from the dimming level, the same variable that
            // setShutterPosition targets. A non-integer value is logged and leaves the position
            // unchanged.
            String energy = vd.getDeviceState("LoadLevelStatus", null);
            if (energy != null) {
                try {
                    int val = Integer.parseInt(energy);
                    ((DevShutter) dev).setPosition(Integer.valueOf(val));
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
            }
            IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : shutter " + vd.id + " set load to "
                    + energy + " %");
        } else if (dev instanceof DevLock) {
            // The lock's Status is read with the door-lock service id given explicitly, which
            // keeps it apart from any Status variable that another service on the same device may
            // report.
            String energy = vd.getDeviceState("Status", null, "urn:micasaverde-com:serviceId:DoorLock1");
            if (energy != null) {
                ((DevLock) dev).setStatus(Boolean.valueOf(energy.equals("1")));
            }
            IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : lock " + vd.id + " set to " + energy);
        } else if (dev instanceof DevValve) {
            String energy = vd.getDeviceState("Status", null);
            if (energy != null) {
                ((DevValve) dev).setStatus(Boolean.valueOf(energy.equals("1")));
            }
            IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : valve " + vd.id + " set to " + energy);
        } else if (dev instanceof DevDoor) {
            // Door, motion, smoke and flood sensors share this layout: Tripped and Armed are
            // "1"-means-true flags, and LastTrip is in seconds and multiplied by 1000 into
            // milliseconds, so "1700000000" becomes 1700000000000.
            String energy = vd.getDeviceState("Tripped");
            if (energy != null) {
                ((DevDoor) dev).setTripped(energy.equals("1"));
            }
            energy = vd.getDeviceState("Armed", null);
            if (energy != null) {
                ((DevDoor) dev).setArmed(energy.equals("1"));
            }
            energy = vd.getDeviceState("LastTrip", null);
            if (energy != null) {
                try {
                    ((DevDoor) dev).setLastTrip(Long.parseLong(energy)*1000);
                } catch (Exception e) { e.printStackTrace(); }
            }
        } else if (dev instanceof DevMotion) {
            String energy = vd.getDeviceState("Tripped");
            if(energy != null) {
                ((DevMotion) dev).setTripped(energy.equals("1"));
            }
            energy = vd.getDeviceState("Armed", null);
            if (energy != null) {
                ((DevMotion) dev).setArmed(energy.equals("1"));
            }
            energy = vd.getDeviceState("LastTrip", null);
            if (energy != null) {
                try {
                    ((DevMotion) dev).setLastTrip(Long.parseLong(energy)*1000);
                } catch (Exception e) { e.printStackTrace(); }
            }
        } else if (dev instanceof DevSmoke) {
            String energy = vd.getDeviceState("Tripped");
            if(energy != null) {
                ((DevSmoke) dev).setTripped(energy.equals("1"));
            }
            energy = vd.getDeviceState("Armed", null);
            if (energy != null) {
                ((DevSmoke) dev).setArmed(energy.equals("1"));
            }
            energy = vd.getDeviceState("LastTrip", null);
            if (energy != null) {
                try {
                    ((DevSmoke) dev).setLastTrip(Long.parseLong(energy)*1000);
                } catch (Exception e) { e.printStackTrace(); }
            }
        } else if (dev instanceof DevVariables) {
            // When the device already has id keys, only those keys are refreshed from the
            // variable-container service. Otherwise the fixed slots Variable1–Variable5 are read,
            // and a slot is copied only when both its name and its value are present.
            DevVariables devVars = (DevVariables) dev;
            if (devVars.getIdKeys().size() > 0) {
                for (String key : devVars.getIdKeys()) {
                    String value = vd.getDeviceState(key, null, "urn:upnp-org:serviceId:VContainer1");
                    if (value != null) {
                        devVars.setValueForId(key, value);
                    }
                }
            } else {
                for (int i = 1; i <= 5; i++) {
                    String name = vd.getDeviceState("VariableName"+i);
                    String value = vd.getDeviceState("Variable"+i);
                    if ((name != null) && (value != null)) {
                        devVars.setNameForId("Variable"+i, name);
                        devVars.setValueForId("Variable"+i, value);
                    }
                }
            }
        } else if (dev instanceof DevPilotWire) {
            // A missing Status defaults to "3", which translateFromAntorPilotWire turns into "1".
            // This also keeps null out of that method.
            String energy = vd.getDeviceState("Status", "3");
            ((DevPilotWire) dev).setStatus(translateFromAntorPilotWire(energy));
        } else if (dev instanceof DevAlarmState) {
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            // The simple alarm reports a numeric Status that is mapped to action ids: "0"→Disarm,
            // "25"→ArmHome, "50"→ArmAway. Any other non-empty value sets an empty status, and an
            // empty Status leaves the device untouched.
            if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-empuk-net:device:SimpleAlarm:1"))) {
                String mode = vd.getDeviceState("Status", "");
                if (!mode.equals("")) {
                    String translated = "";
                    if (mode.equals("0"))
                        translated = "Disarm";
                    else if (mode.equals("25"))
                        translated = "ArmHome";
                    else if (mode.equals("50"))
                        translated = "ArmAway";
                    ((DevAlarmState) dev).setStatus(translated);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : SimpleAlarm " + vd.id + " set to " + mode);
                }
            } else if ((devCustomData != null) &&
                    ((devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:AlarmPartition:2"))
                    || (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2"))
                    || (devCustomData.device_type.equals("urn:schemas-futzle-com:device:CaddxNX584Partition:2"))
                    || (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:ElkAlarmPartition:1")))) {
                    // Partition types report their arm mode as text in DetailedArmMode, which is
                    // passed straight to setStatus. Its values need to match the choice ids that
                    // getDevices registered, such as "Armed" or "Stay".
                    String mode = vd.getDeviceState("DetailedArmMode", "");
                    if (!mode.equals("")) {
                        ((DevAlarmState) dev).setStatus(mode);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : AlarmPartition2 " + vd.id + " set to " + mode);
                    }
            }
        } else if (dev instanceof DevMultiSwitch) {
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            // Each multi-switch type reads its own variable and uses the text as the status id. An
            // empty value leaves the status unchanged, and a device with null custom data gets no
            // update.
            if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-watou-com:device:NestStructure:1"))) {
                String occupancy = vd.getDeviceState("OccupancyState", "");
                if (!occupancy.equals("")) {
                    ((DevMultiSwitch) dev).setStatus(occupancy);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : NestStructure occupancy " + vd.id + " set to " + occupancy);
                }
            } else if ((devCustomData != null) && (devCustomData.device_type.startsWith("urn:schemas-jlutsky-com:device:MySelector"))) {
                String selection = vd.getDeviceState("Selection", "");
                if (!selection.equals("")) {
                    ((DevMultiSwitch) dev).setStatus(selection);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : MySelector " + vd.id + " set to " + selection);
                }
            } else if ((devCustomData != null) && (devCustomData.device_type.equals("urn:geektaco-info:device:fancontroller:1"))) {
                String speed = vd.getDeviceState("Speed", "");
                if (!speed.equals("")) {
                    ((DevMultiSwitch) dev).setStatus(speed);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : Insteon Fan " + vd.id + " set to " + speed);
                }
            } else if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-garrettwp-com:device:ISYFanLinc:1"))) {
                // The fan's 0–100 load level is snapped to the four choice ids registered in
                // getDevices: 0→"0", 100→"100", 50–99→"60", and below 50→"30". For example 75
                // becomes "60". A missing value is the empty default, which fails parseInt, so the
                // warning is logged on every refresh and no status is set.
                String speed = vd.getDeviceState("LoadLevelStatus", "");
                String value = null;
                try {
                    int val = Integer.parseInt(speed);
                    if (val == 0)
                        value = "0";
                    else if (val == 100)
                        value = "100";
                    else if (val >= 50)
                        value = "60";
                    else if (val < 50)
                        value = "30";
                } catch (NumberFormatException e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
                }
                if (value != null) {
                    ((DevMultiSwitch) dev).setStatus(value);
                    IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : ISY Fan " + vd.id + " set to " + value);
                }
            }
        } else if (dev instanceof DevThermostat) {
            // Setpoint index 0 holds the heat (or only) setpoint and index 1 holds the cool
            // setpoint. The blocks below then choose which index is current from the energy mode
            // and then the operating mode, and later blocks override earlier ones for types that
            // match both.
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            DevThermostat thermo = (DevThermostat) dev;
            String mode = vd.getDeviceState("ModeStatus", "");
            if (!mode.equals("")) {
                thermo.setMode(mode);
            }
            // The heat setpoint service is tried first and the generic setpoint service second, so
            // single-setpoint devices still fill index 0.
            String grData = vd.getDeviceState("CurrentSetpoint", null, "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat");
            if (grData == null)
                grData = vd.getDeviceState("CurrentSetpoint", null, "urn:upnp-org:serviceId:TemperatureSetpoint1");
            if (grData != null) {
                try {
                    double val = Double.parseDouble(grData);
                    thermo.setSetPoint(0, val);
                } catch (Exception e) {
                    IHUtils.logWarn("IH_Conn_VeraBase", "Error reading value for device " + vd.id + " - " + e.getMessage());
                }
            }
            grData = vd.getDeviceState("CurrentTemperature");
            if (grData != null) {
                try {
                    double val = Double.parseDouble(grData);
                    thermo.setCurTemp(val);
                } catch (Exception e) {
                    IHUtils.logWarn("IH_Conn_VeraBase", "Error reading value for device " + vd.id + " - " + e.getMessage());
                }
            }
            // Only these four zone-thermostat types have a cool setpoint read into index 1; for
            // other types index 1 stays as it was, usually null.
            if (devCustomData.device_type.equals("urn:antor-fr:device:HVAC_ZoneThermostat:1")
                    || devCustomData.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1")
                    || devCustomData.device_type.equals("urn:schemas-watou-com:device:HVAC_ZoneThermostat:1")
                    || devCustomData.device_type.equals("urn:schemas-hugheaves-com:device:HVAC_ZoneThermostat:1") ) {
                grData = vd.getDeviceState("CurrentSetpoint", null, "urn:upnp-org:serviceId:TemperatureSetpoint1_Cool");
                if (grData != null) {
                    try {
                        double val = Double.parseDouble(grData);
                        thermo.setSetPoint(1, val);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error setting setpoint for device " + vd.id, e);
                    }
                }
            }
            if (devCustomData.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1")) {
                mode = vd.getDeviceState("Mode", "", "urn:upnp-org:serviceId:HVAC_FanOperatingMode1");
                if (!mode.equals("")) {
                    thermo.setFan(mode);
                }
            }
            // In energy-saving mode, index 1 becomes current only if the device is dual-setpoint
            // capable and already has a cool setpoint; otherwise index 0 is used. For the generic
            // zone type, the ModeStatus block below runs afterwards and can override this choice.
            if (devCustomData.device_type.equals("urn:antor-fr:device:HVAC_ZoneThermostat:1")
                    || devCustomData.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1")) {
                mode = vd.getDeviceState("EnergyModeStatus", "");
                if (!mode.equals("")) {
                    thermo.setEnergy(mode);
                    if (mode.equals("EnergySavingsMode") && thermo.isDualSetPointsCapable() && (thermo.getSetPoint(1) != null) ) {
                        thermo.setCurSetPointIndex(1);
                    }
                    else {
                        thermo.setCurSetPointIndex(0);
                    }
                }
            }
            // The mode overrides the index only for CoolOn (index 1) and HeatOn or AutoChangeOver
            // (index 0). Any other mode, including the empty default, keeps the previous index.
            // The null test always passes because the default is "".
            if (devCustomData.device_type.equals("urn:schemas-hugheaves-com:device:HVAC_ZoneThermostat:1")
                    || devCustomData.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1")
                    || devCustomData.device_type.equals("urn:schemas-watou-com:device:HVAC_ZoneThermostat:1")) {
                mode = vd.getDeviceState("ModeStatus", "");
                if (mode != null) {
                    if (thermo.isDualSetPointsCapable() && (thermo.getSetPoint(1) != null) ) {
                        if (mode.equals("CoolOn")) {
                            thermo.setCurSetPointIndex(1);
                        }
                        else if ( (mode.equals("HeatOn")) || (mode.equals("AutoChangeOver")) ) {
                            thermo.setCurSetPointIndex(0);
                        }
                    }
                }
            }
        } else if (dev instanceof DevFlood) {
            String energy = vd.getDeviceState("Tripped");
            if(energy != null) {
                ((DevFlood) dev).setTripped(energy.equals("1"));
            }
            energy = vd.getDeviceState("Armed", null);
            if (energy != null) {
                ((DevFlood) dev).setArmed(energy.equals("1"));
            }
            energy = vd.getDeviceState("LastTrip", null);
            if (energy != null) {
                try {
                    ((DevFlood) dev).setLastTrip(Long.parseLong(energy)*1000);
                } catch (Exception e) { e.printStackTrace(); }
            }
            energy = vd.getDeviceState("CurrentTemperature");
            if (energy != null) {
                // The leak sensor's temperature goes to the companion "_temp" device that
                // getDevices created next to the flood device. Its last-update time is taken from
                // the same record, and nothing is done if that device does not exist.
                DevTemperature devTemp = (DevTemperature) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + vd.id + "_temp");
                if (devTemp != null) {
                    try {
                        double val = Double.parseDouble(energy);
                        devTemp.setValue(val);
                        IHUtils.logDebug("IH_Conn_VeraBase", "updateDevice : temperature " + vd.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarn("IH_Conn_VeraBase", "Error reading value for device " + vd.id + " - " + e.getMessage());
                    }
                    updateLastUpdateValue(devTemp, vd);
                }
            }
        } else if (dev instanceof DevPlayer) {
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            // Only the one player type is decoded. Transport state PLAYING or TRANSITIONING counts
            // as playing, and any other present value counts as stopped.
            if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:Sonos:1") ) {
                DevPlayer devPlayer = (DevPlayer) dev;

                if (vd.getDeviceState("TransportState") != null) {
                    String energy = vd.getDeviceState("TransportState");
                    if ((energy != null) && ((energy.equals("PLAYING") || (energy.equals("TRANSITIONING")))))
                        devPlayer.setStatusPlayer(true);
                    else
                        devPlayer.setStatusPlayer(false);
                }
                if (vd.getDeviceState("Volume") != null) {
                    String energy = vd.getDeviceState("Volume");
                    // An unparseable volume is logged and sent as 0, rather than keeping the
                    // previous volume.
                    int vol = 0;
                    try {
                        vol = Integer.parseInt(energy);
                    } catch (Exception e) {
                        IHUtils.logWarn("IH_Conn_VeraBase", "Error reading volume");
                    }
                    devPlayer.setPlayerVolumeValue(Double.valueOf(vol));
                }
                if (vd.getDeviceState("Mute") != null) {
                    String energy = vd.getDeviceState("Mute");
                    if ((energy != null) && (energy.equals("1")))
                        devPlayer.setMuted(true);
                    else
                        devPlayer.setMuted(false);
                }

                String title = vd.getDeviceState("CurrentTitle");
                String art = vd.getDeviceState("CurrentAlbumArt");
                String album = vd.getDeviceState("CurrentAlbum");
                String artist = vd.getDeviceState("CurrentArtist");

                // Track metadata is replaced as a whole whenever any of the four fields is
                // present, so missing fields become null entries in the new map.
                if ((title != null) || (art != null) || (album != null) || (artist != null)) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("thumbnail", art);
                    item.put("artist", artist);
                    item.put("album", album);
                    item.put("title", title);
                    devPlayer.setItem(item);
                }

                Double duration = null;
                Double pos = null;
                // Time strings are read as H:MM:SS and turned into seconds; "0:03:25" gives 25 +
                // 3×60 + 0×3600 = 205. A string without exactly three parts is ignored, and a
                // non-numeric part throws NumberFormatException, which is not caught in this
                // method.
                if (vd.getDeviceState("CurrentTrackDuration") != null) {
                    String energy = vd.getDeviceState("CurrentTrackDuration");
                    String[] infos = energy.split(":");
                    if (infos.length == 3) {
                        duration = Double.parseDouble(infos[2]) + Double.parseDouble(infos[1]) * 60.0 + Double.parseDouble(infos[0]) * 3600.0;
                    }
                }
                if (vd.getDeviceState("RelativeTimePosition") != null) {
                    String energy = vd.getDeviceState("RelativeTimePosition");
                    String[] infos = energy.split(":");
                    if (infos.length == 3) {
                        pos = Double.parseDouble(infos[2]) + Double.parseDouble(infos[1]) * 60.0 + Double.parseDouble(infos[0]) * 3600.0;
                    }
                }
                // Progress is updated when either value is known, so pos or duration may be passed
                // as null.
                if ((duration != null) || (pos != null)) {
                    devPlayer.setPlayerProgressValue(pos, duration);
                }
            }
        } else if (dev instanceof DevGenericSensor) {
            VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
            // The generic sensor keeps CurrentLevel as text, without parsing it as a number.
            if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:GenericSensor:1") ) {
                String energy = vd.getDeviceState("CurrentLevel");
                if (energy != null) {
                    ((DevGenericSensor) dev).setValue(""+energy);
                }
            }
        }

        // Battery level is read for every device class. Negative values are ignored and a
        // non-integer is logged.
        String energy = vd.getDeviceState("BatteryLevel");
        if (energy != null) {
            try {
                Integer val = Integer.parseInt(energy);
                if (val >= 0)
                    dev.setBatteryLevel(val);
            } catch (Exception e) {
                IHUtils.logWarnWithError("IH_Conn_VeraBase", "Error reading value for device " + vd.id, e);
            }
        }


        // Runs last for every device, so the last-changed time reflects this record even if a
        // branch above failed to parse a value.
        updateLastUpdateValue(dev, vd);
    }

    /**
     * Sets the device's last-changed time from LastUpdate, or from BatteryDate when LastUpdate is
     * absent or "0". Both are seconds and are multiplied by 1000 into milliseconds, and a value of
     * "0" for both leaves the time unchanged.
     */
    private void updateLastUpdateValue(IHDevice dev, VeraDevice vd) {
        String energy = vd.getDeviceState("LastUpdate", "0");
        if (energy.equals("0")) {
            energy = vd.getDeviceState("BatteryDate", "0");
        }
        if (!energy.equals("0")) {
            try {
                dev.setLastChanged(Long.parseLong(energy) * 1000);
            } catch (Exception e) {
                IHUtils.logWarn("IH_Conn_VeraBase", "Error setting lastchanged : " + e.getMessage());
            }
        }
    }

    ////////////
    // Add device into GalnoNo internal storage
    protected void addTheNewDevice(IHDevice dev, IHGroup di, boolean armable, VeraDevice vd) {
        // Fills in only fields that are still empty, so values set by the caller win: the system
        // name when it is "", the raw id when it is "", the group when there are none, and the
        // custom data when it is null. The multi-channel children rely on this to keep their own
        // names and cloned custom data. A null dev is ignored.
        if (dev != null)
        {
            if (dev.getSystemName().equals(""))
                dev.setSystemName(vd.name);
            if (dev.getRawId().equals(""))
                dev.setRawId(String.valueOf(vd.id));
            if (dev.getGroups().size() == 0)
                dev.addGroup(di);
            if (dev.getCustomData() == null)
                dev.setCustomData(vd);
            // Armable devices are hidden from the box view; every call in this class passes false,
            // so this never triggers here.
            if (armable)
                dev.setHiddenFromBox();
            mIHm.addDevice(dev);
        }
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera camera) {
        // No extra HTTP headers are supplied for camera snapshots.
        return null;
    }

    protected String cleanCameraURL(String inURL)
    {
        if (inURL.startsWith("/"))
            return inURL;
        return "/" + inURL;
    }

    ///////////////////////////////////////////
    /// ICameraHandler implementation

    @Override
    public boolean getCameraStreamCapability(DevCamera dev) {
        // Streaming is offered only in local mode and only when getDevices stored a non-empty
        // stream URL.
        if (isRemoteImpl())
            return false;
        return (!dev.getURL().equals(""));
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera dev) {
        // Snapshots are reported as available in both modes.
        if (isRemoteImpl())
            return true;
        return (true);
    }

    @Override
    public String getCameraURL(DevCamera dev) {
        // In remote mode no direct stream URL is exposed, which matches getCameraStreamCapability
        // returning false there.
        if (isRemoteImpl())
            return "";
        return (dev.getURL());
    }


    /**
     * Runs performVeraHttpCall off the calling thread. params[0] must be the action URL, and an
     * optional params[1] is an IDeviceActionFeedback that receives the result. Most command
     * methods launch it with only the URL and return true at once, so their return value does not
     * reflect whether the request succeeded.
     */
    public class VeraAsyncHttpCall extends IHAsyncTask<Object,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            String url = (String) params[0];
            // The callback is stored in background work and read in onPostExecute, which delivers
            // the result with a null second argument.
            if (params.length > 1)
                callback = (IDeviceActionFeedback) params[1];
            return performVeraHttpCall(url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.deviceActionFeedback(result, null);
            }
        }
    }

    @Override
    public void movePTZCamera(DevCamera dev, int direction) {
        VeraAsyncHttpCall curCall = new VeraAsyncHttpCall();
        String qS = "";
        String listDirection;
        Long timestamp = (new Date()).getTime();
        // Direction codes: 1 left, 2 right, 3 up, 4 down. Any other code leaves the action empty,
        // and the request is still sent.
        switch (direction)
        {
            case 1:
                listDirection = "MoveLeft";
                break;
            case 2:
                listDirection = "MoveRight";
                break;
            case 3:
                listDirection = "MoveUp";
                break;
            case 4:
                listDirection = "MoveDown";
                break;
            default:
                listDirection = "";
        }
        // The current time in milliseconds is appended as rand, so each request URL is different.
        qS = "data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:PanTiltZoom1&action=" + listDirection + "&DeviceNum=" + dev.getRawId() + "&rand=" + timestamp;
        curCall.launch(qS);
    }

    @Override
    public void movePTZPreset(DevCamera dev, int preset) {
        VeraAsyncHttpCall curCall = new VeraAsyncHttpCall();
        String qS = "";
        Long timestamp = (new Date()).getTime();
        // The app's presets are numbered from 0 and the controller's from 1, so preset 0 is sent
        // as presetNumber=1.
        preset++;
        qS = "data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:PanTiltZoom1&action=GoToPreset&DeviceNum=" + dev.getRawId() + "&presetNumber=" + preset + "&rand=" + timestamp;
        curCall.launch(qS);
    }

    /////////////////////////////////
    /// IRGBLightHandler
    @Override
    public boolean setColorValue(DevRGBLight dev, int rgb) {
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        String qS = null;
        // The controller type takes RRGGBBAA in lowercase hex: the low 24 bits, then the alpha
        // byte. For example 0xFF112233 becomes "112233ff", which is the format updateDevice
        // reorders when reading Color back.
        if (devCustomData.device_type.equals("urn:schemas-upnp-org:device:RGBController:1") ) {
            String newColor = String.format("%06X", (0xFFFFFF & rgb)).toLowerCase() + String.format("%02X", (rgb & 0xFF000000) >>> 24).toLowerCase();
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:RGBController1&action=SetColorTarget&newColorTargetValue=" + newColor;
        }
        else if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLamp:1") ) {
            // For the hue/saturation lamp type, the hue in degrees is scaled to 0–65535 and the
            // saturation to 0–255. For example 180° and 0.5 give Hue=32767 and Saturation=127.
            float[] hsv = new float[3];
            Color.colorToHSV(rgb, hsv);
            int hue = (int)((hsv[0] * 0xFFFF) / 360);
            int sat = (int)(hsv[1] * 255);
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:micasaverde-com:serviceId:PhilipsHue1&action=SetHueAndSaturation&Hue=" + String.valueOf(hue) + "&Saturation=" + String.valueOf(sat);
        }
        else if ((devCustomData.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:1")) ||
                (devCustomData.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:2"))) {
            // Dimmable RGB types take decimal "r,g,b" without alpha; for example 0xFF102030 is
            // sent as "16,32,48".
            String newColor = ((rgb & 0xFF0000) >> 16) + "," + ((rgb & 0x00FF00) >> 8) + "," + ((rgb & 0x0000FF));
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:micasaverde-com:serviceId:Color1&action=SetColorRGB&newColorRGBTarget=" + newColor;
        }
        else if ( (devCustomData.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightC:1"))
                || (devCustomData.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightRGBW:1"))){
            // Inverse of the hue mapping in updateDevice: subtract 240°, wrap into 0–359, reverse,
            // and scale to 0–255. For example green at 120° gives 120−240 = −120 → 240, and
            // (360−240)×255/360 = 85; Hue 85 reads back as 120°.
            float[] hsv = new float[3];
            Color.colorToHSV(rgb, hsv);
            int huset = (int)hsv[0];
            int sat = (int)(hsv[1] * 100);
            int hue2 = huset - 240;
            int huenew = hue2 < 0 ? hue2 + 360 : hue2;
            int newhue = (int)Math.floor(((360 - (huenew)) * 255) / 360);
            // A saturation of 25% or less switches the light to white mode instead of sending a
            // hue.
            if (sat <= 25)
                qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:dcineco-com:serviceId:MiLightRGBW1&action=SetWhiteMode";
            else
                qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:dcineco-com:serviceId:MiLightRGBW1&action=SetHue&newHue=" + newhue;
        }
        VeraAsyncHttpCall curCall = new VeraAsyncHttpCall();
        // For a device_type that none of the branches handle, qS stays null and nothing is sent,
        // but the method still returns true.
        if (qS != null)
            curCall.launch(qS);
        return true;
    }


    //////////////// KAROTZ
    @Override
    public void karotzSay(DevKarotz karotzitem, String sayMessage) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        String finalUrl;
        try {
            // URLEncoder turns spaces into "+", which are then replaced with %20; for example
            // "hello world" is sent as "hello%20world". If encoding fails, the warning is logged
            // and no request is made.
            finalUrl = "data_request?id=lu_action&DeviceNum=" + karotzitem.getRawId() +
                    "&serviceId=urn:antor-fr:serviceId:Karotz1&action=TTS&SayText=" +
                    URLEncoder.encode(sayMessage, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            IHUtils.logWarnWithError("IH_Conn_VeraBase", "Problem karotz url", e);
            e.printStackTrace();
            return;
        }
        curUrl.launch(finalUrl);
    }


    //////////////////
    // PLAYERS
    ///////////////////////////////////////////
    /// IPlayerHandler implementation

    @Override
    public boolean setPlayerAction(DevPlayer dev, String newAction) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        String serviceId = "urn:micasaverde-com:serviceId:MediaNavigation1";
        // The app's Next and Previous become SkipDown and SkipUp. Mute switches to SetMute on the
        // rendering-control service, whose id is already percent-encoded. Any other action name is
        // sent unchanged on the media-navigation service.
        if (newAction.equals("Next")) {
            newAction = "SkipDown";
        }
        else if (newAction.equals("Previous"))
            newAction = "SkipUp";
        else if (newAction.equals("Mute")) {
            newAction = "SetMute";
            serviceId = "urn%3Aupnp-org%3AserviceId%3ARenderingControl";
        }
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=" + serviceId + "&action=" + newAction);
        return true;
    }

    @Override
    public boolean setPlayerVolumeSliderValue(DevPlayer dev, Double newVal) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        // The volume is truncated to an integer, so 42.7 is sent as 42. A null newVal throws.
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn%3Aupnp-org%3AserviceId%3ARenderingControl&action=SetVolume&DesiredVolume=" + newVal.intValue());
        return true;
    }

    @Override
    public boolean setPlayerProgressSliderValue(DevPlayer dev, Double newVal) {
        if (newVal == null)
            return false;
        // Converts seconds to an HH:MM:SS REL_TIME target. For example 3725 gives rest 5, secs
        // 3720, minutes 62 % 60 = 2, and hours (3720−120)/3600 = 1, so "01:02:05". Locale.ROOT
        // keeps the digits ASCII.
        int secs = newVal.intValue();
        int rest = secs % 60;
        secs -= rest;
        int minutes = secs / 60 % 60;
        String target = String.format(Locale.ROOT, "%02d:%02d:%02d", (secs - minutes * 60) / 3600, minutes, rest);
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:AVTransport&action=Seek&InstanceID=0&Unit=REL_TIME&Target=" + target);
        return true;
    }


    ///////////////////////////////////////////
    /// IThermostatMode
    @Override
    public boolean setThermostatFanMode(DevThermostat dev, CustomAction mode) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        // The CustomAction id is sent unchanged as the new fan mode. It has to be one of the ids
        // added with addAvailableFan in getDevices, such as "ContinuousOn".
        String url = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:HVAC_FanOperatingMode1&action=SetMode&NewMode=" + mode.getId();
        curUrl.launch(url);
        return (true);
    }

    @Override
    public boolean setThermostatMode(DevThermostat dev, CustomAction mode) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        // The mode id, for example "HeatOn", goes to SetModeTarget on the user-operating-mode
        // service; SetEnergyModeTarget on that service is used for energy modes below.
        String url = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1&action=SetModeTarget&NewModeTarget=" + mode.getId();
        curUrl.launch(url);
        return (true);
    }

    ///////////////////////////////////////////
    /// IThermostatEnergy
    @Override
    public boolean setThermostatEnergyMode(DevThermostat dev, CustomAction mode) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        String url = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1&action=SetEnergyModeTarget&NewEnergyModeTarget=" + mode.getId();
        curUrl.launch(url);
        return (true);
    }

    @Override
    public boolean setThermostatSetPoint(DevThermostat dev, int setPointMode, Double target) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();

        // Setpoint mode 0 targets the heat setpoint service and any other value the cool one,
        // which matches indexes 0 and 1 in updateDevice.
        String service = (setPointMode == 0) ? "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat" : "urn:upnp-org:serviceId:TemperatureSetpoint1_Cool";
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        // Devices whose altid starts with this prefix have a single setpoint service, which is
        // used whichever mode was asked for.
        if ((devCustomData.altid != null) && (devCustomData.altid.startsWith("nest_thermostat")))
            service = "urn:upnp-org:serviceId:TemperatureSetpoint1";

        // target is concatenated with Double.toString, so 21.5 is sent as "21.5", and a null
        // target is sent as the text "null".
        String url = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=" + service + "&action=SetCurrentSetpoint&NewCurrentSetpoint=" + target;
        curUrl.launch(url);
        return (true);
    }

    //////////////////////////////////////////
    // IPilotWireHandler
    @Override
    public boolean commandPilotWire(DevPilotWire pw, String status) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        Long timestamp = (new Date()).getTime();
        // The app value is translated before sending; for example "4" becomes "1".
        status = translateToAntorPilotWire(status);
        curUrl.launch("data_request?id=lu_action&serviceId=urn:antor-fr:serviceId:PilotWire1&action=SetTarget&DeviceNum=" + pw.getRawId() + "&newTargetValue=" + status + "&rand=" + timestamp);
        return (true);

    }

    @Override
    public void getGroups(boolean showProgress) throws ConnectorException {
        // showProgress marks a user-driven load: it clears the local-failure count and forces
        // getUserData2, just as a missing veraData2 or a pending forced reload does.
        if (showProgress)
            resetLocalFails();
        IHUtils.logInfo(TAG, "getGroups " + veraData2 + " - " + showProgress + " - " + mForceFullDataReload);
        if ((veraData2 == null) || showProgress || (mForceFullDataReload))
            getUserData2(showProgress);
        // If user data still could not be loaded, no groups are created and no error is raised,
        // unlike getDevices, which throws.
        if (veraData2 == null)
            return;

        // Create groups from rooms
        for (int i = 0; i < veraData2.rooms.size(); i++) {
            // Each room gives a group with unique id prefix+"G_"+room id. getDevices and the scene
            // loop find these groups by rebuilding the same id, so getGroups must run first for
            // room placement to work.
            VeraRoom vr = veraData2.rooms.get(i);
            IHUtils.logInfo(TAG, "getGroups found room '" + vr.name + "'");
            IHGroup gr = new IHGroup(mIHm, mPrefix + "G_" + String.valueOf(vr.id), this);
            gr.setName(vr.name);
            mIHm.addGroup(gr);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void getDevices(boolean showProgress) throws ConnectorException {
        // Builds every device and scene from veraData2 and registers it with mIHm. A device type
        // that is not recognised is logged and skipped, while disabled devices, devices with no
        // type and devices without a group are skipped silently.
        if (showProgress)
            resetLocalFails();
        // Get connector-specific device list
        if ((veraData2 == null) || showProgress || (mForceFullDataReload))
            getUserData2(showProgress);
        // Check that we do have a status list...
        if (veraData2 == null)
            throw new ConnectorException(this, "Could not get devices infos");

        // When the top-level temperature format is missing, it is taken from the weather settings,
        // so that the temperature and thermostat units below can be set.
        if ((veraData2.TemperatureFormat == null) && (veraData2.weatherSettings != null) && (veraData2.weatherSettings.tempFormat != null))
            veraData2.TemperatureFormat = veraData2.weatherSettings.tempFormat;

        // This scan has to finish before the device loop, because each sensor reads
        // isDataMineInstalled at creation time to decide whether to add a graph dimension. A
        // disabled data-mine device does not count.
        if (veraData2.devices != null) {
            for (VeraDevice vdt : veraData2.devices) {
                if ((vdt.device_type != null) && (vdt.disabled != 1) && (vdt.device_type.equalsIgnoreCase("urn:schemas-cd-jackson-com:device:DataMine:1"))) {
                    isDataMineInstalled = true;
                    break;
                }
            }
        }

        // Create device from Vera data
        if (veraData2.devices != null)
        for (VeraDevice vd : veraData2.devices) {
            IHUtils.logDebug(TAG, "getDevices found device '" + vd.name + "' of type '" + vd.device_type + "'");
            IHGroup di = null;
            // A device with a room id other than "" or "0" goes into that room's group. A device
            // without a room goes into the default group only when veraShowNoroom is set. If the
            // room's group is not found, the device is skipped.
            if ((vd.room != null) && (!vd.room.equals("")) && (!vd.room.equals("0")))
                di = mIHm.findGroupFromUniqueID(mPrefix + "G_" + vd.room);
            else if (veraShowNoroom)
                di = mIHm.getOrCreateDefaultGroup();
            if (di == null)
                continue;

            IHDevice dev = null;

            if (vd.disabled == 1)
                continue;
            if (vd.device_type == null)
                continue;
            // Most branches give one device with unique id prefix+"D_"+id. The exceptions are the
            // multi-channel type (eight "_i" children) and the temperature-leak type (an extra
            // "_temp" device), which refreshDevicesStatus and updateDevice handle specially.
            if ( vd.device_type.equals("urn:schemas-upnp-org:device:BinaryLight:1")
                    || vd.device_type.equals("urn:schemas-upnp-org:device:VSwitch:1")
                    || vd.device_type.equals("urn:geektaco-info:device:Relay:1")
                    || vd.device_type.equals("urn:schemas-futzle-com:device:WeMoControllee:1")
                    || vd.device_type.equals("urn:schemas-micasaverde-com:device:Siren:1")
                    || vd.device_type.equals("urn:schemas-rts-services-com:device:DayTime:1")
                    || vd.device_type.equals("urn:schemas-micasaverde-com:device:Relay:1")) {
                dev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:fowler-cc:device:BinarySprinkler:1") ) {
                dev = new DevSwitch(this,mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-rts-services-com:device:ProgramLogicEG:1") ) {
                dev = new DevSwitch(this,mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-upnp-org:device:DimmableLight:1")
                    || vd.device_type.equals("urn:geektaco-info:device:Dimmer:1")
                    || vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightW:1")
                    || vd.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLuxLamp:1")) {
                dev = new DevDimmer(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:1")
                    || vd.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:2")
                    || vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightRGBW:1")
                    || vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightC:1")) {
                dev = new DevRGBLightDim(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLamp:1") ) {
                dev = new DevRGBLightDim(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-garrettwp-com:device:WOLPlusPing:1") ) {
                dev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-futzle-com:device:CombinationSwitch:1") ) {
                dev = new DevCombination(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-upnp-org:device:IPhoneLocator:1") ) {
                dev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:DoorLock:1")) {
                dev = new DevLock(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.startsWith("urn:schemas-jlutsky-com:device:MySelector")) {
                dev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                // The selector's Options list is split on commas into choices whose id and label
                // are the same; for example "Day,Night" gives two choices, Day and Night. Without
                // Options, no choices are set.
                String values = vd.getDeviceState("Options", null);
                if (values != null) {
                    LinkedHashMap<String, CustomAction> choices = new LinkedHashMap<String, CustomAction>();
                    for (String v : values.split(",")) {
                        choices.put(v, new CustomAction(v, v));
                    }
                    ((DevMultiSwitch) dev).setAvailableValues(choices);
                }
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:WindowCovering:1")
                    || vd.device_type.equals("urn:schemas-micasaverde-com:device:WindowCoveringipx:1") ) {
                // Both window-covering types are built as stop-, dim- and pulse-capable shutters.
                // pulseShutter and stopShutter then pick the service id from the stored
                // device_type.
                dev = new DevShutter(this, mPrefix + "D_" + String.valueOf(vd.id));
                ((DevShutter) dev).setStopCapable(true);
                ((DevShutter) dev).setDimCapable(true);
                ((DevShutter) dev).setPulseCapable(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:TemperatureSensor:1")
                || vd.device_type.equals("urn:schemas-micasaverde-com:device:VOTS:1"))  {
                dev = new DevTemperature(this, mPrefix + "D_" + String.valueOf(vd.id));
                // The unit is a degree sign plus the uppercased format; for example "c" gives
                // "°C". With no known format, the unit is left as it is.
                if (veraData2.TemperatureFormat != null)
                    ((DevTemperature) dev).updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toUpperCase());
                if (isDataMineInstalled)
                    ((DevTemperature) dev).addGraphDimension(new GraphDimension((DevTemperature) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-upnp-org:device:DigitalSecurityCamera:1"))
                    || (vd.device_type.equals("urn:schemas-upnp-org:device:SercommCamera:1"))) {
                dev = new DevCamera(this,mPrefix + "D_" + String.valueOf(vd.id));
                // The stream URL is only set when DirectStreamingURL is present; otherwise it is
                // cleared to "", which makes getCameraStreamCapability report no stream. The
                // snapshot URL is always built from the URL variable, even when it is empty.
                String xvar = vd.getDeviceState("DirectStreamingURL","");
                if (!xvar.equals("")) {
                    ((DevCamera) dev).setURL("http://" + vd.ip + cleanCameraURL(xvar));
                }
                else {
                    ((DevCamera) dev).setURL("");
                }
                ((DevCamera) dev).setCapabilities(true, false);
                ((DevCamera) dev).setSnapshotURL("http://" + vd.ip + cleanCameraURL(vd.getDeviceState("URL", "")));
                // Credentials are attached only when a username exists; a missing or empty
                // password is sent as "".
                if ((vd.username != null) && (!vd.username.equals("")) ) {
                    String curPass = "";
                    if ((vd.password != null) && (!vd.password.equals(""))) {
                        curPass = vd.password;
                    }
                    ((DevCamera) dev).setAuth(vd.username, curPass);
                }
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-upnp-org:device:DigitalSecurityCamera:2"))) {
                // The second camera type differs in two ways: it passes true for the second
                // capability flag, and it leaves the stream URL unset instead of clearing it when
                // DirectStreamingURL is missing.
                dev = new DevCamera(this,mPrefix + "D_" + String.valueOf(vd.id));
                String xvar = vd.getDeviceState("DirectStreamingURL","");
                if (!xvar.equals("")) {
                    ((DevCamera) dev).setURL("http://" + vd.ip + cleanCameraURL(xvar));
                }
                ((DevCamera) dev).setCapabilities(true, true);
                ((DevCamera) dev).setSnapshotURL("http://" + vd.ip + cleanCameraURL(vd.getDeviceState("URL", "")));
                if ((vd.username != null) && (!vd.username.equals("")) ) {
                    String curPass = "";
                    if ((vd.password != null) && (!vd.password.equals(""))) {
                        curPass = vd.password;
                    }
                    ((DevCamera) dev).setAuth(vd.username, curPass);
                }
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:HumiditySensor:1")) ||
                    (vd.device_type.equals("urn:schemas-watou-com:device:NestHumidistat:1"))) {
                dev = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevHygrometry) dev).addGraphDimension(new GraphDimension((DevHygrometry) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_HYGROMETRY));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:LightSensor:1")) ) {
                dev = new DevLuminosity(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevLuminosity) dev).addGraphDimension(new GraphDimension((DevLuminosity) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_LUMINOSITY));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:RainSensor:1")) ) {
                dev = new DevRain(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevRain) dev).addGraphDimension(new GraphDimension((DevRain) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_RAIN));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:MotionSensor:1")) ||
                    (vd.device_type.equals("urn:schemas-dcineco-com:device:VMotion:1"))) {
                dev = new DevMotion(this,mPrefix + "D_" + String.valueOf(vd.id));
                ((DevMotion) dev).setArmable(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:DoorSensor:1")) ||
                    (vd.device_type.equals("urn:schemas-demo-ted-striker:device:PingSensor:1"))) {
                dev = new DevDoor(this,mPrefix + "D_" + String.valueOf(vd.id));
                ((DevDoor) dev).setArmable(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:SmokeSensor:1")) {
                dev = new DevSmoke(this,mPrefix + "D_" + String.valueOf(vd.id));
                ((DevSmoke) dev).setArmable(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.startsWith("urn:schemas-dcineco-com:device:MSwitch")) {
                // BtnNames is read as a JSON array of strings with Jackson. A missing or malformed
                // value only logs a warning, and the children then fall back to numeric names such
                // as "Panel 0".
                int nbSlaves = 8;
                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                String allBtnNames = null;
                String[] namesList = null;
                try {
                    allBtnNames = vd.getDeviceState("BtnNames");
                    namesList = mapper.readValue(allBtnNames, String[].class);
                } catch (Exception e) {
                    IHUtils.logWarnWithError("IH_Conn_VeraBase", "Could not read multiswitch names", e);
                }

                for (int i = 0; i < nbSlaves; i++) {
                    // Eight child switches are created with ids ending in "_0" to "_7", and each
                    // is named after the parent plus its button name when the array is long
                    // enough.
                    dev = new DevSwitch(this,mPrefix + "D_" + String.valueOf(vd.id) + "_" + i);
                    String slaveName = vd.name + " " + (((namesList != null) && (namesList.length > i)) ? namesList[i] : String.valueOf(i) );
                    dev.setSystemName(slaveName);
                    // Each child gets its own copy of the record, with extra_id set to its channel
                    // index. setSwitchStatus later reads that index to build SetStatus(i+1), so
                    // the children must not share one instance.
                    VeraDevice alternateVira = vd.clone();
                    alternateVira.extra_id = i;
                    addTheNewDevice(dev, di, false, alternateVira);
                }
            }
            else if ( vd.device_type.equals("urn:schemas-futzle-com:device:CurrentCostEnviRAppliance:1") ||
                    vd.device_type.equals("urn:schemas-micasaverde-com:device:PowerMeter:1") ||
                    vd.device_type.equals("urn:schemas-psykokwak-com:device:TEdf:1") ||
                    vd.device_type.equals("urn:schemas-cd-jackson-com:device:NorthQWatts:1") ||
                    vd.device_type.equals("urn:schemas-futzle-com:device:PowerArithmetic:1") ||
                    vd.device_type.equals("urn:schemas-brutgrink-com:device:dutchSmartMeter:1") ||
                    vd.device_type.equals("urn:schemas-youless-nl:device:YouLess:1")  ||
                    vd.device_type.equals("urn:schemas-woodsby-com:device:TED5000:1")) {
                dev = new DevElectricity(this,mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevElectricity) dev).addGraphDimension(new GraphDimension((DevElectricity) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_ELECTRICITY));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:akbooer-com:device:NetatmoNoise:1")) ) {
                dev = new DevNoise(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevNoise) dev).addGraphDimension(new GraphDimension((DevNoise) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_NOISE));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:akbooer-com:device:NetatmoPressure:1")) ) {
                dev = new DevPressure(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevPressure) dev).addGraphDimension(new GraphDimension((DevPressure) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_PRESSURE));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:akbooer-com:device:NetatmoCO2:1")) ) {
                dev = new DevCO2(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevCO2) dev).addGraphDimension(new GraphDimension((DevCO2) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_CO2));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:antor-fr:device:Karotz:1"))) {
                dev = new DevKarotz(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-rboer-com:device:SmartMeterGAS:1")) {
                // The gas counter's current value is shown in l/h and its total in m3, and it uses
                // the gas icon from the current icon set.
                dev = new DevCounter(this, mPrefix + "D_" + String.valueOf(vd.id));
                ((DevCounter) dev).updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, "l/h");
                ((DevCounter) dev).updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, "m3");
                ((DevCounter) dev).setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:antor-fr:device:PilotWire:1"))) {
                dev = new DevPilotWire(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:BarometerSensor:1")) {
                dev = new DevPressure(this, mPrefix + "D_" + String.valueOf(vd.id));
                ((DevPressure) dev).updateUnitFromBox(Unit.DATA_TYPE_PRESSURE, "hPa");
                if (isDataMineInstalled)
                    ((DevPressure) dev).addGraphDimension(new GraphDimension((DevPressure) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_PRESSURE));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-upnp-org:device:VContainer:1")) {
                dev = new DevVariables(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:WindSensor:1")) ||
                    (vd.device_type.equals("urn:schemas-upnp-org:device:EZAnemoSensor:1")) ||
                    (vd.device_type.equals("urn:demo-micasaverde-com:device:weather:1"))) {
                dev = new DevWind(this, mPrefix + "D_" + String.valueOf(vd.id));
                if (isDataMineInstalled)
                    ((DevWind) dev).addGraphDimension(new GraphDimension((DevWind) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_WIND));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:antor-fr:device:HVAC_ZoneThermostat:1")) {
                dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevThermostat thermoDev = (DevThermostat) dev;
                if (veraData2.TemperatureFormat != null) {
                    thermoDev.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toUpperCase());
                }
                // The setpoint range depends on the controller's temperature format: 32–90 in
                // Fahrenheit and 0–35 otherwise.
                thermoDev.setMinVal((veraData2.isFahrenheit() ? 32D : 0D));
                thermoDev.setMaxVal((veraData2.isFahrenheit() ? 90D : 35D));
                thermoDev.setStep((veraThermostep > 0) ? veraThermostep : 1.0);
                thermoDev.setModeCapable(true);
                thermoDev.setEnergyCapable(true);
                thermoDev.setFanCapable(false);
                thermoDev.setDualSetPointsCapable(true);
                thermoDev.setCurSetPointIndex(0);
                // The first value is the mode id sent by setThermostatMode and matched against
                // ModeStatus in updateDevice; the second is the label shown in the app.
                thermoDev.addAvailableMode("Off", "Off");
                thermoDev.addAvailableMode("AutoChangeOver", "Auto");
                thermoDev.addAvailableMode("CoolOn", "Bypass");
                thermoDev.addAvailableMode("HeatOn", "Heat");
                thermoDev.addAvailableEnergy("EnergySavingsMode", "Eco");
                thermoDev.addAvailableEnergy("Normal", "Normal");
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1"))
                    || (vd.device_type.equals("urn:schemas-hugheaves-com:device:HVAC_ZoneThermostat:1")) ||
                    (vd.device_type.equals("urn:otgw-tclcode-com:device:HVAC_ZoneThermostat:1"))) {
                dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevThermostat thermoDev = (DevThermostat) dev;
                if (veraData2.TemperatureFormat != null) {
                    thermoDev.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toUpperCase());
                }
                thermoDev.setMinVal((veraData2.isFahrenheit() ? 32D : 0D));
                thermoDev.setMaxVal((veraData2.isFahrenheit() ? 90D : 35D));
                thermoDev.setStep((veraThermostep > 0) ? veraThermostep : 1.0);
                thermoDev.setModeCapable(true);
                thermoDev.setEnergyCapable(true);
                thermoDev.setFanCapable(true);
                thermoDev.setDualSetPointsCapable(true);
                thermoDev.setCurSetPointIndex(0);
                thermoDev.addAvailableMode("Off", "Off");
                thermoDev.addAvailableMode("AutoChangeOver", "Auto");
                thermoDev.addAvailableMode("CoolOn", "Cool");
                thermoDev.addAvailableMode("HeatOn", "Heat");
                thermoDev.addAvailableEnergy("EnergySavingsMode", "Eco");
                thermoDev.addAvailableEnergy("Normal", "Normal");
                thermoDev.addAvailableFan("Auto", "Auto");
                thermoDev.addAvailableFan("ContinuousOn", "On");
                thermoDev.addAvailableFan("PeriodicOn", "Cycle");
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:icy.nl:device:HVAC_ZoneThermostat:1"))) {
                // This thermostat type has four modes, no energy or fan support and a single
                // setpoint. Its mode ids are the values sent and compared, and the second strings
                // are the labels shown.
                dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevThermostat thermoDev = (DevThermostat) dev;
                if (veraData2.TemperatureFormat != null) {
                    thermoDev.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toUpperCase());
                }
                thermoDev.setMinVal((veraData2.isFahrenheit() ? 32D : 0D));
                thermoDev.setMaxVal((veraData2.isFahrenheit() ? 90D : 35D));
                thermoDev.setStep((veraThermostep > 0) ? veraThermostep : 1.0);
                thermoDev.setModeCapable(true);
                thermoDev.setEnergyCapable(false);
                thermoDev.setFanCapable(false);
                thermoDev.setDualSetPointsCapable(false);
                thermoDev.setCurSetPointIndex(0);
                thermoDev.addAvailableMode("EconomyHeatOn", "Comfort");
                thermoDev.addAvailableMode("Off", "Bespaar");
                thermoDev.addAvailableMode("BuildingProtection", "Lang-weg");
                thermoDev.addAvailableMode("HeatOn", "Vast");
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-upnp-org:device:Heater:1"))) {
                // The heater type never calls setModeCapable, so mode support is left at the
                // device's default while only Off and HeatOn are registered.
                dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevThermostat thermoDev = (DevThermostat) dev;
                if (veraData2.TemperatureFormat != null) {
                    thermoDev.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toLowerCase());
                }
                thermoDev.setMinVal((veraData2.isFahrenheit() ? 32D : 0D));
                thermoDev.setMaxVal((veraData2.isFahrenheit() ? 90D : 35D));
                thermoDev.setStep((veraThermostep > 0) ? veraThermostep : 1.0);
                thermoDev.setEnergyCapable(false);
                thermoDev.setFanCapable(false);
                thermoDev.setDualSetPointsCapable(false);
                thermoDev.setCurSetPointIndex(0);
                thermoDev.addAvailableMode("Off", "Off");
                thermoDev.addAvailableMode("HeatOn", "On");
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-watou-com:device:HVAC_ZoneThermostat:1"))) {
                dev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevThermostat thermoDev = (DevThermostat) dev;
                if (veraData2.TemperatureFormat != null) {
                    thermoDev.updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toLowerCase());
                }
                thermoDev.setMinVal((veraData2.isFahrenheit() ? 32D : 0D));
                thermoDev.setMaxVal((veraData2.isFahrenheit() ? 90D : 35D));
                thermoDev.setStep((veraThermostep > 0) ? veraThermostep : 1.0);
                thermoDev.setModeCapable(true);
                thermoDev.setEnergyCapable(false);
                thermoDev.setFanCapable(true);
                thermoDev.setDualSetPointsCapable(true);
                thermoDev.setCurSetPointIndex(0);
                thermoDev.addAvailableMode("Off", "Off");
                thermoDev.addAvailableMode("AutoChangeOver", "Auto");
                thermoDev.addAvailableMode("CoolOn", "Cool");
                thermoDev.addAvailableMode("HeatOn", "Heat");
                thermoDev.addAvailableFan("Auto", "Auto");
                thermoDev.addAvailableFan("ContinuousOn", "On");
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-watou-com:device:NestStructure:1"))) {
                // The structure type offers two occupancy choices whose ids match what
                // updateDevice reads from OccupancyState and what setMultiSwitchStatus sends back.
                dev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevMultiSwitch multDev = (DevMultiSwitch) dev;
                LinkedHashMap<String, CustomAction> choices = new LinkedHashMap<String, CustomAction>();
                choices.put("Unoccupied", new CustomAction("Unoccupied", "Away"));
                choices.put("Occupied", new CustomAction("Occupied", "Home"));
                multDev.setAvailableValues(choices);
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-empuk-net:device:SimpleAlarm:1"))) {
                // The simple alarm's choice ids are sent as action names by setAlarmStateStatus.
                // updateDevice only produces Disarm, ArmHome and ArmAway, so DelayArmAway is
                // offered as a command but is never shown as a state.
                dev = new DevAlarmState(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevAlarmState multDev = (DevAlarmState) dev;
                LinkedHashMap<String, CustomAction> choices = new LinkedHashMap<String, CustomAction>();
                choices.put("ArmAway", new CustomAction("ArmAway", mIHm.getContext().getString(StringIds.alarm_away), DrawableRes.alarm_full));
                choices.put("DelayArmAway", new CustomAction("DelayArmAway", mIHm.getContext().getString(StringIds.alarm_away_delay), DrawableRes.alarm_full));
                choices.put("ArmHome", new CustomAction("ArmHome", mIHm.getContext().getString(StringIds.alarm_home), DrawableRes.alarm_partial));
                choices.put("Disarm", new CustomAction("Disarm", mIHm.getContext().getString(StringIds.alarm_disarm), DrawableRes.alarm_off));
                multDev.setAvailableValues(choices);
                addTheNewDevice(dev, di, false, vd);
            }
            else if ((vd.device_type.equals("urn:schemas-micasaverde-com:device:AlarmPartition:2"))
                    || (vd.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2"))
                    || (vd.device_type.equals("urn:schemas-futzle-com:device:CaddxNX584Partition:2"))
                    || (vd.device_type.equals("urn:schemas-micasaverde-com:device:ElkAlarmPartition:1"))
                    ) {
                dev = new DevAlarmState(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevAlarmState multDev = (DevAlarmState) dev;
                // Partition types require a numeric PIN, which setAlarmStateStatus sends with each
                // arm request.
                multDev.setPinCodeCapable(true);
                multDev.setNumericOnlyPINCode(true);
                LinkedHashMap<String, CustomAction> choices = new LinkedHashMap<String, CustomAction>();
                choices.put("Armed", new CustomAction("Armed", mIHm.getContext().getString(StringIds.alarm_arm), DrawableRes.alarm_full));
                choices.put("Disarmed", new CustomAction("Disarmed", mIHm.getContext().getString(StringIds.alarm_disarm), DrawableRes.alarm_off));
                choices.put("Stay", new CustomAction("Stay", mIHm.getContext().getString(StringIds.alarm_stay), DrawableRes.alarm_partial));
                choices.put("Force", new CustomAction("Force", mIHm.getContext().getString(StringIds.alarm_force), DrawableRes.alarm_full));
                choices.put("ExitDelay", new CustomAction("ExitDelay", mIHm.getContext().getString(StringIds.alarm_away_delay), DrawableRes.alarm_full));
                choices.put("Ready", new CustomAction("Ready", mIHm.getContext().getString(StringIds.alarm_ready), DrawableRes.alarm_off));
                multDev.setAvailableValues(choices);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:TempLeakSensor:1")) {
                // This type gives two devices. The temperature device gets the "_temp" suffix and
                // is registered directly, because addTheNewDevice would only fill empty fields.
                // The flood device keeps the plain id, so refreshDevicesStatus finds it and
                // updateDevice forwards the temperature to "_temp".
                dev = new DevTemperature(this, mPrefix + "D_" + String.valueOf(vd.id) + "_temp");
                if (veraData2.TemperatureFormat != null)
                    ((DevTemperature) dev).updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, "\u00b0" + veraData2.TemperatureFormat.toUpperCase());
                if (isDataMineInstalled)
                    ((DevTemperature) dev).addGraphDimension(new GraphDimension((DevTemperature) dev, GraphDimension.GENERIC_GRAPH, Unit.DATA_TYPE_TEMPERATURE));
                dev.setSystemName(vd.name);
                dev.setRawId(String.valueOf(vd.id));
                dev.addGroup(di);
                dev.setCustomData(vd);
                mIHm.addDevice(dev);
                dev = new DevFlood(this, mPrefix + "D_" + String.valueOf(vd.id));
                ((ASecuritySensor) dev).setArmable(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-upnp-org:device:RGBController:1")) {
                // The controller type carries a separate white channel, which is sent as the alpha
                // byte in setColorValue.
                dev = new DevRGBLight(this, mPrefix + "D_" + String.valueOf(vd.id));
                ((DevRGBLight) dev).setHasWhiteChannel(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:FloodSensor:1")) {
                dev = new DevFlood(this, mPrefix + "D_" + String.valueOf(vd.id));
                ((DevFlood) dev).setArmable(true);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:geektaco-info:device:fancontroller:1")) {
                dev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevMultiSwitch multDev = (DevMultiSwitch) dev;
                LinkedHashMap<String, CustomAction> choices = new LinkedHashMap<String, CustomAction>();
                choices.put("0", new CustomAction("0", "Off"));
                choices.put("1", new CustomAction("1", "Low"));
                choices.put("2", new CustomAction("2", "Medium"));
                choices.put("3", new CustomAction("3", "High"));
                multDev.setAvailableValues(choices);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-garrettwp-com:device:ISYFanLinc:1")) {
                // These choice ids match the values that updateDevice snaps the load level to;
                // setMultiSwitchStatus sends them back as the load-level target.
                dev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(vd.id));
                DevMultiSwitch multDev = (DevMultiSwitch) dev;
                LinkedHashMap<String, CustomAction> choices = new LinkedHashMap<String, CustomAction>();
                choices.put("0", new CustomAction("0", "Off"));
                choices.put("30", new CustomAction("30", "Low"));
                choices.put("60", new CustomAction("60", "Medium"));
                choices.put("100", new CustomAction("100", "High"));
                multDev.setAvailableValues(choices);
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:Sonos:1")) {
                dev = new DevPlayer(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:GenericSensor:1")) {
                IHUtils.logWarn(TAG,"DevGenericSensor '"+vd.device_type+"' - vd : " + vd);
                dev = new DevGenericSensor(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else if (vd.device_type.equals("urn:schemas-micasaverde-com:device:WaterValve:1")) {
                dev = new DevValve(this, mPrefix + "D_" + String.valueOf(vd.id));
                addTheNewDevice(dev, di, false, vd);
            }
            else
                IHUtils.logWarn(TAG,"Ignoring unimplemented device type '"+vd.device_type+"' - vd : " + vd);
        }

        // Scenes follow the same room rules as devices, but a room id of 0 or less counts as no
        // room. Each scene gets the id prefix+"S_"+id.
        if (veraData2.scenes != null) {
            // Create scenes too...
            for (VeraScene vs : veraData2.scenes) {
                IHGroup di = null;
                if (vs.room > 0)
                    di = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(vs.room));
                else if (veraShowNoroom)
                    di = mIHm.getOrCreateDefaultGroup();
                if (di == null)
                    continue;
                DevScene ds = new DevScene(this, mPrefix + "S_" + String.valueOf(vs.id));
                ds.setSystemName(vs.name);
                ds.setRawId(String.valueOf(vs.id));
                ds.addGroup(di);
                // The scene timestamp is in seconds and is turned into milliseconds with long
                // arithmetic, which avoids int overflow.
                ds.setLastChanged(vs.Timestamp * 1000L);
                mIHm.addDevice(ds);
            }
        }

        // The device count is taken after the scenes are added, so it includes them. Clearing
        // mShouldReload marks the reload as done.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;

    }

    ///////////////////
    /// Based on normal actions...

    // Some switches to turn devices on and off through the Vera command status
    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch dev, CustomAction newStat) {
        // Sends the id of the device's current status, as returned by getStatus, to a service
        // chosen by device_type. A null status or a type not listed here falls through to return
        // false without sending anything.
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-watou-com:device:NestStructure:1"))) {
            if (dev.getStatus() != null) {
                VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
                curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:HouseStatus1&action=SetOccupancyState&NewOccupancyState=" + dev.getStatus().getId());
                return true;
            }
        }
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:geektaco-info:device:fancontroller:1"))) {
            if (dev.getStatus() != null) {
                VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
                curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:geektaco-info:serviceId:FanLinc1&action=SetFanSpeed&newTargetValue=" + dev.getStatus().getId());
                return true;
            }
        }
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-garrettwp-com:device:ISYFanLinc:1"))) {
            if (dev.getStatus() != null) {
                VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
                curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget=" + dev.getStatus().getId());
                return true;
            }
        }
        // The house-mode request has no DeviceNum and goes to the gateway service as a whole.
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:micasaverde-com:device:HomeAutomationGateway1"))) {
            if (dev.getStatus() != null) {
                VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
                curUrl.launch("data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1&action=SetHouseMode&Mode=" + dev.getStatus().getId());
                return true;
            }
        }
        if ((devCustomData != null) && (devCustomData.device_type.startsWith("urn:schemas-jlutsky-com:device:MySelector"))) {
            if (dev.getStatus() != null) {
                VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
                curUrl.launch("data_request?id=lu_action&serviceId=urn:jlutsky-com:serviceId:MySelector1&DeviceNum=" + dev.getRawId() + "&action=SetSelection&NewSelection=" + dev.getStatus().getId());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setSwitchStatus(DevSwitch dev, boolean newStat) {
        // Starts from the plain switch-power service with SetTarget and newTargetValue, then
        // replaces service, action or argument name for the special types. The state is sent as
        // "1" or "0" after any inversion.
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();

        String serviceToUse = "urn:upnp-org:serviceId:SwitchPower1";
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        String actionToUse = "SetTarget";
        String newValueOfAction = "newTargetValue";
        if (devCustomData.device_type.equals("urn:schemas-upnp-org:device:VSwitch:1"))
            serviceToUse = "urn:upnp-org:serviceId:VSwitch1";
        if (devCustomData.device_type.equals("urn:schemas-rts-services-com:device:ProgramLogicEG:1"))
        {
            serviceToUse = "urn:rts-services-com:serviceId:ProgramLogicEG";
            actionToUse = "SetArmed";
            newValueOfAction = "newArmedValue";
        }
        // Each child of the multi-channel type addresses its own channel through extra_id + 1; for
        // example the child with extra_id 2 sends SetStatus3 with newStatus3=1 or 0.
        if (devCustomData.device_type.startsWith("urn:schemas-dcineco-com:device:MSwitch"))
        {
            serviceToUse = "urn:dcineco-com:serviceId:MSwitch1";
            actionToUse = "SetStatus" + String.valueOf(devCustomData.extra_id + 1);
            newValueOfAction = "newStatus" + String.valueOf(devCustomData.extra_id + 1);
        }
        if (devCustomData.device_type.equals("urn:schemas-rts-services-com:device:DayTime:1"))
        {
            serviceToUse = "urn:rts-services-com:serviceId:DayTime";
        }
        // Inverting here mirrors the inverted read in updateDevice, so a request to turn on sends
        // newTargetValue=0 for this type.
        if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:Relay:1"))
        {
            newStat = !newStat;
        }
        if (devCustomData.device_type.equals("urn:schemas-upnp-org:device:IPhoneLocator:1"))
        {
            serviceToUse = "urn:upnp-org:serviceId:IPhoneLocator1";
            actionToUse = "SetPresent";
            newValueOfAction = "newPresentStatus";
        }
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=" + serviceToUse + "&action=" + actionToUse + "&" + newValueOfAction + "=" + (newStat ? "1" : "0"));
        return true;
    }

    // Some lock switches to turn devices on and off through the Vera command status
    @Override
    public boolean setLockStatusFromUI(DevLock dev, boolean newStat) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();

        // The lock target uses the door-lock service with "1" for locked and "0" for unlocked.
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:micasaverde-com:serviceId:DoorLock1&action=SetTarget&newTargetValue=" + (newStat ? "1" : "0"));
        return true;
    }

    // Some switches to turn devices on and off through the Vera command status
    @Override
    public boolean setValveStatusFromUI(DevValve dev, boolean newStat) {
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();

        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:SwitchPower1&action=SetTarget&newTargetValue=" + (newStat ? "1" : "0"));
        return true;
    }

    @Override
    public boolean setDimmerValue(IDimmableDevice dev, int newValue) {
        // Any dimmable device is addressed by its raw id on the dimming service, whatever its
        // device_type. The value is sent as the load-level target without range checks.
        IHDevice dm = (IHDevice) dev;
        String curItemVal = dm.getRawId();
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();

        VeraDevice devCustomData = (VeraDevice) dm.getCustomData();
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + curItemVal + "&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget="
                + newValue);
        return true;
    }

    @Override
    public boolean launchScene(DevScene dev) {
        // Unlike most commands, this runs synchronously on the caller's thread and returns the
        // real outcome of performVeraHttpCall.
        String qS = "data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1&action=RunScene&SceneNum=" + dev.getRawId();
        return (performVeraHttpCall(qS));
    }

    @Override
    public boolean setShutterPosition(DevShutter dev, Integer newPos) {
        String curItemVal = dev.getRawId();
        // The new position is sent as a dimming load-level target; a null newPos is sent as the
        // text "null".
        String qS = "data_request?id=lu_action&DeviceNum=" + curItemVal + "&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget=" + newPos;
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        curUrl.launch(qS);
        return true;
    }

    @Override
    public boolean pulseShutter(DevShutter dev, int pulseDirection) {
        String pulseDirectionStr = "";
        // Pulse code 1 maps to Up and 2 to Down; any other code leaves the action empty.
        switch (pulseDirection) {
            case 1:
                pulseDirectionStr = "Up";
                break;
            case 2:
                pulseDirectionStr = "Down";
                break;
        }

        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        String qS;
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        // The ipx window-covering type uses its own service id; every other shutter, including one
        // with null custom data, uses WindowCovering1.
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:WindowCoveringipx:1"))) {
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCoveringipx1&action=" + pulseDirectionStr;
        }
        else
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCovering1&action=" + pulseDirectionStr;
        curUrl.launch(qS);
        return true;
    }

    @Override
    public boolean stopShutter(DevShutter dev) {
        String qS;
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        // Stop chooses the service id the same way pulseShutter does.
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:WindowCoveringipx:1"))) {
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCoveringipx1&action=Stop";
        }
        else
            qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCovering1&action=Stop";

        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        curUrl.launch(qS);
        return true;
    }

    //////////////////////
    // IPulseHandler
    @Override
    public boolean pulse(IHDevice dev)
    {
        // Only combination switches are pulsed, through their Trigger action; for other devices
        // nothing is sent.
        if (dev instanceof  DevCombination)
        {
            VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
            String qS = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:futzle-com:serviceId:CombinationSwitch1&action=Trigger";
            curUrl.launch(qS);
        }
        return false;
    }

    // IArmedHandler

    @Override
    public boolean setArmed(ASecuritySensor dev, boolean armedStatus) {
        // Arming is sent as 1 or 0 on the security-sensor service, the same flag that updateDevice
        // reads back as Armed.
        VeraAsyncHttpCall curUrl = new VeraAsyncHttpCall();
        curUrl.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:micasaverde-com:serviceId:SecuritySensor1&action=SetArmed&newArmedValue=" + (armedStatus ? 1 : 0));
        return true;
    }

    @Override
    public boolean setAlarmStateStatus(DevAlarmState dev, CustomAction newStat, String pinCode) {
        // Both alarm paths call performVeraHttpCall synchronously, so the caller blocks for the
        // request, and in one case for an extra second. The return value shows only that a
        // supported type was found, not whether the request succeeded.
        if (dev == null)
            return false;
        VeraDevice devCustomData = (VeraDevice) dev.getCustomData();
        if ((devCustomData != null) && (devCustomData.device_type.equals("urn:schemas-empuk-net:device:SimpleAlarm:1"))) {
            // For the simple alarm, the choice id itself is the action name; for example "ArmAway"
            // is sent as action=ArmAway.
            performVeraHttpCall("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-empuk-net:serviceId:SimpleAlarm1&action=" + newStat.getId());
            return true;
        }
        if ((devCustomData != null) &&
                ((devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:AlarmPartition:2"))
                || (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2"))
                || (devCustomData.device_type.equals("urn:schemas-futzle-com:device:CaddxNX584Partition:2"))
                || (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:ElkAlarmPartition:1")))) {
            // For partition types, the choice id goes in State and the PIN code is appended as is.
            // performVeraHttpCall masks it only in its log lines.
            performVeraHttpCall("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:micasaverde-com:serviceId:AlarmPartition2&action=RequestArmMode&State=" + newStat.getId() + "&PINCode=" + pinCode);
            // For one of the four partition types, checked by exact device_type, the code waits
            // 1000 ms and then sends a second request that stores a fixed PIN code. An interrupt
            // during the wait is printed and the second request is still sent.
            if (devCustomData.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                performVeraHttpCall("data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:micasaverde-com:serviceId:VistaAlarmPanel1&action=StorePinCode&PINCode=0000");
            }
            return true;
        }
        return false;
    }

    //////////////////////
    // Starting auto-refresh thread
    @Override
    public void startRefresh() {
        // Only the first start schedules the runnable. The Handler is created on the calling
        // thread without a Looper argument, so it posts to that thread's looper, and the first
        // refresh runs after 500 ms.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    // Stopping auto-refresh thread
    @Override
    public void stopRefresh() {
        // Removes any pending run and clears mRefreshing. A refresh already in progress still
        // finishes, but its onPostExecute sees mRefreshing false and does not reschedule.
        if ((mRefreshHandler != null) && (mRefreshRunnable != null)) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    // This thread waits for refresh time and refreshes the status
    protected Runnable mRefreshRunnable = new Runnable() {
        // Holds the in-flight refresh task; it is non-null from launch until onPostExecute clears
        // it, which is what the guard at the top of run checks.
        IHAsyncTask<Void,Void,Boolean> refreshThread = null;

        @Override
        public void run() {
            // Long refresh, let's not stack them...
            if (refreshThread != null)
            {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause already running");
                return;
            }
            // Global limitation
            if (!focusCountAllowsRefresh())
            {
                IHUtils.logWarn(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            // Each cycle runs refreshDevicesStatus in the background between notifyStartAction and
            // notifyEndAction. An exception is logged and still reaches onPostExecute, so the
            // cycle keeps going after errors.
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        refreshDevicesStatus();
                    } catch (Exception e) {
                        IHUtils.logError(TAG, "Error refreshing devices statuses", e);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean ret) {
                    mIHm.notifyEndAction();

                    // The next run is scheduled only while refreshing is on and the rate is at
                    // least 500 ms. A smaller refreshRate gives a single refresh and then stops.
                    if ((mRefreshing) && (refreshRate >= 500)) {
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }
                    // Cleared last, so a run that was already posted cannot start a second task
                    // before this one has finished.
                    refreshThread = null;
                }

                @Override
                protected void onPreExecute() {
                    mIHm.notifyStartAction();
                }
            };

            refreshThread.launch();
        }
    };


    ///////////////////////////////////////////////////////////
    /** Vera Back-end internal functions **/
    public void refreshDevicesStatus() throws ConnectorException {
        // runs in a second thread
        // reloads status of what is on and off

        if (!getLuStatus2())
            return;
        // Check that we do have a status list...
        if (veraStatus2.devices != null) {
            // Each status record is matched to a device by unique id. Records for devices that
            // getDevices did not create, or that were skipped, are ignored.
            for (int i = 0; i < veraStatus2.devices.size(); i++) {
                VeraDevice vd = veraStatus2.devices.get(i);
                IHDevice dv = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + vd.id);
                // The multi-channel type has no plain "D_<id>" device, only children, so the "_0"
                // child is used. Its DevSwitch branch in updateDevice then updates all eight
                // children from the one record.
                if (dv == null)
                    dv = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + vd.id + "_0");
                if (dv != null)
                    updateDevice(vd, dv);
            }
        }

        // A status that reports a newer user-data version than the loaded veraData2 marks the
        // connector for reload and forces the next getGroups and getDevices to call getUserData2.
        // This happens only with veraAutoRefresh on and after user data has been loaded at least
        // once.
        if ((veraData2 != null) && (veraStatus2.UserData_DataVersion > veraData2.DataVersion) && (veraAutoRefresh))
        {
            // We need a full data reload...
            IHUtils.logWarn(TAG, "UserData2 reload is necessary ! " + veraStatus2.DataVersion + " > " + veraData2.DataVersion);
            setShouldReload(true);
            mForceFullDataReload = true;
        }

    }

    /**
     * Implemented by subclasses to load user data into veraData2. getGroups and getDevices call
     * it, passing showProgress as fullReload, and then check veraData2 for null instead of using
     * the return value.
     */
    protected abstract boolean getUserData2(boolean fullReload) throws ConnectorException;

    /**
     * Implemented by subclasses to fetch the current status into veraStatus2. A false return makes
     * refreshDevicesStatus skip the whole pass.
     */
    protected abstract boolean getLuStatus2() throws ConnectorException;

    /**
     * Supplies the certificate-check flag that performVeraHttpCall uses for remote requests only.
     */
    protected abstract boolean isStrictSSL();

    // Base init from physical storage
    protected void initialLoad(SharedPreferences prefs) {
        // Reads the connector settings from preferences. An empty vera_ip would produce a local
        // URL with no host in performVeraHttpCall.
        veraIp = prefs.getString("vera_ip", "");
        veraLogin = prefs.getString("vera_login", "");
        veraPass = prefs.getString("vera_password", "");
        veraShowNoroom = prefs.getBoolean("vera_shownoroom", defaultShowNoRoom());
        veraAutoRefresh = prefs.getBoolean("vera_autorefresh", false);
        veraAutoFallback = prefs.getBoolean("pref_autofallback", false);
        // The step is stored as text. If it does not parse, veraThermostep keeps its previous
        // value, which is 0.0 at first, so getDevices uses a step of 1.0.
        String thstp = prefs.getString("vera_thermostep", "0");
        try {
            veraThermostep = Double.parseDouble(thstp);
        } catch (Exception ignored) {
        }

        setCommonParameters(prefs);

        // The refresh rate comes from the vera_refresh preference through readRefreshPref, with "5
        // seconds" as the default; the runnable reschedules only when the result is at least 500.
        refreshRate = readRefreshPref(prefs, "vera_refresh", "5 seconds");

        // veraStatus2 is non-null, with DataVersion and LoadTime set to 1, even before the first
        // status fetch.
        veraStatus2 = new LuStatus2Response();
        veraStatus2.DataVersion = 1;
        veraStatus2.LoadTime = 1;
    }

    /**
     * Default for vera_shownoroom when that preference is absent; subclasses can override it.
     */
    protected boolean defaultShowNoRoom() {
        return false;
    }

    /**
     * Builds the full remote request for an action path. It is called only when isRemoteImpl is
     * true, and an exception here makes performVeraHttpCall return false.
     */
    protected abstract HttpGet genGetRequest(String actionUrl);

    @Override
    public void savePrefs() {
        // After the common settings are saved, the cached user data and data-mine list are written
        // as JSON into the preferences file named by mUniqueId. Nothing extra is written when both
        // are null.
        super.savePrefs();

        if ((veraData2 != null) || (veraDataMine != null)) {
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // The editor's changes apply together at commit, so a serialization failure for one
            // entry skips only that key, not the other.
            SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();

            if (veraData2 != null) {
                try {
                    String jsonInString = mapper.writeValueAsString(veraData2);
                    editor.putString("vera_data2", jsonInString);
                } catch (Exception e) {
                    IHUtils.logError("IH_Conn_VeraBase", "Could not save data2", e);
                }
            }
            // A null data-mine list is stored as an empty string rather than removed, so the key
            // always exists after a save with user data present.
            if (veraDataMine != null) {
                try {
                    String jsonInString = mapper.writeValueAsString(veraDataMine);
                    editor.putString("vera_datamine", jsonInString);
                } catch (Exception e) {
                    IHUtils.logError("IH_Conn_VeraBase", "Could not save datamine json", e);
                }
            }
            else
                editor.putString("vera_datamine", "");

            // commit writes synchronously on the calling thread before the method returns.
            editor.commit();
        }
    }

    @Override
    public void clearCache() {
        // Removes only the two cached JSON entries, leaving the connector settings in the same
        // preferences file untouched; the in-memory veraData2 and veraDataMine are not cleared.
        SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        editor.remove("vera_data2");
        editor.remove("vera_datamine");
        editor.commit();
    }
}
