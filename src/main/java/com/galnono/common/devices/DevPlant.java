/*
 * Plant monitor sensor holding temperature, humidity and luminosity readings, care advices and the
 * dates of its attached sensor. Each reading is stored raw and again after conversion through its
 * Unit, so recomputeValues can replay the raw values when a unit changes. setSensorValues and
 * setAdvices flag every difference and then notify observers once per call. getCustomDetails turns
 * the description, the attached sensor and its dates into localized detail rows.
 */
package com.galnono.common.devices;

import android.text.format.DateUtils;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class DevPlant extends ADevSensor {

    /**
     * Id of the attached sensor, or null when there is none; it decides whether the date rows are
     * shown.
     */
    private String sensorAttached;
    private Date associatedSince;
    private Date lastTransmission;
    private Date nextTransmission;
    
    /**
     * Converted readings, in the unit chosen for each data type; the raw fields keep the values as
     * received, before conversion.
     */
    private Double curTValue;
    private Double rawTValue;
    private Double curHValue;
    private Double rawHValue;
    private Double curLValue;
    private Double rawLValue;
    
    /**
     * Latest advice for each type; each stays null until setAdvices receives one of that type.
     */
    private PlantAdvice waterAdvice;
    private PlantAdvice mistAdvice;
    private PlantAdvice fertilizerAdvice;
    private PlantAdvice tempAdvice;
    private PlantAdvice luminosityAdvice;
    private PlantAdvice calibrateAdvice;
    
    public DevPlant(IHConnector ihconn, String did) {
        super(ihconn, did);
        sensorAttached = null;
        associatedSince = null;
        lastTransmission = null;
        nextTransmission = null;

        curTValue = null;
        curHValue = null;
        curLValue = null;
        
        // The first three units back the temperature, humidity and luminosity readings.
        // DATA_TYPE_SOILMOISTURE is registered, but getValueOfUnit returns null for it.
        addUnit(Unit.DATA_TYPE_TEMPERATURE);
        addUnit(Unit.DATA_TYPE_HYGROMETRY);
        addUnit(Unit.DATA_TYPE_LUMINOSITY);
        addUnit(Unit.DATA_TYPE_SOILMOISTURE);
    }

    public Date getAssociatedSince() {
        return associatedSince;
    }

    public PlantAdvice getCalibrateAdvice() {
        return calibrateAdvice;
    }
    
    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> customDetails = super.getCustomDetails();
        
        if(getDescription() != null) {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_note), getDescription());
        }

        // The attached-sensor row is always present: the localized "no", or "yes" followed by the
        // sensor id in parentheses, e.g. yes (42).
        String usSensor = mIHm.getContext().getString(ResourceIds.StringIds.menu_no);
        if(getSensorAttached() != null)
        {
            usSensor = mIHm.getContext().getString(ResourceIds.StringIds.menu_yes) + " (" + getSensorAttached() + ")";
        }

        customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_sensorattached), usSensor);

        // The three date rows appear only when a sensor is attached; a null date shows the
        // localized unknown text.
        if(getSensorAttached() != null) {
            String usAssociatedSince = mIHm.getContext().getString(ResourceIds.StringIds.unknown);
            // DateUtils renders the time relative to now with abbreviated units at second
            // resolution, switching to an absolute date when the time is more than a day away.
            if(getAssociatedSince() != null)
                usAssociatedSince = String.valueOf(DateUtils.getRelativeDateTimeString(mIHm.getContext(), getAssociatedSince().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

            String usLastTransmission = mIHm.getContext().getString(ResourceIds.StringIds.unknown);
            if(getLastTransmission() != null)
                usLastTransmission = String.valueOf(DateUtils.getRelativeDateTimeString(mIHm.getContext(), getLastTransmission().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

            String usNextTransmission = mIHm.getContext().getString(ResourceIds.StringIds.unknown);
            if(getNextTransmission() != null)
                usNextTransmission = String.valueOf(DateUtils.getRelativeDateTimeString(mIHm.getContext(), getNextTransmission().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
                
            // These rows are added in this fixed order whichever dates are known.
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_associatedsince), usAssociatedSince);
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_lasttransmission), usLastTransmission);
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_nexttransmission), usNextTransmission);
        }
        return customDetails;
    }

    /**
     * Get default device icon.
     */
    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_PLANT.list, 0);
    }
    
    public PlantAdvice getFertilizerAdvice() {
        return fertilizerAdvice;
    }
    
    public Double getHygroValue() {
        return curHValue;
    }
    
    public Date getLastTransmission() {
        return lastTransmission;
    }
    
    public Double getLminosityValue() {
        return curLValue;
    }

    public PlantAdvice getLuminosityAdvice() {
        return luminosityAdvice;
    }

    public PlantAdvice getMistAdvice() {
        return mistAdvice;
    }
    
    public Date getNextTransmission() {
        return nextTransmission;
    }

    public String getSensorAttached() {
        return sensorAttached;
    }

    public PlantAdvice getTempAdvice() {
        return tempAdvice;
    }

    public Double getTempValue() {
        return curTValue;
    }
    
    @Override
    public String getValueOfUnit(Unit u) {
        String result = null;
        // Temperature, hygrometry and luminosity map to their current converted reading; any other
        // unit code leaves result null.
        switch(u.getCode()) {
            case Unit.DATA_TYPE_TEMPERATURE:
            result = String.valueOf(getTempValue());
            break;

            case Unit.DATA_TYPE_HYGROMETRY:
            result = String.valueOf(getHygroValue());
            break;

            case Unit.DATA_TYPE_LUMINOSITY:
            result = String.valueOf(getLminosityValue());
            break;
        }
        return result;
    }
    
    public PlantAdvice getWaterAdvice() {
        return waterAdvice;
    }
    
    @Override
    protected void recomputeValues() {
        // Passes the stored raw readings back through setSensorValues, so each is converted again
        // with the current unit. A raw 20.0 under a changed temperature unit is therefore
        // converted from 20.0, not from the value converted earlier.
        setSensorValues(rawTValue, rawHValue, rawLValue);
    }
    
    /**
     * Each advice replaces the stored one of its type only when PlantAdvice.equals finds a
     * difference. Codes outside the six types are ignored, and if the list holds two advices of
     * one type, the later one is kept. An empty list changes no field. Observers get one
     * notification after the loop, not one per advice.
     */
    public void setAdvices(ArrayList<PlantAdvice> advices) {
        for(PlantAdvice a : advices) {
            switch(a.getType()) {
                case CALIBRATE_INFO:
                    if(!a.equals(calibrateAdvice))
                    {
                        calibrateAdvice = a;
                        setChanged();
                    }
                    break;
                case FERTILIZER_INFO:
                    if(!a.equals(fertilizerAdvice))
                    {
                        fertilizerAdvice = a;
                        setChanged();
                    }
                    break;
                case LUM_INFO:
                     if(!a.equals(luminosityAdvice))
                     {
                         luminosityAdvice = a;
                         setChanged();
                     }
                     break;
                case MIST_INFO:
                     if(!a.equals(mistAdvice))
                     {
                         mistAdvice = a;
                         setChanged();
                     }
                     break;
                case TEMP_INFO:
                     if(!a.equals(tempAdvice))
                     {
                         tempAdvice = a;
                         setChanged();
                     }
                     break;
                case WATER_INFO:
                     if(!a.equals(waterAdvice))
                     {
                         waterAdvice = a;
                         setChanged();
                     }
                     break;
            }
        }

        if(hasChanged()) {
            notifyObservers();
        }
    }

    /**
     * This setter and the three below it set no change flag, so observers are not notified; the
     * new value shows the next time getCustomDetails is built.
     */
    public void setAssociatedSince(Date date) {
        associatedSince = date;
    }
    
    public void setLastTransmission(Date date) {
        lastTransmission = date;
    }
    
    public void setNextTransmission(Date date) {
        nextTransmission = date;
    }

    public void setSensorAttached(String attached) {
        sensorAttached = attached;
    }
    
    public void setSensorValues(Double temp, Double humidity, Double luminosity) {
        // The raw value is stored before conversion, even when null, so recomputeValues later
        // replays exactly what was received.
        rawTValue = temp;
        Unit tmpUnit = getUnit(Unit.DATA_TYPE_TEMPERATURE);
        if(tmpUnit != null) temp = tmpUnit.convertValue(temp);
        // A null reading keeps the previous converted value, and an equal one raises no change;
        // for example, 21.5 followed by 21.5 notifies nothing.
        if(temp != null && !temp.equals(curTValue)) {
            curTValue = temp;
            setChanged();
        }
        
        rawHValue = humidity;
        tmpUnit = getUnit(Unit.DATA_TYPE_HYGROMETRY);
        if(tmpUnit != null) humidity = tmpUnit.convertValue(humidity);
        if(humidity != null && !humidity.equals(curHValue)) {
            curHValue = humidity;
            setChanged();
        }
        
        rawLValue = luminosity;
        tmpUnit = getUnit(Unit.DATA_TYPE_LUMINOSITY);
        if(tmpUnit != null) luminosity = tmpUnit.convertValue(luminosity);
        if(luminosity != null && !luminosity.equals(curLValue)) {
            curLValue = luminosity;
            setChanged();
        }
        
        // The three readings share one change flag, so a call that alters any of them triggers a
        // single notification.
        if(hasChanged()) {
            notifyObservers();
        }
    }
    
    /**
     * Inner class, so each instance belongs to a DevPlant and is created through one, e.g.
     * plant.new PlantAdvice(WATER_INFO, true, text).
     */
    public class PlantAdvice {
        private int type;
        private boolean pending;
        private String advice;
        
        public PlantAdvice(int t, boolean b, String a) {
            type = t;
            pending = b;
            advice = a;
        }
        
        @Override
        public boolean equals(Object pAdvice) {
            // Two advices are equal when type, pending flag and advice text all match, and two
            // null texts count as equal. setAdvices uses this to skip advices that have not
            // changed.
            if(pAdvice == null || (!(pAdvice instanceof PlantAdvice))) {
                return false;
            }
            PlantAdvice a = (PlantAdvice)pAdvice;
            return (a.getType() == type && a.isPending() == pending
                    && (advice == null ? a.getAdvice() == null : advice.equals(a.getAdvice())));
        }
        
        public String getAdvice() {
            return advice;
        }
        
        public int getType() {
            return type;
        }
        
        public boolean isPending() {
            return pending;
        }
    }
    
    /**
     * Advice type codes returned by PlantAdvice.getType and matched in setAdvices; each code
     * selects which advice field is replaced.
     */
    public static final int WATER_INFO = 1;
    public static final int MIST_INFO = 2;
    public static final int FERTILIZER_INFO = 3;
    public static final int TEMP_INFO = 4;
    public static final int LUM_INFO = 5;
    public static final int CALIBRATE_INFO = 6;
}
