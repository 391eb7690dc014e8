package com.galnono.common.connectors.koubachi;

import com.galnono.common.IHUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class to get a device information.
 */
public class KoubachiDevice {

    /** Root of the device definition. */
    public KoubachiDeviceParams device;

    /** Parse date from Koubachi API. */
    private Date parseKoubachiDate(String date) {
        Date parsed;

        try {
            // Removes the colon from the zone offset so pattern Z accepts it:
            // "2013-05-01T10:00:00+02:00" becomes "2013-05-01T10:00:00+0200". Input shorter than 3
            // characters throws and yields null.
            String trimmed = date.substring(0, date.length() - 3) + date.substring(date.length() - 2);
            // No locale is given, so the default locale applies.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            parsed = format.parse(trimmed);
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorMessage("ConnKoubachi", "Unable to parse date: " + date);
            parsed = null;
        }

        return parsed;
    }

    /** Get associated plant ID. */
    public int getAssociatedPlantId() {
        // An ID is returned only when exactly one plant is associated; zero or several plants give
        // -1.
        if (device != null && device.plants != null && device.plants.size() == 1) {
            return device.plants.get(0).id;
        } else return -1;
    }

    /** Get date of association of the sensor/plant. */
    public Date getAssociatedSince() {
        Date result = null;

        // A null date string skips parsing, and parse failures also give null, so callers must
        // handle null.
        if (device != null && device.associated_since != null) {
            result = parseKoubachiDate(device.associated_since);
        }

        return result;
    }

    /** Get time of previous device transmission. */
    public Date getLastTramsmission() {
        Date result = null;

        if (device != null && device.last_transmission != null) {
            result = parseKoubachiDate(device.last_transmission);
        }

        return result;
    }

    /** Get latest light value. */
    public String getLight() {
        String result = null;

        if (device != null) {
            // Null when device is null or no reading was supplied.
            result = device.recent_light_reading_value;
        }

        return result;
    }

    /** Get device MAC address. */
    public String getMacAddress() {
        String result = null;

        if (device != null) {
            result = device.mac_address;
        }

        return result;
    }

    /** Get latest moisture value. */
    public String getMoisture() {
        String result = null;

        if (device != null) {
            result = device.recent_soilmoisture_reading_value;
        }

        return result;
    }

    /** Get expected time of next device transmission. */
    public Date getNextTramsmission() {
        Date result = null;

        if (device != null && device.next_transmission != null) {
            result = parseKoubachiDate(device.next_transmission);
        }

        return result;
    }

    /** Get latest temperature value. */
    public String getTemperature() {
        String result = null;

        if (device != null) {
            result = device.recent_temperature_reading_value;
        }

        return result;
    }
}
