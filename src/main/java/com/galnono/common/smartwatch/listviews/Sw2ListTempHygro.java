/*
 * Renders a temperature/humidity device as a two-line watch list item. It supplies the sensor icon
 * and layout, builds one body string from the device's current readings, and passes it on through
 * the inherited update.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListTempHygro extends IHListItem {

	public Sw2ListTempHygro(IHListControl tLControl, int iPositionX, int iPositionY, IHDevice tDev) {
		super(tLControl, iPositionX, iPositionY, tDev);
	}

	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.sensor_temphum;
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bForceRefresh) {
		DevTempHygro dev =  (DevTempHygro) mDevice;
		String sMain = "";
		Double dTemp = dev.getTempValue();
		if (dTemp != null) {
			// One decimal place in the default locale, with the unit text appended directly and no
			// space: 21.46 becomes "T : 21.5" followed by the temperature unit.
			sMain = "T : " + String.format("%.1f", dTemp) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
		} else {
			// A missing temperature still shows its unit, and the humidity part below is appended
			// either way.
			sMain = "??" + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
		}

		Double dHygro = dev.getHygroValue();
		if (dHygro != null) {
			// intValue truncates, so a humidity of 54.9 shows as 54.
			sMain += " / H : " + String.valueOf(dHygro.intValue()) + dev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue();
		}

		// The body text is stored under the body view id before the super call, so the inherited
		// update has the new text available.
		mlayData.put(ResourceIds.ViewIds.notificationBody, sMain);

		super.updateWidget(bForceRefresh);
	}
}
