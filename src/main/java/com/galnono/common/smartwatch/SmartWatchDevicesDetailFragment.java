package com.galnono.common.smartwatch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.IHUtils;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.smartwatch.conf.Sw2AddDeviceDialog;
import com.galnono.common.smartwatch.conf.Sw2ListDevicesFragment;

/**
 * A fragment representing a single SmartWatch2 item detail screen.
 * This fragment is either contained in a {@link SmartWatchDevicesListActivity} in two-pane mode (on tablets) or a {@link SmartWatchDevicesDetailActivity} on handsets.
 */
public class SmartWatchDevicesDetailFragment extends Sw2ListDevicesFragment {
	/**
	 * The fragment argument representing the item ID that this fragment represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	private static final String TAG = "IH_SmartWatchDevicesDetailFragment";

	private IHMain mIHm;
	private Sw2List mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public SmartWatchDevicesDetailFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is built before the superclass runs and reads mItem.devices, so mItem must
		// already have been set in onCreate.
		if (mItem == null) {
			super.onActivityCreated(savedInstanceState);
			getActivity().finish();
			return;
		}
		setListAdapter();
		super.onActivityCreated(savedInstanceState);

		Button btn = (Button) getView().findViewById(ViewIds.add_device);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Open add dialog */
				new Sw2AddDeviceDialog(getActivity(), new Sw2AddDeviceDialog.ISw2AddDeviceListener() {
					@Override
					public void onAddDevice(String uuid) {
						// Add the uuid, refresh the list, then save. The adapter wraps this same
						// devices list, so the refresh shows the new entry.
						mItem.devices.add(uuid);
						adapter.notifyDataSetChanged();
						Sw2Utils.saveSw2Defs(mIHm);
					}
				}).show();
				
			}
		});
		
		/* Assign item's name to text view */
		TextView tv = (TextView) getView().findViewById(ViewIds.txt_list);
		tv.setText(mItem.name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIHm = ((GalnoNoApplication)(getActivity().getApplicationContext())).getIhMain();

		// Without the always-allowed licence this returns before mItem is looked up.
		if (!LicenseManager.getInstance().isAlwaysAllowed()) {
			return;
		}

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			try {
				// ARG_ITEM_ID is a position in mIHm.sw2lists, as passed by onItemSelected. An
				// out-of-range position is caught and logged, and mItem stays unset.
				mItem = mIHm.sw2lists.get(getArguments().getInt(ARG_ITEM_ID));
			} catch (Exception e) {
				IHUtils.logError(TAG, "Error getting smartwatch2 item", e);
			} // End of getting item
		} else {
			IHUtils.logErrorMessage(TAG, "Error : no item id given");
		} // End of looking for item ID
	} // End of onCreate function

	/**
	 * Configure list.
	 */
	public void setListAdapter() {
		/* Set devices list */
		adapter = new Sw2DeviceAdapter(getActivity(), LayoutIds.smartwatch2_conf_devlist_item, mItem.devices);
		// The adapter wraps mItem.devices directly rather than a copy, so edits to that list
		// appear after notifyDataSetChanged.
		setListAdapter(adapter);
	} // End of setListAdapter function
} // End of SmartWatchDevicesDetailFragment class
