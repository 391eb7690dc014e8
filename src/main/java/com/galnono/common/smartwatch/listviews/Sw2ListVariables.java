/*
 * Renders a variables device as a two-line watch list item. It shows a single name/value pair, or
 * a fixed message when no names are defined.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

import java.util.Iterator;

public class Sw2ListVariables extends IHListItem {

	public Sw2ListVariables(IHListControl tLControl, int iPositionX, int iPositionY, IHDevice tDev) {
		super(tLControl, iPositionX, iPositionY, tDev);
	}

	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_variables;
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bForceRefresh) {
		DevVariables dev =  (DevVariables) mDevice;
		String sLabel;

		// Only a non-null, non-empty names set leads into reading the key/value map.
		if (dev.getNamesSet() != null && dev.getNamesSet().size() > 0) {
			Iterator<String> keys = dev.getKeyValues().keySet().iterator();
			// Just take the first variable
			String sId = keys.next();
			// The label reads like "name = value", using the map's value for that key.
			sLabel = sId + " = " + dev.getKeyValues().get(sId);
		} else {
			sLabel = "No variable defined";
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, sLabel);

		super.updateWidget(bForceRefresh);
	}
}
