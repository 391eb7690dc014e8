/*
 * Weight tracker device that, besides the current weight kept by the shared tracker base class,
 * stores a start weight converted through the same tracker unit. recomputeValues first lets the
 * base class reconvert its value, then replays the stored raw start weight, so both figures follow
 * a unit change.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevTrackerWeight extends ADevFlexFitbitTracker {

    public DevTrackerWeight(IHConnector conn, String name) {
        // 24: weight tracker unit
        super(conn, name, Unit.DATA_TYPE_WEIGHT);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SCALE.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        return getValue() != null ? String.format("%.1f", getValue()) : null;
    }

    private Double startWeight = null;
    private Double rawStartWeight = null;

    @Override
    protected void recomputeValues() {
        super.recomputeValues();
        setStartWeight(rawStartWeight);
    }

    public Double getStartWeight() {
        return startWeight;
    }

    public void setStartWeight(Double value) {
        rawStartWeight = value;
        Unit u = getUnit(trackerUnit);
        if (u != null) {
            value = u.convertValue(value);
        }

        // A null or unchanged converted start weight is ignored, but observers are still told of
        // any pending change.
        if (value != null && !value.equals(startWeight)) {
            startWeight = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

}
