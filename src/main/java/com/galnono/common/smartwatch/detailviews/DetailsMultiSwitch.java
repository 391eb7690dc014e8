/*
 * Multi-state switch detail screen: shows the device name, a type icon and a button labelled with
 * the current mode. Pressing that button builds a selection list from the device's available
 * actions. The key chosen from that list is looked up in the same action map and sent to the
 * device as the new status. updateView refreshes only the button label.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.CustomAction;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetailsMultiSwitch extends IHSmartDetailsView {
	private static final String TAG = "IH_DetailsMultiSwitch";

	public DetailsMultiSwitch(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_multiswitch;
	}


	@Override
	public boolean onObjectClick(int viewId, int intData) {
		DevMultiSwitch device = (DevMultiSwitch) this.mDevice;

		// Only the mode button is handled; any other view returns false.
		if (viewId == ResourceIds.ViewIds.msBut) {
			// Show menu selection
			mExtension.vibrateWatch();

			ArrayList<Sw2DetailSelectItem> items = new ArrayList<Sw2DetailSelectItem>();

			// Each map key becomes the item id, and an item carries the action's icon file path
			// only when the action has one.
			for(String key : device.getAvailableValues().keySet()) {
				CustomAction action = device.getAvailableValues().get(key);
				if(action.getIconFile() == null) {
					items.add(new Sw2DetailSelectItem(key, action.getName()));
				} else {
					items.add(new Sw2DetailSelectItem(key, action.getName(), action.getIconFile().getAbsolutePath()));
				}
			}

			// Items are sorted by id only when the device asks for it; otherwise they keep the
			// map's iteration order.
			if (device.isSortById()) {
				Collections.sort(items, new Comparator<Sw2DetailSelectItem>() {
					@Override
					public int compare(Sw2DetailSelectItem lhs, Sw2DetailSelectItem rhs) {
						return lhs.id.compareTo(rhs.id);
					}
				});
			}

			makeListSelection(mExtension.getCtx().getString(ResourceIds.StringIds.menu_chooseaction), items);
			// The label is refreshed right after the list is opened, before any choice is made.
			updateView();
			return true;
		}
		return false;
	}

	@Override
	public void onSubListSelection(String key) {
		//Do action
		mExtension.vibrateWatch();
		DevMultiSwitch device = (DevMultiSwitch) this.mDevice;
		// The key must be one of the available value keys; the matching action is what gets sent
		// to the device.
		device.setStatusFromUI(device.getAvailableValues().get(key));
		AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
	}


	@Override
	public void startView() {
		super.startView();
		Bundle tmpDataTitle = new Bundle();
		tmpDataTitle.putInt("layout_reference", ResourceIds.ViewIds.title);
		tmpDataTitle.putString("text_from extension", mDevice.getName());

		Bundle tmpDataVal = new Bundle();
		tmpDataVal.putInt("layout_reference", ResourceIds.ViewIds.msBut);
		// The mode button is labelled with the current status name, or "N/A" when no status is
		// known.
		tmpDataVal.putString("text_from extension",
				((DevMultiSwitch) this.mDevice).getStatus() != null ? ((DevMultiSwitch) this.mDevice).getStatus().getName() : "N/A");

		Bundle tmpDataImg = new Bundle();
		tmpDataImg.putInt("layout_reference", ResourceIds.ViewIds.icon);
		tmpDataImg.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), getIconId()));

		Bundle[] ccData = new Bundle[3];
		ccData[0] = tmpDataTitle;
		ccData[1] = tmpDataVal;
		ccData[2] = tmpDataImg;
		mExtension.ihShowLayout(getLayoutId(), ccData);
	}

	@Override
	public void stopView() {}

	@Override
	public void updateView() {
		// Uses the same "N/A" fallback as startView so the label is consistent after a refresh.
		String curMode = (((DevMultiSwitch) mDevice).getStatus() != null ? ((DevMultiSwitch) mDevice).getStatus().getName() : "N/A");
		mExtension.ihSendText(ResourceIds.ViewIds.msBut, curMode);
	}

	/**
	 * Pilot wire devices get the heater icon; every other multi-switch gets the outlet icon.
	 */
	private int getIconId() {
		if (mDevice instanceof DevPilotWire) {
			return ResourceIds.DrawableRes.wid_heater;
		}
		return ResourceIds.DrawableRes.wid2_outlet;
	}
}
