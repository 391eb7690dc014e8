package com.galnono.common.connectors.koubachi;

/**
 * Helper class to get plant information.
 */
public class KoubachiPlant {

    /** Root of the plant definition. */
    public KoubachiPlantParams plant;

    /** Get fertilizer instruction if pending. */
    public String getFertilizerInstruction() {
        // Every getter in this class returns null, -1 or false when plant is null instead of
        // throwing.
        String result = null;

        if (plant != null) {
            result = plant.vdm_fertilizer_instruction;
        }

        return result;
    }

    /** Get plant ID, or -1 if unknown. */
    public int getId() {
        // A present plant whose id was never set gives 0, the int default, not -1.
        int result = -1;

        if (plant != null) {
            result = plant.id;
        }

        return result;
    }

    /** Get light instruction if pending. */
    public String getLightInstruction() {
        String result = null;

        if (plant != null) {
            result = plant.vdm_light_instruction;
        }

        return result;
    }

    /** Get plant location. */
    public String getLocation() {
        String result = null;

        if (plant != null) {
            result = plant.location;
        }

        return result;
    }

    /** Get mist instruction if pending. */
    public String getMistInstruction() {
        String result = null;

        if (plant != null) {
            result = plant.vdm_mist_instruction;
        }

        return result;
    }

    /** Get name. */
    public String getName() {
        String result = null;

        if (plant != null) {
            result = plant.name;
        }

        return result;
    }

    /** Get note. */
    public String getNote() {
        String result = null;

        if (plant != null) {
            result = plant.note;
        }

        return result;
    }

    /** Get temperature instruction if pending. */
    public String getTemperatureInstruction() {
        String result = null;

        if (plant != null) {
            result = plant.vdm_temperature_instruction;
        }

        return result;
    }

    /** Get water instruction if pending. */
    public String getWaterInstruction() {
        String result = null;

        if (plant != null) {
            result = plant.vdm_water_instruction;
        }

        return result;
    }

    /** Test if calibration is pending. */
    public boolean isCalibrationPending() {
        boolean calibrationPending = false;

        if (plant != null) {
            // The vdm_ flags are primitive booleans, so an unset flag reads false.
            calibrationPending = plant.vdm_calibration_start_pending;
        }

        return calibrationPending;
    }

    /** Test if fertilizer is pending. */
    public boolean isFertilizerPending() {
        boolean fertilizerPending = false;

        if (plant != null) {
            fertilizerPending = plant.vdm_fertilizer_pending;
        }

        return fertilizerPending;
    }

    /** Test if light is pending. */
    public boolean isLightPending() {
        boolean lightPending = false;

        if (plant != null) {
            lightPending = plant.vdm_light_pending;
        }

        return lightPending;
    }

    /** Test if mist is pending. */
    public boolean isMistPending() {
        boolean mistPending = false;

        if (plant != null) {
            mistPending = plant.vdm_mist_pending;
        }

        return mistPending;
    }

    /** Test if something is pending for this plant. */
    public boolean isSomethingPending() {
        // Short-circuits on the first pending item. Because each check is false when plant is
        // null, the result is false then.
        return (isWaterPending() || isMistPending() || isFertilizerPending() || isTemperaturePending()
                || isLightPending() || isCalibrationPending());
    }

    /** Test if temperature is pending. */
    public boolean isTemperaturePending() {
        boolean temperaturePending = false;

        if (plant != null) {
            temperaturePending = plant.vdm_temperature_pending;
        }

        return temperaturePending;
    }

    /** Test if water is pending. */
    public boolean isWaterPending() {
        boolean waterPending = false;

        if (plant != null) {
            waterPending = plant.vdm_water_pending;
        }

        return waterPending;
    }
}
