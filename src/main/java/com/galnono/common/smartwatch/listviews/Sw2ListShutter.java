/*
 * Row for a shutter in the two-line layout. The icon and the body text are both derived from the
 * shutter position, read as a percentage.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListShutter  extends IHListItem {

	public Sw2ListShutter(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		// Pick icon from shutter position (closed / opened / in between)
		Integer bLevel = ((DevShutter)mDevice).getPosition();
		// The position picks the icon: exactly 0 gives the closed icon, exactly 100 gives the
		// opened icon, and any other value, including null, gives the generic shutter icon.
		if (bLevel != null) {
			if (bLevel == 0) {
				return ResourceIds.DrawableRes.wid_shutter_close;
			}
			else if (bLevel == 100) {
				return ResourceIds.DrawableRes.wid_shutter_opened;
			}
			else {
				return ResourceIds.DrawableRes.wid_shutter;
			}
		}
		else {
			return ResourceIds.DrawableRes.wid_shutter;
		}
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bSendToControl) {
		DevShutter dev = (DevShutter) mDevice;
		
		String v;
		Integer dimVal = dev.getPosition();
		// Any positive position counts as opened, so 35 shows the localized "opened" text followed
		// by " : 35 %". Zero or a negative value shows only the localized "closed" text.
		if (dimVal != null) {
			if (dimVal > 0) {
				v = mControl.getCtx().getString(ResourceIds.StringIds.opened)+" : "+dimVal.toString()+" %";
			}
			else {
				v = mControl.getCtx().getString(ResourceIds.StringIds.closed);
			}
		}
		else {
			// Unlike the opened and closed texts, this fallback is a fixed English string and is
			// not localized.
			v = "Unknown status";
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
