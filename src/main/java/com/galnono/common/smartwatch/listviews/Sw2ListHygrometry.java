/*
 * Row for a humidity sensor. It uses the two-line layout and puts "H : " followed by the truncated
 * reading and its unit into the body line before the base class rebuilds the bundles.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListHygrometry  extends IHListItem {

	public Sw2ListHygrometry(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.sensor_hum;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevHygrometry dev = (DevHygrometry) mDevice;
		
		String v;
		Double value = dev.getValue();
		// For example, 56.8 gives "H : 56 " plus the unit. A null reading gives "H : ??" with the
		// unit directly after it.
		if (value != null) {
			v = "H : "+String.valueOf(value.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue();
		}
		else {
			v = "H : ??"+dev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
