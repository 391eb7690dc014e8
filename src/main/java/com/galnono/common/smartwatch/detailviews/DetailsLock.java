/*
 * Lock detail screen: shows the lock's name and a locked or unlocked icon, and turns the on/off
 * buttons into lock commands. startView sends the whole layout with the icon chosen from the
 * current status. updateView later swaps only the icon. Each command vibrates the watch, sends the
 * new state to the device, refreshes the icon and logs an analytics action.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public class DetailsLock extends IHSmartDetailsView {
	@SuppressWarnings("unused")
	private static final String TAG = "DetailsLock";

	public DetailsLock(IHDevice device, IHListControl listC) {
		super(device, listC);
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_lock;
	}

	@Override
	public boolean onObjectClick(int viewId, int intData) {
		DevLock device = (DevLock) this.mDevice;
		// Both buttons share one path; the requested state is simply whether the on button was
		// pressed.
		if (viewId == ResourceIds.ViewIds.butOn
				|| viewId == ResourceIds.ViewIds.butOff) {
			mExtension.vibrateWatch();
			device.setStatusFromUI(viewId == ResourceIds.ViewIds.butOn);
			updateView();
			AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
			return true;
		}
		// Other views are not handled here, and false tells the caller the click was not consumed.
		return false;
	}

	@Override
	public void startView() {
		super.startView();
		// Each Bundle pairs a layout view id with either text or an image URI, and the array is
		// handed to ihShowLayout in one call.
		Bundle tmpDataTitle = new Bundle();
		tmpDataTitle.putInt("layout_reference", ResourceIds.ViewIds.title);
		tmpDataTitle.putString("text_from extension", mDevice.getName());

		Bundle tmpDataIcon = new Bundle();
		tmpDataIcon.putInt("layout_reference", ResourceIds.ViewIds.icon);
		Boolean st = ((DevLock) mDevice).getStatus();
		// An unknown or false status shows the unlocked icon when the screen opens.
		if (st != null && st.equals(Boolean.TRUE)) {
			tmpDataIcon.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), ResourceIds.DrawableRes.wid2_locked));
		}
		else {
			tmpDataIcon.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), ResourceIds.DrawableRes.wid2_unlocked));
		}
		
		Bundle[] ccData = new Bundle[2];
		ccData[0] = tmpDataTitle;
		ccData[1] = tmpDataIcon;
		mExtension.ihShowLayout(getLayoutId(), ccData);
	}

	@Override
	public void stopView() {}

	@Override
	public void updateView() {
		Boolean st = ((DevLock) mDevice).getStatus();
		// When the status is unknown the icon is left as it is rather than reset.
		if (st != null) {
			mExtension.ihSendImage(ResourceIds.ViewIds.icon, st ? ResourceIds.DrawableRes.wid2_locked : ResourceIds.DrawableRes.wid2_unlocked);
		}
	}
}
