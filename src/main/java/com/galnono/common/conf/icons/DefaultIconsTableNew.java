/*
 * Supplies one concrete set of list and dash values for the default icon table. The constructor
 * assigns the inherited fields one by one, so getDefaultIcon on an instance of this class returns
 * these pairs. Because the class extends DefaultIconsTable directly, the lookup's getSuperclass
 * step reaches the class that declares the fields.
 */
package com.galnono.common.conf.icons;

public class DefaultIconsTableNew extends DefaultIconsTable {
    /**
     * No assignment here reads another field, so the order of the statements has no effect on the
     * resulting values.
     */
    public DefaultIconsTableNew() {
        // In most pairs here dash is list plus 0x2C, e.g. 0x50 + 0x2C = 0x7C; the dimmer entry
        // reuses this exact pair.
        DEV_SWITCH = new DefaultIcon(0x50, 0x7C);
        DEV_SWITCHES = new DefaultIcon(0x6D, 0x99);
        DEV_DIMMER = new DefaultIcon(0x50, 0x7C);
        DEV_LOCK = new DefaultIcon(0x59, 0x85);
        DEV_SHUTTER = new DefaultIcon(0x6C, 0x98);
        DEV_SHUTTERS = new DefaultIcon(0x6C, 0x98);
        // Curtain follows neither common offset: its dash 0x58 sits 0x55 above its list 0x03.
        DEV_CURTAIN = new DefaultIcon(0x03, 0x58);
        DEV_THERMOSTAT = new DefaultIcon(0x4F, 0x7B);
        DEV_MULTISWITCH = new DefaultIcon(0x5A, 0x86);
        // Player, playlist, events, calories, footsteps, scale and car differ by 0x26 instead,
        // e.g. 0x3F + 0x26 = 0x65.
        DEV_PLAYER = new DefaultIcon(0x3F, 0x65);
        DEV_PLAYLIST = new DefaultIcon(0x40, 0x66);
        DEV_EVENTS = new DefaultIcon(0x47, 0x6D);
        DEV_SCENE = new DefaultIcon(0x4A, 0x76);
        DEV_FLOOD = new DefaultIcon(0x2D, 0x49);
        DEV_HYGRO = new DefaultIcon(0x5C, 0x88);
        DEV_TEMP = new DefaultIcon(0x5B, 0x87);
        DEV_TEMPHYGRO = new DefaultIcon(0x6E, 0x9A);
        DEV_CAMERA = new DefaultIcon(0x52, 0x7E);
        DEV_CO2 = new DefaultIcon(0x6A, 0x96);
        DEV_SMOKE = new DefaultIcon(0x65, 0x91);
        DEV_GENERIC = new DefaultIcon(0x4D, 0x79);
        DEV_UV = new DefaultIcon(0x54, 0x80);
        // DEV_UV and DEV_LUM share 0x54/0x80, and DEV_TANK and DEV_FUEL share 0x4B/0x77, so each
        // pair of entries resolves to equal values.
        DEV_LUM = new DefaultIcon(0x54, 0x80);
        DEV_RAIN = new DefaultIcon(0x56, 0x82);
        DEV_PRESSURE = new DefaultIcon(0x4C, 0x78);
        // Here dash 0x0C is smaller than list 0x33, so no fixed relation between the two values
        // can be assumed when adding an entry.
        DEV_MOTION = new DefaultIcon(0x33, 0x0C);
        DEV_DOOR = new DefaultIcon(0x66, 0x92);
        DEV_WIND = new DefaultIcon(0x6B, 0x97);
        DEV_VARIABLE = new DefaultIcon(0x60, 0x8C);
        DEV_PLANT = new DefaultIcon(0x4E, 0x7A);
        DEV_TANK = new DefaultIcon(0x4B, 0x77);
        DEV_ELEC = new DefaultIcon(0x62, 0x8E);
        DEV_GAS = new DefaultIcon(0x61, 0x8D);
        DEV_GASALERT = new DefaultIcon(0x68, 0x94);
        // DEV_KAROTZ uses 0x05 for both values, the same pair it gets in DefaultIconsTableNewBW.
        DEV_KAROTZ = new DefaultIcon(0x05, 0x05);
        DEV_NOISE = new DefaultIcon(0x5E, 0x8A);
        DEV_CALORIES = new DefaultIcon(0x42, 0x68);
        DEV_FOOTSTEPS = new DefaultIcon(0x41, 0x67);
        DEV_DISTANCE = new DefaultIcon(0x5F, 0x8B);
        DEV_SCALE = new DefaultIcon(0x44, 0x6A);
        DEV_FLOORS = new DefaultIcon(0x5D, 0x89);
        DEV_VIRTUAL = new DefaultIcon(0x51, 0x7D);
        DEV_GENALERT = new DefaultIcon(0x57, 0x83);
        DEV_FUEL = new DefaultIcon(0x4B, 0x77);
        DEV_CAR = new DefaultIcon(0x46, 0x6C);
        DEV_FERTILIZER = new DefaultIcon(0x53, 0x7F);
        DEV_SIREN = new DefaultIcon(0x49, 0x75);
        DEV_WEB = new DefaultIcon(0x63, 0x8F);
        DEV_OPEN_DATA = new DefaultIcon(0xC6, 0xF2);
        DEV_STATION = new DefaultIcon(0xC0, 0xEC);
        DEV_BIKE_STATION = new DefaultIcon(0xC1, 0xED);
        DEV_STAND = new DefaultIcon(0xC2, 0xEE);
        DEV_PARKING = new DefaultIcon(0xC4, 0xF0);
        CNT_HYGRO_NOW = new DefaultIcon(0x7B, 0xA7);
        CNT_GAS_NOW = new DefaultIcon(0x78, 0xA4);
        CNT_ELEC_NOW = new DefaultIcon(0x75, 0xA1);
        CNT_FUEL_NOW = new DefaultIcon(0x6F, 0x9B);
        CNT_GENERIC_NOW = new DefaultIcon(0x72, 0x9E);
        CNT_HYGRO_TOTAL = new DefaultIcon(0x7D, 0xA9);
        CNT_GAS_TOTAL = new DefaultIcon(0x7A, 0xA6);
        CNT_ELEC_TOTAL = new DefaultIcon(0x77, 0xA3);
        CNT_FUEL_TOTAL = new DefaultIcon(0x71, 0x9D);
        CNT_GENERIC_TOTAL = new DefaultIcon(0x74, 0xA0);
        CNT_HYGRO_TODAY = new DefaultIcon(0x7C, 0xA8);
        CNT_GAS_TODAY = new DefaultIcon(0x79, 0xA5);
        CNT_ELEC_TODAY = new DefaultIcon(0x76, 0xA2);
        CNT_FUEL_TODAY = new DefaultIcon(0x70, 0x9C);
        CNT_GENERIC_TODAY = new DefaultIcon(0x73, 0x9F);
        GEN_GOTO = new DefaultIcon(0x55, 0x81);
        GEN_LAUNCHAPP = new DefaultIcon(0x67, 0x93);
        GEN_EXECURL = new DefaultIcon(0x69, 0x95);
        GEN_SPEECH = new DefaultIcon(0x64, 0x90);
        // GEN_WEB repeats DEV_WEB's pair 0x63/0x8F, while GEN_EXECURL gets its own pair 0x69/0x95.
        GEN_WEB = new DefaultIcon(0x63, 0x8F);
        DEV_HEATER = new DefaultIcon(0x58, 0x84);

        // These later entries return to the 0x2C offset, e.g. 0xC9 + 0x2C = 0xF5, and their list
        // values sit next to those in DefaultIconsTableNewBW, such as 0xC9 here against 0xC8
        // there.
        DEV_MAP = new DefaultIcon(0xC9, 0xF5);
        DEV_CHARGE_STATION = new DefaultIcon(0xCB, 0xF7);
        GEN_CALL = new DefaultIcon(0xCD, 0xF9);
        DEV_WEATHER = new DefaultIcon(0xCE, 0xFA);
        // DEV_VALVE is offset by 0x2B rather than 0x2C: 0xD1 + 0x2B = 0xFC.
        DEV_VALVE = new DefaultIcon(0xD1, 0xFC);
    }
}
