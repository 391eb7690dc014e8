/*
 * Renders a wind sensor as a two-line watch list item showing the speed with its unit and, when
 * known, the direction.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListWind extends IHListItem {

	public Sw2ListWind(IHListControl tLControl, int iPositionX, int iPositionY, IHDevice tDev) {
		super(tLControl, iPositionX, iPositionY, tDev);
	}

	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_wind;
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bForceRefresh) {
		DevWind dev =  (DevWind) mDevice;
		String sMain = "";
		Double dSpd = dev.getValue();
		if (dSpd != null) {
			// One decimal place in the default locale: 12.34 becomes "12.3", followed directly by
			// the wind unit text.
			sMain = String.format("%.1f", dSpd) + dev.getUnit(Unit.DATA_TYPE_WIND).getValue();
		} else {
			// A missing speed shows "??" plus the unit, and the direction can still be appended
			// after it.
			sMain = "??" + dev.getUnit(Unit.DATA_TYPE_WIND).getValue();
		}

		String sDir = dev.getDirection();
		if (sDir != null) {
			// The direction text follows " - ". With no direction, only the speed part is shown.
			sMain += " - " + sDir;
		}

		mlayData.put(ResourceIds.ViewIds.notificationBody, sMain);

		super.updateWidget(bForceRefresh);
	}
}
