package com.galnono.common.config2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Used by Heima API requests.
 * Represents an Object as described in the API spec.
 */
public class ConfigObject {

    public String id;
    public String ownedBy;

    public String name;
    public String data;

    public String createdAt;
    public String updatedAt;

    /**
     * Uses updatedAt when set, otherwise createdAt. createdAt must then be non-null, or the call
     * throws outside the ParseException handler.
     */
    public String formatDate() {
        try {
            // Replace 'T' so that it can be formatted into a date
            String dateStr = createdAt;
            if (updatedAt != null) {
                dateStr = updatedAt;
            }
            // 'T' becomes a space and everything from the first dot is dropped, so fractional
            // seconds and any zone suffix after them are cut before parsing.
            dateStr = dateStr.replace("T", " ");
            dateStr = dateStr.split("\\.")[0];
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(dateStr);

            // TIMEZONE SHIFT (go from UTC to local)
            TimeZone timeZone = TimeZone.getDefault();
            // The zone's offset at that date, daylight saving included, is added in milliseconds. A zone at UTC+2 adds 7,200,000 ms.
            long timeOffset = timeZone.getOffset(date.getTime());
            date.setTime(date.getTime() + timeOffset);

            // Local format
            DateFormat fmtOut = DateFormat.getDateTimeInstance();
            return fmtOut.format(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
            // An unparseable date yields an empty string, not an exception.
            return "";
        }
    }

    @Override
    public String toString() {
        return "ConfigObject{" +
                "_id='" + id + '\'' +
                ", owned_by='" + ownedBy + '\'' +
                ", name='" + name + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
