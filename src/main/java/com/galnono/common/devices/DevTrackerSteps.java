/*
 * Step tracker device on the shared tracker base class, also exposed through the simple sensor
 * interface, whose value is shown as a whole number.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevTrackerSteps extends ADevFlexFitbitTracker implements ISimpleSensorDevice {
    public DevTrackerSteps(IHConnector conn, String name) {
        // 21: steps tracker unit
        super(conn, name, Unit.DATA_TYPE_STEPS);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_FOOTSTEPS.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // Truncates the value, so 8432.6 steps shows as "8432"; returns null when no value is
        // held.
        return getValue() != null ? String.valueOf(getValue().intValue()) : null;
    }

}
