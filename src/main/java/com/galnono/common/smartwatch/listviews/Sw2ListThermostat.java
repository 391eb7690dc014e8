/*
 * Renders a thermostat as a two-line watch list item. Its body joins the set point and, when the
 * device supports modes, the current mode name.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListThermostat extends IHListItem {

	public Sw2ListThermostat(IHListControl tLControl, int iPositionX, int iPositionY, IHDevice tDev) {
		super(tLControl, iPositionX, iPositionY, tDev);
	}

	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_thermostat;
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bForceRefresh) {
		DevThermostat dev =  (DevThermostat) mDevice;
		String sMain = "";
		// With no set point, sMain stays empty, so the body can start with " / Mode : ..." or be
		// empty altogether.
		Double dSet = dev.getSetPoint();
		if (dSet != null) {
			// A set point of 19.5 gives "Set : 19.5" followed directly by the temperature unit
			// text.
			sMain = "Set : " + String.format("%.1f", dSet) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
		}

		// Mode support is checked first, and a null mode is skipped rather than read.
		if (dev.isModeCapable() && (dev.getMode() != null)) {
			sMain += " / Mode : " + dev.getMode().getName();
		}

		mlayData.put(ResourceIds.ViewIds.notificationBody, sMain);

		super.updateWidget(bForceRefresh);
	}
}
