/*
 * Floors tracker device on the shared tracker base class, also exposed through the simple sensor
 * interface, whose value is shown as a whole number.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevTrackerFloors extends ADevFlexFitbitTracker implements ISimpleSensorDevice {

    public DevTrackerFloors(IHConnector conn, String name) {
        // 25: floors tracker unit
        super(conn, name, Unit.DATA_TYPE_FLOORS);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_FLOORS.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // Truncates the value, so 12.7 floors shows as "12"; returns null when no value is held.
        return getValue() != null ? String.valueOf(getValue().intValue()) : null;
    }

}
