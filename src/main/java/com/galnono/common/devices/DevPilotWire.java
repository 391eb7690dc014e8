/*
 * Pilot-wire heater control built on DevMultiSwitch. The constructor fills the switch with fixed
 * heating modes, each a CustomAction with a localized label and an icon.
 * DevMultiSwitch.setStatusFromUI then reaches the overridden sendStatusToBox, which sends the
 * chosen mode id through the pilot-wire handler instead of the multi-switch one.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPilotWireHandler;

import java.util.LinkedHashMap;

public class DevPilotWire extends DevMultiSwitch {

    /**
     * Mode ids as sent to the connector; they are strings because DevMultiSwitch keys its values
     * and its status by string id.
     */
    public static final String PILOT_CONFORT = "1";
    public static final String PILOT_ECO = "2";
    public static final String PILOT_STOP = "3";
    public static final String PILOT_HORSGEL = "4";
    public static final String PILOT_CONFORTM1 = "5";
    public static final String PILOT_CONFORTM2 = "6";

    public DevPilotWire(IHConnector connector, String did) {
        super(connector, did);
        // Only the four-mode set is built; the two reduced-comfort modes are added only when
        // maxValues is 6.
        setPilotValues(4);
    }

    private void setPilotValues(int maxValues) {
        IHMain main = mConn.getIHMain();

        LinkedHashMap<String, CustomAction> pilotValues = new LinkedHashMap<String, CustomAction>();
        // Clears the sort-by-id flag that the DevMultiSwitch constructor sets. The insertion order
        // below is comfort, eco, frost-free, stop, which as ids is 1, 2, 4, 3, not numeric order.
        setSortById(false);

        CustomAction confortAction = new CustomAction(PILOT_CONFORT, main.getContext().getString(ResourceIds.StringIds.pilotwire_comfort));
        confortAction.setIconResource(ResourceIds.DrawableRes.rad_confort);
        pilotValues.put(PILOT_CONFORT, confortAction);

        if(maxValues == 6)
        {
            CustomAction confortm1Action = new CustomAction(PILOT_CONFORTM1, main.getContext().getString(ResourceIds.StringIds.pilotwire_comfort1));
            confortm1Action.setIconResource(ResourceIds.DrawableRes.rad_confort);
            pilotValues.put(PILOT_CONFORTM1, confortm1Action);

            CustomAction confortm2Action = new CustomAction(PILOT_CONFORTM2, main.getContext().getString(ResourceIds.StringIds.pilotwire_comfort2));
            confortm2Action.setIconResource(ResourceIds.DrawableRes.rad_confort);
            pilotValues.put(PILOT_CONFORTM2, confortm2Action);
        }

        CustomAction ecoAction = new CustomAction(PILOT_ECO, main.getContext().getString(ResourceIds.StringIds.pilotwire_eco));
        ecoAction.setIconResource(ResourceIds.DrawableRes.rad_eco);
        pilotValues.put(PILOT_ECO, ecoAction);

        CustomAction frostAction = new CustomAction(PILOT_HORSGEL, main.getContext().getString(ResourceIds.StringIds.pilotwire_frostfree));
        frostAction.setIconResource(ResourceIds.DrawableRes.rad_frost);
        pilotValues.put(PILOT_HORSGEL, frostAction);

        CustomAction offAction = new CustomAction(PILOT_STOP, main.getContext().getString(ResourceIds.StringIds.pilotwire_stop));
        offAction.setIconResource(ResourceIds.DrawableRes.rad_off);
        pilotValues.put(PILOT_STOP, offAction);

        // Replaces the whole value map in one step and notifies observers once, rather than once
        // per value as addAvailableValue would.
        setAvailableValues(pilotValues);
    }
    
    /**
     * Get default device icon.
     */
    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_HEATER.list, 0);
    }
    
    @Override
    protected boolean sendStatusToBox(CustomAction newAction)
    {
        // Returns false without sending when the connector fails checkConnector for
        // IPilotWireHandler. Otherwise it returns the handler's result; for example, choosing eco
        // sends id "2".
        if(checkConnector(IPilotWireHandler.class))
        {
            AnalyticsTracker.getInstance().trackPilotWire(this);
            return ((IPilotWireHandler) mConn).commandPilotWire(this, newAction.getId());
        }

        return false;
    }
}
