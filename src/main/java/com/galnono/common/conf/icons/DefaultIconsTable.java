/*
 * Holds a named set of default icon entries, each a pair of ints called list and dash, and lets
 * callers fetch one by field name. The public fields start out null and a concrete subclass fills
 * them in its constructor, so the values returned depend on which subclass was instantiated.
 * getDefaultIcon reads a field reflectively from the class directly above the runtime class, which
 * for a direct subclass is this one, where the fields are declared.
 */
package com.galnono.common.conf.icons;

import com.galnono.common.IHUtils;

import java.lang.reflect.Field;

/**
 * Default icons for devices and interfaces.
 */
public abstract class DefaultIconsTable {
    /**
     * Log tag given to IHUtils for the lookup's debug and warning messages.
     */
    private static final String TAG = "IH_DefaultIconsTable";

    /**
     * Non-static inner class, so each instance is bound to an enclosing table; subclass
     * constructors create them through the implicit this.
     */
    public class DefaultIcon {
        public int list, dash;

        public DefaultIcon(int list, int dash) {
            this.list = list;
            this.dash = dash;
        }
    }

    // Devices
    public DefaultIcon DEV_SWITCH;
    public DefaultIcon DEV_SWITCHES;
    public DefaultIcon DEV_DIMMER;
    public DefaultIcon DEV_LOCK;
    public DefaultIcon DEV_SHUTTER;
    public DefaultIcon DEV_SHUTTERS;
    public DefaultIcon DEV_CURTAIN;
    public DefaultIcon DEV_THERMOSTAT;
    public DefaultIcon DEV_MULTISWITCH;
    public DefaultIcon DEV_PLAYER;
    public DefaultIcon DEV_PLAYLIST;
    public DefaultIcon DEV_EVENTS;
    public DefaultIcon DEV_SCENE;
    public DefaultIcon DEV_FLOOD;
    public DefaultIcon DEV_HYGRO;
    public DefaultIcon DEV_TEMP;
    public DefaultIcon DEV_TEMPHYGRO;
    public DefaultIcon DEV_CAMERA;
    public DefaultIcon DEV_CO2;
    public DefaultIcon DEV_SMOKE;
    public DefaultIcon DEV_GENERIC;
    public DefaultIcon DEV_UV;
    public DefaultIcon DEV_LUM;
    public DefaultIcon DEV_RAIN;
    public DefaultIcon DEV_PRESSURE;
    public DefaultIcon DEV_MOTION;
    public DefaultIcon DEV_DOOR;
    public DefaultIcon DEV_WIND;
    public DefaultIcon DEV_VARIABLE;
    public DefaultIcon DEV_PLANT;
    public DefaultIcon DEV_TANK;
    public DefaultIcon DEV_ELEC;
    public DefaultIcon DEV_GAS;
    public DefaultIcon DEV_GASALERT;
    public DefaultIcon DEV_KAROTZ;
    public DefaultIcon DEV_NOISE;
    public DefaultIcon DEV_CALORIES;
    public DefaultIcon DEV_FOOTSTEPS;
    public DefaultIcon DEV_DISTANCE;
    public DefaultIcon DEV_SCALE;
    public DefaultIcon DEV_FLOORS;
    public DefaultIcon DEV_VIRTUAL;
    public DefaultIcon DEV_GENALERT;
    public DefaultIcon DEV_FUEL;
    public DefaultIcon DEV_CAR;
    public DefaultIcon DEV_FERTILIZER;
    public DefaultIcon DEV_SIREN;
    public DefaultIcon DEV_WEB;
    public DefaultIcon DEV_OPEN_DATA;
    public DefaultIcon DEV_STATION;
    public DefaultIcon DEV_BIKE_STATION;
    public DefaultIcon DEV_STAND;
    public DefaultIcon DEV_PARKING;
    public DefaultIcon DEV_HEATER;
    public DefaultIcon DEV_MAP;
    public DefaultIcon DEV_CHARGE_STATION;
    public DefaultIcon DEV_WEATHER;
    public DefaultIcon DEV_VALVE;

    // Counters
    public DefaultIcon CNT_HYGRO_NOW;
    public DefaultIcon CNT_GAS_NOW;
    public DefaultIcon CNT_ELEC_NOW;
    public DefaultIcon CNT_FUEL_NOW;
    public DefaultIcon CNT_GENERIC_NOW;
    public DefaultIcon CNT_HYGRO_TOTAL;
    public DefaultIcon CNT_GAS_TOTAL;
    public DefaultIcon CNT_ELEC_TOTAL;
    public DefaultIcon CNT_FUEL_TOTAL;
    public DefaultIcon CNT_GENERIC_TOTAL;
    public DefaultIcon CNT_HYGRO_TODAY;
    public DefaultIcon CNT_GAS_TODAY;
    public DefaultIcon CNT_ELEC_TODAY;
    public DefaultIcon CNT_FUEL_TODAY;
    public DefaultIcon CNT_GENERIC_TODAY;

    // Interfaces
    public DefaultIcon GEN_GOTO;
    public DefaultIcon GEN_LAUNCHAPP;
    public DefaultIcon GEN_EXECURL;
    public DefaultIcon GEN_SPEECH;
    public DefaultIcon GEN_WEB;
    public DefaultIcon GEN_CALL;

    /**
     * Retrieve a default icon.
     * @param name Name of the default icon to retrieve.
     * @return Default icon.
     */
    public DefaultIcon getDefaultIcon(String name) {
        // Logging happens before the null check, so a null name is logged as the text null and
        // then yields null.
        IHUtils.logDebug(TAG, "Getting default icon for " + name);
        if (name == null) return null;

        try {
            // The name must match a Java field name exactly, case included, e.g. "DEV_SWITCH";
            // getDeclaredField sees only fields declared on that exact class, so this finds them
            // only when the runtime class extends this table directly.
            Field f = getClass().getSuperclass().getDeclaredField(name);
            // A field that exists but was never assigned by the subclass comes back as null with
            // no warning.
            return (DefaultIcon)f.get(this);
        }
        catch(Exception e) {
            // Any failure ends here: an unknown name throws NoSuchFieldException, and a name such
            // as TAG that matches a non-DefaultIcon field fails the cast.
            IHUtils.logWarn(TAG, "No such defaulticon " + name);
        }

        return null;
    }
}
