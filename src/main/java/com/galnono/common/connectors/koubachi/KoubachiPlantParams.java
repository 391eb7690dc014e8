/*
 * Jackson binds the plant's fields, where each care kind pairs a pending flag with its instruction
 * text.
 */
package com.galnono.common.connectors.koubachi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Inner "plant" object: identity and the pending care advices with their instructions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KoubachiPlantParams {
    /**
     * The field is a primitive int, so an id missing from the answer stays 0.
     */
    public int id;
    public String name;
    public String location;
    public String note;
    public boolean vdm_water_pending;
    public String vdm_water_instruction;
    public boolean vdm_mist_pending;
    public String vdm_mist_instruction;
    public boolean vdm_fertilizer_pending;
    public String vdm_fertilizer_instruction;
    public boolean vdm_temperature_pending;
    public String vdm_temperature_instruction;
    public boolean vdm_light_pending;
    public String vdm_light_instruction;
    /**
     * Calibration has only a pending flag and no instruction field, and an absent flag stays
     * false.
     */
    public boolean vdm_calibration_start_pending;
}
