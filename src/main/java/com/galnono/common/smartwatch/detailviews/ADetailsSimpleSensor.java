/*
 * Provides the base for watch screens that show one sensor value under a title and a fixed icon.
 * `startView` sends the device name and the subclass's icon, then calls `updateView`, which each
 * subclass implements to fill in the value text.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public abstract class ADetailsSimpleSensor extends IHSmartDetailsView {
	
	abstract int getSensorIcon();
	
	public ADetailsSimpleSensor(IHDevice dev, IHListControl ext) {
		super(dev, ext);
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_simplesensor;
	}
	
	@Override
	public void startView() {
		super.startView();
		
		Bundle[] data = new Bundle[2];
		
		Bundle b = new Bundle();
		b.putInt("layout_reference", ResourceIds.ViewIds.title);
		b.putString("text_from extension", mDevice.getName());
		data[0] = b;
		
		Bundle b2 = new Bundle();
		b2.putInt("layout_reference", ResourceIds.ViewIds.icon);
		b2.putString("data_uri",
				ExtensionUtils.getUriString(mExtension.getCtx(), getSensorIcon()));
		data[1] = b2;
		
		mExtension.ihShowLayout(getLayoutId(), data);
		// Fills in the value at once, so the screen does not wait for the first later update.
		updateView();
	}

	@Override
	public void stopView() {
	}

}
