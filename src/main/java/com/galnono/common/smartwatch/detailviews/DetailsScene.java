/*
 * Scene detail screen: shows the scene name and a go button that launches the scene. The launch is
 * wrapped in an Action and passed to ActionAsyncTask instead of being run directly in the click
 * handler.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.Action;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsScene extends IHSmartDetailsView {
	@SuppressWarnings("unused")
	private static final String TAG = "DetailsScene";

	public DetailsScene(IHDevice device, IHListControl listC) {
		super(device, listC);
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_scene;
	}

	@Override
	public boolean onObjectClick(int viewId, int intData) {
		final DevScene ds = (DevScene) this.mDevice;
		// Only the go button is handled; any other view returns false so the click is not
		// consumed.
		if (viewId == ResourceIds.ViewIds.butGo) {
			mExtension.vibrateWatch();
			Action run = new Action() {
				@Override
				public boolean runTask() {
					// Whatever launchSceneFromUI returns becomes the Action's result; the click
					// handler never sees it.
					return ds.launchSceneFromUI();
				}
			};
			ActionAsyncTask.launchAction(run);
			// The analytics action is recorded whatever the scene launch returns, since that
			// result goes only to the Action.
			AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
			return true;
		}
		return false;
	}

	@Override
	public void startView() {
		super.startView();
		Bundle tmpDataTitle = new Bundle();
		tmpDataTitle.putInt("layout_reference", ResourceIds.ViewIds.title);
		tmpDataTitle.putString("text_from extension", mDevice.getName());

		Bundle[] ccData = new Bundle[1];
		ccData[0] = tmpDataTitle;
		// Only the title is filled in; the go button needs no data.
		mExtension.ihShowLayout(getLayoutId(), ccData);
	}

	@Override
	public void stopView() {}
}
