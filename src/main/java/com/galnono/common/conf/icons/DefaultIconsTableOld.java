/*
 * Fills the icon fields this class inherits from DefaultIconsTable with its own pairs of numbers,
 * all inside the constructor. The class adds no other state or logic. Java runs the parent
 * constructor before this body, so any values the parent gives the same fields are overwritten for
 * instances of this class. Entries come in groups: devices, counters and generic buttons. A few
 * more device entries and GEN_CALL follow after the buttons.
 */
package com.galnono.common.conf.icons;

public class DefaultIconsTableOld extends DefaultIconsTable {

    public DefaultIconsTableOld() {

        // Devices
        DEV_SWITCH = new DefaultIcon(2, 2);
        DEV_SWITCHES = new DefaultIcon(2, 49);
        // DEV_DIMMER gets exactly the pair given to DEV_SWITCH, (2, 2), so the two share their
        // icon values.
        DEV_DIMMER = new DefaultIcon(2, 2);
        DEV_LOCK = new DefaultIcon(40, 40);
        DEV_SHUTTER = new DefaultIcon(3, 3);
        DEV_SHUTTERS = new DefaultIcon(3, 56);
        DEV_CURTAIN = new DefaultIcon(3, 88);
        DEV_THERMOSTAT = new DefaultIcon(32, 32);
        DEV_MULTISWITCH = new DefaultIcon(0, 0);
        DEV_PLAYER = new DefaultIcon(63, 101);
        DEV_PLAYLIST = new DefaultIcon(64, 102);
        DEV_EVENTS = new DefaultIcon(71, 109);
        DEV_SCENE = new DefaultIcon(4, 4);
        DEV_FLOOD = new DefaultIcon(45, 73);
        DEV_HYGRO = new DefaultIcon(18, 18);
        DEV_TEMP = new DefaultIcon(19, 19);
        DEV_TEMPHYGRO = new DefaultIcon(20, 20);
        DEV_CAMERA = new DefaultIcon(6, 6);
        DEV_CO2 = new DefaultIcon(44, 72);
        DEV_SMOKE = new DefaultIcon(27, 27);
        DEV_GENERIC = new DefaultIcon(17, 17);
        DEV_UV = new DefaultIcon(36, 36);
        DEV_LUM = new DefaultIcon(35, 35);
        DEV_RAIN = new DefaultIcon(24, 24);
        DEV_PRESSURE = new DefaultIcon(23, 23);
        DEV_MOTION = new DefaultIcon(51, 12);
        DEV_DOOR = new DefaultIcon(13, 13);
        DEV_WIND = new DefaultIcon(25, 25);
        DEV_VARIABLE = new DefaultIcon(43, 44);
        DEV_PLANT = new DefaultIcon(37, 45);
        DEV_TANK = new DefaultIcon(42, 48);
        DEV_ELEC = new DefaultIcon(16, 16);
        DEV_GAS = new DefaultIcon(41, 47);
        DEV_GASALERT = new DefaultIcon(53, 89);
        DEV_KAROTZ = new DefaultIcon(5, 5);
        DEV_NOISE = new DefaultIcon(22, 22);
        DEV_CALORIES = new DefaultIcon(66, 104);
        DEV_FOOTSTEPS = new DefaultIcon(65, 103);
        DEV_DISTANCE = new DefaultIcon(67, 105);
        DEV_SCALE = new DefaultIcon(68, 106);
        DEV_FLOORS = new DefaultIcon(69, 107);
        DEV_VIRTUAL = new DefaultIcon(62, 99);
        DEV_GENALERT = new DefaultIcon(54, 90);
        // DEV_FUEL repeats DEV_TANK's pair (42, 48).
        DEV_FUEL = new DefaultIcon(42, 48);
        DEV_CAR = new DefaultIcon(70, 108);
        DEV_FERTILIZER = new DefaultIcon(39, 39);
        DEV_SIREN = new DefaultIcon(46, 74);
        DEV_WEB = new DefaultIcon(99, 143);
        DEV_OPEN_DATA = new DefaultIcon(198, 242);
        DEV_STATION = new DefaultIcon(192, 236);
        DEV_BIKE_STATION = new DefaultIcon(193, 237);
        DEV_STAND = new DefaultIcon(194, 238);
        DEV_PARKING = new DefaultIcon(196, 240);

        // Each counter entry keeps the first number of its matching device entry: 18 as in
        // DEV_HYGRO, 41 for gas, 16 for elec, 42 for fuel and 17 for generic. Only the second
        // number changes between the now, total and today variants; for hygro these are 60, 70 and
        // 65.
        CNT_HYGRO_NOW = new DefaultIcon(18, 60);
        CNT_GAS_NOW = new DefaultIcon(41, 58);
        CNT_ELEC_NOW = new DefaultIcon(16, 57);
        CNT_FUEL_NOW = new DefaultIcon(42, 59);
        CNT_GENERIC_NOW = new DefaultIcon(17, 61);
        CNT_HYGRO_TOTAL = new DefaultIcon(18, 70);
        CNT_GAS_TOTAL = new DefaultIcon(41, 68);
        CNT_ELEC_TOTAL = new DefaultIcon(16, 67);
        CNT_FUEL_TOTAL = new DefaultIcon(42, 69);
        CNT_GENERIC_TOTAL = new DefaultIcon(17, 71);
        CNT_HYGRO_TODAY = new DefaultIcon(18, 65);
        CNT_GAS_TODAY = new DefaultIcon(41, 63);
        CNT_ELEC_TODAY = new DefaultIcon(16, 62);
        CNT_FUEL_TODAY = new DefaultIcon(42, 64);
        CNT_GENERIC_TODAY = new DefaultIcon(17, 66);

        // Generic buttons
        GEN_GOTO = new DefaultIcon(0, 54);
        // Every generic button in this group uses 0 as its first number and differs only in the
        // second.
        GEN_LAUNCHAPP = new DefaultIcon(0, 109);
        GEN_EXECURL = new DefaultIcon(0, 55);
        GEN_SPEECH = new DefaultIcon(0, 43);
        GEN_WEB = new DefaultIcon(0, 110);

        DEV_HEATER = new DefaultIcon(1, 1);
        DEV_MAP = new DefaultIcon(201, 245);
        DEV_CHARGE_STATION = new DefaultIcon(203, 247);
        // GEN_CALL sits among the device entries and, unlike the GEN_ buttons above, has a nonzero
        // first number, 205.
        GEN_CALL = new DefaultIcon(205, 249);
        DEV_WEATHER = new DefaultIcon(206, 250);
        DEV_VALVE = new DefaultIcon(209, 252);
    }
}
