/*
 * Distance tracker device on the shared tracker base class that shows its value with one decimal.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevTrackerDistance extends ADevFlexFitbitTracker {

    public DevTrackerDistance(IHConnector conn, String name) {
        // 23: distance tracker unit
        super(conn, name, Unit.DATA_TYPE_DISTANCE);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_DISTANCE.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // Uses the default locale, so 5.27 becomes "5.3"; returns null when no value is held.
        return getValue() != null ? String.format("%.1f", getValue()) : null;
    }

}
