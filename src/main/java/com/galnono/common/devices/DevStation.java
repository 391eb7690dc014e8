/*
 * Represents a station device whose details come from generic string params. It records the
 * connector's name at construction. On top of the parent's details, it adds the address, the
 * available count and the available stands under localized labels, and it skips any param that is
 * null.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.ResourceIds.StringIds;

import java.util.LinkedHashMap;

public class DevStation extends DevGenericData {

    private final static String TAG = "IH_DevGenericData";

    private String connName;

    public DevStation(IHConnector _conn, String _id) {
        super(_conn, _id);

        connName = _conn.getName();
    }

    public String getAvailableStands() {
        // Concatenating with "" turns a missing param into the text "null" instead of a null
        // return.
        return "" + getParam("available_stands");
    }

    public String getConnectorName() {
        return connName;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> custom = super.getCustomDetails();

        String address = getParam("address");
        String availableCars = getParam("available");
        String availableStands = getParam("available_stands");

        // Entries are appended after the parent's details, in this fixed order, and each one only
        // when its param exists.
        if (address != null) {
            custom.put(mIHm.getContext().getString(StringIds.station_details_address), address);
        }

        if (availableCars != null) {
            custom.put(mIHm.getContext().getString(StringIds.station_details_available_car), availableCars);
        }

        if (availableStands != null) {
            custom.put(mIHm.getContext().getString(StringIds.station_details_available_stand), availableStands);
        }

        return custom;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_STATION.list, 0);
    }
}
