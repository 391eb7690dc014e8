/*
 * Calorie tracker device whose value, kept by the shared tracker base class under the calories
 * unit, is shown as a whole number.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevTrackerCalories extends ADevFlexFitbitTracker {

    public DevTrackerCalories(IHConnector conn, String name) {
        // 22: calories tracker unit
        super(conn, name, Unit.DATA_TYPE_CALORIES);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CALORIES.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // Truncates rather than rounds, so 1845.9 gives "1845".
        return getValue() != null ? String.valueOf(getValue().intValue()) : null;
    }

}
