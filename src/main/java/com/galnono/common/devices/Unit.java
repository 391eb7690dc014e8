/*
 * Holds one measurement unit for a device: an integer data-type code, an optional display text and
 * an optional conversion formula. convertValue runs the formula through exp4j with the raw reading
 * bound to "val", and testFormula checks that a formula parses. getValue, getDisplay and
 * getDefaultDashboardIcon each switch on the code to choose a default suffix, a string resource ID
 * or a dashboard icon; a stored text takes precedence over the default suffix. Icons are looked up
 * in the current icon table reached through the device passed in. No call order is needed, but
 * setCode changes the result of every code-driven lookup at once.
 */
package com.galnono.common.devices;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.conf.icons.DefaultIconsTable;

import de.congrace.exp4j.ExpressionBuilder;

/**
 * A device's unit.
 */
public class Unit {

    // Types
    public static final int DATA_TYPE_TEMPERATURE = 1;
    /**
     * The codes are plain ints compared in the switches of getDefaultDashboardIcon, getDisplay and
     * getValue, so a new code needs a case in all three; without one it gets the generic icon, the
     * unknown resource and an empty suffix.
     */
    public static final int DATA_TYPE_CO2 = 2;
    public static final int DATA_TYPE_ELECTRICITY = 3;
    public static final int DATA_TYPE_HYGROMETRY = 4;
    public static final int DATA_TYPE_NOISE = 5;
    public static final int DATA_TYPE_PRESSURE = 6;
    public static final int DATA_TYPE_RAIN = 7;
    public static final int DATA_TYPE_RAINACC = 8;
    public static final int DATA_TYPE_WIND = 9;
    /**
     * This code has a display name but no icon case and no default suffix, so it shows the generic
     * icon and an empty text unless a value is set.
     */
    public static final int DATA_TYPE_TEMPHUM = 10;
    /**
     * Only getDefaultDashboardIcon treats this code specially; getDisplay returns the unknown
     * resource and getValue returns an empty string for it.
     */
    public static final int DATA_TYPE_UNKNOWN = 11;
    public static final int DATA_TYPE_ELECTRICITYACC = 12;
    public static final int DATA_TYPE_LUMINOSITY = 13;
    public static final int DATA_TYPE_SOILMOISTURE = 14;
    public static final int DATA_TYPE_UV = 15;
    public static final int DATA_TYPE_CONSO_CURRENT = 16;
    public static final int DATA_TYPE_CONSO_TODAY = 17;
    public static final int DATA_TYPE_CONSO_TOTAL = 18;
    public static final int DATA_TYPE_INTENSITY = 19;
    public static final int DATA_TYPE_SPTEMPERATURE = 20;
    public static final int DATA_TYPE_STEPS = 21;
    public static final int DATA_TYPE_CALORIES = 22;
    public static final int DATA_TYPE_DISTANCE = 23;
    public static final int DATA_TYPE_WEIGHT = 24;
    public static final int DATA_TYPE_FLOORS = 25;
    public static final int DATA_TYPE_VOLUME = 26;
    public static final int DATA_TYPE_PERCENTAGE = 27;
    public static final int DATA_TYPE_CO2_INTENSITY = 28;

    /**
     * Formulas must use this exact name for the raw reading; for example "val*1.8+32" turns 20
     * into 68.
     */
    public static final String IHVAL_FOR_FORMULA = "val";

    /**
     * Not checked against the DATA_TYPE_* list, either here or in setCode; unlisted values simply
     * fall through to the defaults.
     */
    private int code;
    /**
     * When non-null, this is returned by getValue in place of the default suffix, even if it is an
     * empty string.
     */
    private String value;
    /**
     * A null or empty formula means convertValue hands back its input unchanged.
     */
    private String formula;

    /**
     * Constructor.
     *
     * @param type Unit type.
     */
    public Unit(int type) {
        this.code = type;
    }

    /**
     * Builds a fresh Unit instead of calling super.clone, so the class does not need to implement
     * Cloneable.
     */
    @Override
    public Unit clone() {
        Unit u = new Unit(code);
        // Null stays null; otherwise a new String with the same characters is set, so the copy
        // shares no String object with this unit.
        u.setValue(value != null ? new String(value) : null);
        u.setFormula(formula != null ? new String(formula) : null);
        return u;
    }

