/*
 * Parking device that reports space and capacity figures as detail rows. getCustomDetails starts
 * from the DevGenericData rows and appends one localized row for each of six parameters that is
 * set. The connector name is captured when the device is built.
 */
package com.galnono.common.devices;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.LinkedHashMap;

/**
 * Parking device
 *
 */
public class DevParking extends com.galnono.common.devices.DevGenericData {
    private String connName;
    private static final String TAG = "IH_DevParking";

    public DevParking(IHConnector ihconn, String did) {
        super(ihconn, did);
        // Read once here, so getConnectorName returns the name the connector had at construction.
        connName = ihconn.getName();
    }
    
    public String getConnectorName() {
        return connName;
    }
    
    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> customDetails = super.getCustomDetails();
    
        // When getParam returns null for a parameter, no row is added for it, not even an empty
        // one.
        String spaceAvailable = getParam("space_available");
        String spaceAvailablePrm = getParam("space_available_prm");
        String spaceCapacity = getParam("space_capacity");
        String motorcycleCapacity = getParam("motorcycle_capacity");
        String bikeCapacity = getParam("bike_capacity");
        String manager = getParam("manager");
        
        if(spaceAvailable != null)
        {
            // Keys are localized labels and the map keeps insertion order, so these rows follow
            // the inherited ones in the order listed. If a label is already present, its value is
            // replaced in its current position.
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.parking_details_space_available), spaceAvailable);
        }
        if(spaceAvailablePrm != null)
        {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.parking_details_space_available_prm), spaceAvailablePrm);
        }
        if(spaceCapacity != null)
        {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.parking_details_space_capacity), spaceCapacity);
        }
        if(motorcycleCapacity != null)
        {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.parking_details_motorcycle_capacity), motorcycleCapacity);
        }
        if(bikeCapacity != null)
        {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.parking_details_bike_capacity), bikeCapacity);
        }
        if(manager != null)
        {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.parking_details_manager), manager);
        }

        return customDetails;
    }

    /**
     * Get default device icon.
     */
    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_PARKING.list, 0);
    }

}
