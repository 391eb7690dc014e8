package com.galnono.common.connectors.koubachi;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Inner "device" object of a Koubachi sensor. Dates are ISO 8601 strings with a zone offset;
 * readings are text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KoubachiDeviceParams {
    public String mac_address;
    public String associated_since;
    public String last_transmission;
    public String next_transmission;
    public String recent_light_reading_value;
    public String recent_soilmoisture_reading_value;
    public String recent_temperature_reading_value;
    /** Plants the sensor is associated with; only their id is read. */
    public List<KoubachiPlantParams> plants;
}