    /**
     * Convert a value using this unit's formula.
     *
     * @param initialValue Value to convert.
     * @return Converted value.
     */
    public Double convertValue(Double initialValue) {
        // All three checks must pass to convert; a null input is returned as null, and an empty
        // formula means no conversion.
        if (formula != null && !formula.equals("") && initialValue != null) {
            try {
                // Binds the reading to "val" before building; with the formula "val/1000" and an
                // input of 1500, the result is 1.5.
                ExpressionBuilder szFormula = new ExpressionBuilder(formula).withVariable(IHVAL_FOR_FORMULA, initialValue.doubleValue());

                // Building can throw on a formula that does not parse, and any exception from
                // building or calculating lands in the catch below.
                return szFormula.build().calculate();
            } catch (Exception e) {
                // After logging, control falls through and returns the unconverted input, so a bad
                // formula shows raw readings instead of failing the caller.
                IHUtils.logError("Unit", "Error in conversion : " + formula, e);
            }
        }

        // Reached when there is no formula, when the input is null, or when the conversion threw.
        return initialValue;
    }

    public int getCode() {
        return code;
    }

    /**
     * Get a default icon to use for this unit.
     *
     * @param dev Device to get an icon for.
     */
    public int getDefaultDashboardIcon(IHDevice dev) {

        // The generic icon is the fallback kept for codes with no case below, such as TEMPHUM and
        // SOILMOISTURE, and for UNKNOWN when its conditions fail.
        int result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_GENERIC.list, 0);

        switch (code) {
            case DATA_TYPE_TEMPERATURE: // Temperature.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_TEMP.list, 0);
                break;

            case DATA_TYPE_CO2: // CO2.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_CO2.list, 0);
                break;

            case DATA_TYPE_ELECTRICITY: // Electricity.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_ELEC.list, 0);
                break;

            case DATA_TYPE_HYGROMETRY: // Hygrometry.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_HYGRO.list, 0);
                break;

            case DATA_TYPE_NOISE: // Noise.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_NOISE.list, 0);
                break;

            case DATA_TYPE_PRESSURE: // Pressure.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_PRESSURE.list, 0);
                break;

            case DATA_TYPE_RAIN: // Rain.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_RAIN.list, 0);
                break;

            case DATA_TYPE_RAINACC: // Rain accumulator.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_RAIN.list, 0);
                break;

            case DATA_TYPE_WIND: // Wind.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_WIND.list, 0);
                break;

            case DATA_TYPE_UNKNOWN: // UNknown/unhandled.
                // Only a DevGenericSensor that has a "defaultIcon" parameter gets a named icon;
                // any other device keeps the generic fallback.
                if ((dev instanceof DevGenericSensor) && (dev.getParam("defaultIcon") != null)) {
                    DefaultIconsTable.DefaultIcon icon = dev.mIHm.mCurIcons.getDefaultIcon(dev.getParam("defaultIcon"));
                    // A parameter name the icon table does not recognise falls back to the same
                    // generic icon.
                    if (icon != null) result = IHMain.listIcon(icon.list, 0);
                    else result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_GENERIC.list, 0);
                }
                break;

            case DATA_TYPE_ELECTRICITYACC: // Electricity accumulator.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_ELEC.list, 0);
                break;

            case DATA_TYPE_LUMINOSITY: // Luminosity.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_LUM.list, 0);
                break;

            case DATA_TYPE_UV: // UV rate.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_UV.list, 0);
                break;

