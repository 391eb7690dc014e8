/*
 * Row for a scene. It only sets the scene icon and the simple layout, so the row shows the scene's
 * name from the base class.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListScene  extends IHListItem {

	public Sw2ListScene(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_scene;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_simple;
	}
}
