/*
 * Row for an electricity meter in the two-line layout. The body joins the current power with its
 * unit and, when known, the accumulated consumption with its own unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListElectricity  extends IHListItem {

	public Sw2ListElectricity(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.sensor_current;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevElectricity dev = (DevElectricity) mDevice;
		
		String v;
		// The current power is truncated to an integer, so 250.9 shows as "250 " plus the power
		// unit. A null value shows "?? " plus the unit.
		Double curValue = dev.getCurPower();
		if (curValue != null) {
			v = String.valueOf(curValue.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue();
		}
		else {
			v = "?? "+dev.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue();
		}
		
		Double totalValue = dev.getConsoTotal();
		// The total is appended through Double's default string form, with no rounding. With a
		// total of 12.3 the body becomes "250 <power unit> - 12.3 <accumulated unit>". With a null
		// total only the current part remains.
		if (totalValue != null) {
			v += " - "+totalValue+" "+dev.getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