            // Starts from the generic "now" icon; a counter type of "1" to "4" picks the hygro,
            // gas, electricity or fuel variant, and any other string keeps the generic one.
            case DATA_TYPE_CONSO_CURRENT: // Counter - Current consumption.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_GENERIC_NOW.list, 0);
                if (dev instanceof DevCounter) {
                    if (((DevCounter) dev).getCounterType().equalsIgnoreCase("1"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_HYGRO_NOW.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("2"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_GAS_NOW.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("3"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_ELEC_NOW.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("4"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_FUEL_NOW.list, 0);
                }
                break;

            // Same counter-type mapping as for current consumption, using the "today" icon set.
            case DATA_TYPE_CONSO_TODAY: // Counter - Conso today.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_GENERIC_TODAY.list, 0);
                if (dev instanceof DevCounter) {
                    if (((DevCounter) dev).getCounterType().equalsIgnoreCase("1"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_HYGRO_TODAY.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("2"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_GAS_TODAY.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("3"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_ELEC_TODAY.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("4"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_FUEL_TODAY.list, 0);
                }
                break;

            // Same counter-type mapping again, using the "total" icon set.
            case DATA_TYPE_CONSO_TOTAL: // Counter - Conso total.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_GENERIC_TOTAL.list, 0);
                if (dev instanceof DevCounter) {
                    if (((DevCounter) dev).getCounterType().equalsIgnoreCase("1"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_HYGRO_TOTAL.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("2"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_GAS_TOTAL.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("3"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_ELEC_TOTAL.list, 0);
                    else if (((DevCounter) dev).getCounterType().equalsIgnoreCase("4"))
                        result = IHMain.listIcon(dev.mIHm.mCurIcons.CNT_FUEL_TOTAL.list, 0);
                }
                break;

            // Intensity and percentage reuse the electricity icon, volume uses the fuel icon and
            // weight uses the scale icon, so the icon family does not always follow the constant
            // name.
            case DATA_TYPE_INTENSITY: // A.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_ELEC.list, 0);
                break;

            case DATA_TYPE_SPTEMPERATURE: // Setpoint temperature.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_TEMP.list, 0);
                break;

            case DATA_TYPE_STEPS: // Steps.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_FOOTSTEPS.list, 0);
                break;

            case DATA_TYPE_CALORIES: // Calories.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_CALORIES.list, 0);
                break;

            case DATA_TYPE_DISTANCE: // Distance.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_DISTANCE.list, 0);
                break;

            case DATA_TYPE_WEIGHT: // Weight.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_SCALE.list, 0);
                break;

            case DATA_TYPE_FLOORS: // Floors.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_FLOORS.list, 0);
                break;

            case DATA_TYPE_VOLUME: // Volume.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_FUEL.list, 0);
                break;

            case DATA_TYPE_PERCENTAGE: // Percentage.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_ELEC.list, 0);
                break;

            case DATA_TYPE_CO2_INTENSITY: // CO2 Intensity.
                result = IHMain.listIcon(dev.mIHm.mCurIcons.DEV_CO2.list, 0);
                break;
        }

        return result;
    }

    /**
     * Get the resource ID of this unit's display name.
     */
    public int getDisplay() {
        // Returns a string resource ID, not text; the caller resolves it. UNKNOWN and any unlisted
        // code reach the unknown resource after the switch.
        switch (code) {
            case DATA_TYPE_TEMPERATURE: // Temperature.
                return ResourceIds.StringIds.unit_temperature;

            case DATA_TYPE_CO2: // CO2.
                return ResourceIds.StringIds.unit_co2;

            case DATA_TYPE_ELECTRICITY: // Electricity.
                return ResourceIds.StringIds.unit_electricity;

            case DATA_TYPE_HYGROMETRY: // Hygrometry.
                return ResourceIds.StringIds.unit_hygrometry;

            case DATA_TYPE_NOISE: // Noise.
                return ResourceIds.StringIds.unit_noise;

            case DATA_TYPE_PRESSURE: // Pressure.
                return ResourceIds.StringIds.unit_pressure;

            case DATA_TYPE_RAIN: // Rain.
                return ResourceIds.StringIds.unit_rain;

            case DATA_TYPE_RAINACC: // Rain accumulator.
                return ResourceIds.StringIds.unit_rainacc;

            case DATA_TYPE_WIND: // Wind.
                return ResourceIds.StringIds.unit_wind;

            case DATA_TYPE_TEMPHUM: // Temp/Hum.
                return ResourceIds.StringIds.unit_temphum;

            case DATA_TYPE_ELECTRICITYACC: // Electricity accumulator.
                return ResourceIds.StringIds.unit_electricitytotal;

            case DATA_TYPE_LUMINOSITY: // Luminosity.
                return ResourceIds.StringIds.unit_luminosity;

            case DATA_TYPE_SOILMOISTURE: // Soil moisture.
                return ResourceIds.StringIds.unit_soilmoisture;

            case DATA_TYPE_UV: // UV rate.
                return ResourceIds.StringIds.unit_uv;

            case DATA_TYPE_CONSO_CURRENT: // Counter - Current consumption.
                return ResourceIds.StringIds.unit_conso_current;

            case DATA_TYPE_CONSO_TODAY: // Counter - Conso today.
                return ResourceIds.StringIds.unit_conso_today;

            case DATA_TYPE_CONSO_TOTAL: // Counter - Conso total.
                return ResourceIds.StringIds.unit_conso_total;

            case DATA_TYPE_INTENSITY: // Intensity (A).
                return ResourceIds.StringIds.unit_intensity;

            case DATA_TYPE_SPTEMPERATURE: // Setpoint temperature.
                return ResourceIds.StringIds.unit_sptemperature;

            case DATA_TYPE_STEPS: // Steps.
                return ResourceIds.StringIds.unit_steps;

            case DATA_TYPE_CALORIES: // Calories.
                return ResourceIds.StringIds.unit_calories;

            case DATA_TYPE_DISTANCE: // Distance.
                return ResourceIds.StringIds.unit_distance;

            case DATA_TYPE_WEIGHT: // Weight.
                return ResourceIds.StringIds.unit_weight;

            case DATA_TYPE_FLOORS: // Floors.
                return ResourceIds.StringIds.unit_floors;

            case DATA_TYPE_VOLUME: // Volume.
                return ResourceIds.StringIds.unit_volume;

            case DATA_TYPE_PERCENTAGE: // Percentage.
                return ResourceIds.StringIds.unit_percentage;

            case DATA_TYPE_CO2_INTENSITY: // CO2 Intensity.
                return ResourceIds.StringIds.unit_co2_intensity;
        }

        // Default.
        return ResourceIds.StringIds.unknown;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Get a unit's text value to display. Use the stored value, else a default one depending on the unit's code, if available.
     */
    public String getValue() {
        // The stored value always wins, so setting an empty string hides the default suffix;
        // setValue(null) restores it.
        if (value != null) return value;

        switch (code) {
            case DATA_TYPE_TEMPERATURE: // Temperature.
                return "°C";

            case DATA_TYPE_CO2: // CO2.
                return "ppm";

            case DATA_TYPE_ELECTRICITY: // Electricity.
                return "W";

            case DATA_TYPE_HYGROMETRY: // Hygrometry.
                return "%";

            case DATA_TYPE_NOISE: // Noise.
                return "db";

            case DATA_TYPE_PRESSURE: // Pressure.
                return "mbar";

            case DATA_TYPE_RAIN: // Rain.
                return "mm/h";

            case DATA_TYPE_RAINACC: // Rain accumulator.
                return "mm";

            case DATA_TYPE_WIND: // Wind.
                return "km/h";

            case DATA_TYPE_ELECTRICITYACC: // Electricity accumulator.
                return "kWh";

            case DATA_TYPE_LUMINOSITY: // Luminosity.
                return "lux";

            case DATA_TYPE_SOILMOISTURE: // Soil moisture.
                return "Pa";

            case DATA_TYPE_UV: // UV rate.
                return "/16";

            // The three counter codes deliberately have no default suffix; they break out to the
            // empty string, so their unit text must come from setValue.
            case DATA_TYPE_CONSO_CURRENT: // Counter - Current consumption.
            case DATA_TYPE_CONSO_TODAY: // Counter - Conso today.
            case DATA_TYPE_CONSO_TOTAL: // Counter - Conso total.
                break;

            case DATA_TYPE_INTENSITY: // Intensity (A).
                return "A";

            case DATA_TYPE_SPTEMPERATURE: // Setpoint temperature.
                return "°C";

            case DATA_TYPE_STEPS: // Steps.
                // Steps and floors reuse their localised display-name resource in lower case; this
                // needs the application context to be available when it is called.
                return GalnoNoApplication.getAppContext().getString(ResourceIds.StringIds.unit_steps).toLowerCase();

            case DATA_TYPE_CALORIES: // Calories.
                return "cals";

            case DATA_TYPE_DISTANCE: // Distance.
                return "km";

            case DATA_TYPE_WEIGHT: // Weight.
                return "kg";

            case DATA_TYPE_FLOORS: // Floors.
                return GalnoNoApplication.getAppContext().getString(ResourceIds.StringIds.unit_floors).toLowerCase();

            case DATA_TYPE_VOLUME: // Volume.
                return "L";

            case DATA_TYPE_PERCENTAGE: // Percentage.
                return "%";

            case DATA_TYPE_CO2_INTENSITY: // CO2 Intensity.
                return "gCO2eq/kWh";
        }

        // Returned for the counter codes, TEMPHUM, UNKNOWN and any code without a case.
        return "";
    }

    /**
     * Changes only the code; the stored value and formula are kept, and a stored value still
     * overrides the new code's default suffix.
     */
    public void setCode(int newCode) {
        this.code = newCode;
    }

    public void setFormula(String s) {
        this.formula = s;
    }

    public void setValue(String s) {
        this.value = s;
    }

    /**
     * Test if the specified formula is parsed and validated by the expression parser.
     *
     * @param formulaText String describing the formula.
     * @return True if the formula is OK, false if not.
     */
    public boolean testFormula(String formulaText) {
        // Null or empty text returns false here, whereas convertValue treats an empty formula as
        // "no conversion", so the two disagree on whether an empty formula is acceptable.
        if ((formulaText != null) && !formulaText.equals("")) {
            try {
                // Declares "val" by name only, without a value, so the formula is parsed and built
                // but nothing is calculated; a successful build returns true.
                new ExpressionBuilder(formulaText).withVariableNames(IHVAL_FOR_FORMULA).build();
                return true;
            } catch (Exception e) {
                // A formula that fails to build is logged and reported as invalid by returning
                // false below; the exception is not rethrown.
                IHUtils.logError("Unit", "Invalid formula : " + formulaText, e);
            }
        }

        return false;
    }

}
