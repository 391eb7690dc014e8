/*
 * Renders a UV sensor as a two-line watch list item that shows the whole-number reading followed
 * by its unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListUV extends IHListItem {

	public Sw2ListUV(IHListControl tLControl, int iPositionX, int iPositionY, IHDevice tDev) {
		super(tLControl, iPositionX, iPositionY, tDev);
	}

	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.sensor_uv;
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bForceRefresh) {
		DevUV dev =  (DevUV) mDevice;

		String sMain = "";
		Double dValue = dev.getValue();
		if (dValue != null) {
			// intValue truncates toward zero, so 3.8 shows as "3", then a space, then the UV unit
			// text.
			sMain = String.valueOf(dValue.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_UV).getValue();
		} else {
			// A null reading keeps the same shape, with "??" in place of the number.
			sMain = "?? " + dev.getUnit(Unit.DATA_TYPE_UV).getValue();
		}

		// The text is stored before the super call, so the inherited update sees it.
		mlayData.put(ResourceIds.ViewIds.notificationBody, sMain);

		super.updateWidget(bForceRefresh);
	}
}
