/*
 * Supplies an alternative set of list and dash values for the same inherited fields, assigned in
 * the constructor just as DefaultIconsTableNew does. Callers choose a set by instantiating one
 * subclass, and getDefaultIcon then returns that instance's pairs. Because the class extends
 * DefaultIconsTable directly, the reflective lookup finds the declared fields.
 */
package com.galnono.common.conf.icons;

public class DefaultIconsTableNewBW extends DefaultIconsTable {
    public DefaultIconsTableNewBW() {
        // Dash is list plus 0x2C in most pairs here too, e.g. 0x9C + 0x2C = 0xC8, and the switch
        // and dimmer entries again share one pair.
        DEV_SWITCH = new DefaultIcon(0x9C, 0xC8);
        DEV_SWITCHES = new DefaultIcon(0x9D, 0xC9);
        DEV_DIMMER = new DefaultIcon(0x9C, 0xC8);
        DEV_LOCK = new DefaultIcon(0x89, 0xB5);
        DEV_SHUTTER = new DefaultIcon(0x84, 0xB0);
        DEV_SHUTTERS = new DefaultIcon(0x84, 0xB0);
        // Curtain uses 0xB0 for both values; 0xB0 is also the temperature entry's list value and
        // the shutter entries' dash value.
        DEV_CURTAIN = new DefaultIcon(0xB0, 0xB0);
        DEV_THERMOSTAT = new DefaultIcon(0x9F, 0xCB);
        DEV_MULTISWITCH = new DefaultIcon(0xBA, 0xE6);
        DEV_PLAYER = new DefaultIcon(0x86, 0xB2);
        DEV_PLAYLIST = new DefaultIcon(0xA1, 0xCD);
        DEV_EVENTS = new DefaultIcon(0x7E, 0xAA);
        DEV_SCENE = new DefaultIcon(0xBB, 0xE7);
        DEV_FLOOD = new DefaultIcon(0xA4, 0xD0);
        DEV_HYGRO = new DefaultIcon(0x8F, 0xBB);
        DEV_TEMP = new DefaultIcon(0xB0, 0xDC);
        DEV_TEMPHYGRO = new DefaultIcon(0x8E, 0xBA);
        DEV_CAMERA = new DefaultIcon(0xB5, 0xE1);
        DEV_CO2 = new DefaultIcon(0xA3, 0xCF);
        DEV_SMOKE = new DefaultIcon(0xA8, 0xD4);
        DEV_GENERIC = new DefaultIcon(0x7F, 0xAB);
        DEV_UV = new DefaultIcon(0xA6, 0xD2);
        DEV_LUM = new DefaultIcon(0xB6, 0xE2);
        DEV_RAIN = new DefaultIcon(0x8B, 0xB7);
        DEV_PRESSURE = new DefaultIcon(0x8A, 0xB6);
        // Unlike in DefaultIconsTableNew, motion here keeps the 0x2C offset (0x9E + 0x2C = 0xCA),
        // so the two tables do not share the same exceptions.
        DEV_MOTION = new DefaultIcon(0x9E, 0xCA);
        DEV_DOOR = new DefaultIcon(0x8C, 0xB8);
        DEV_WIND = new DefaultIcon(0xA5, 0xD1);
        DEV_VARIABLE = new DefaultIcon(0xB2, 0xDE);
        DEV_PLANT = new DefaultIcon(0x8D, 0xB9);
        // DEV_TANK and DEV_FUEL share 0xA9/0xD5 in this table as well.
        DEV_TANK = new DefaultIcon(0xA9, 0xD5);
        DEV_ELEC = new DefaultIcon(0x93, 0xBF);
        DEV_GAS = new DefaultIcon(0x97, 0xC3);
        DEV_GASALERT = new DefaultIcon(0x9B, 0xC7);
        // DEV_KAROTZ keeps 0x05 for both values, matching DefaultIconsTableNew.
        DEV_KAROTZ = new DefaultIcon(0x05, 0x05);
        DEV_NOISE = new DefaultIcon(0xA2, 0xCE);
        DEV_CALORIES = new DefaultIcon(0xB9, 0xE5);
        DEV_FOOTSTEPS = new DefaultIcon(0xA7, 0xD3);
        DEV_DISTANCE = new DefaultIcon(0xAD, 0xD9);
        DEV_SCALE = new DefaultIcon(0xAF, 0xDB);
        DEV_FLOORS = new DefaultIcon(0xB1, 0xDD);
        DEV_VIRTUAL = new DefaultIcon(0xAE, 0xDA);
        DEV_GENALERT = new DefaultIcon(0xB3, 0xDF);
        DEV_FUEL = new DefaultIcon(0xA9, 0xD5);
        DEV_CAR = new DefaultIcon(0x87, 0xB3);
        DEV_FERTILIZER = new DefaultIcon(0xA0, 0xCC);
        DEV_SIREN = new DefaultIcon(0xB4, 0xE0);
        DEV_WEB = new DefaultIcon(0x88, 0xB4);
        DEV_OPEN_DATA = new DefaultIcon(0xC7, 0xF3);
        DEV_STATION = new DefaultIcon(0xBE, 0xEA);
        DEV_BIKE_STATION = new DefaultIcon(0xBF, 0xEB);
        DEV_STAND = new DefaultIcon(0xC3, 0xEF);
        DEV_PARKING = new DefaultIcon(0xC5, 0xF1);
        CNT_HYGRO_NOW = new DefaultIcon(0x90, 0xBC);
        CNT_GAS_NOW = new DefaultIcon(0x98, 0xC4);
        CNT_ELEC_NOW = new DefaultIcon(0x94, 0xC0);
        CNT_FUEL_NOW = new DefaultIcon(0xAA, 0xD6);
        CNT_GENERIC_NOW = new DefaultIcon(0x80, 0xAC);
        CNT_HYGRO_TOTAL = new DefaultIcon(0x92, 0xBE);
        CNT_GAS_TOTAL = new DefaultIcon(0x9A, 0xC6);
        CNT_ELEC_TOTAL = new DefaultIcon(0x96, 0xC2);
        CNT_FUEL_TOTAL = new DefaultIcon(0xAC, 0xD8);
        CNT_GENERIC_TOTAL = new DefaultIcon(0x82, 0xAE);
        CNT_HYGRO_TODAY = new DefaultIcon(0x91, 0xBD);
        CNT_GAS_TODAY = new DefaultIcon(0x99, 0xC5);
        CNT_ELEC_TODAY = new DefaultIcon(0x95, 0xC1);
        CNT_FUEL_TODAY = new DefaultIcon(0xAB, 0xD7);
        CNT_GENERIC_TODAY = new DefaultIcon(0x81, 0xAD);
        GEN_GOTO = new DefaultIcon(0x83, 0xAF);
        GEN_LAUNCHAPP = new DefaultIcon(0xB8, 0xE4);
        // DEV_WEB, GEN_EXECURL and GEN_WEB all resolve to 0x88/0xB4 here, whereas
        // DefaultIconsTableNew gives GEN_EXECURL a separate pair.
        GEN_EXECURL = new DefaultIcon(0x88, 0xB4);
        GEN_SPEECH = new DefaultIcon(0x85, 0xB1);
        GEN_WEB = new DefaultIcon(0x88, 0xB4);
        // DEV_HEATER is set after the interface entries; since no assignment reads another field,
        // its position changes nothing.
        DEV_HEATER = new DefaultIcon(0xB7, 0xE3);

        DEV_MAP = new DefaultIcon(0xC8, 0xF4);
        DEV_CHARGE_STATION = new DefaultIcon(0xCA, 0xF6);
        GEN_CALL = new DefaultIcon(0xCC, 0xF8);
        // Of these later entries, only DEV_WEATHER has the same pair, 0xCE/0xFA, in both tables.
        DEV_WEATHER = new DefaultIcon(0xCE, 0xFA);
        // DEV_VALVE is offset by 0x2B here too: 0xD0 + 0x2B = 0xFB.
        DEV_VALVE = new DefaultIcon(0xD0, 0xFB);
    }
}
