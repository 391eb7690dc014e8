/*
 * Shows a reorderable list of device uids in a `DragSortListView`. `onCreateView` inflates the
 * layout and attaches a `DragSortController` built from the public configuration fields, so those
 * fields must be set before the view is created. `onActivityCreated` then fetches the shared
 * IHMain and installs the drop and remove listeners, which edit the adapter list and persist the
 * result through `Sw2Utils.saveSw2Defs`. Both listeners act on the protected `adapter` field,
 * which must hold a `Sw2DeviceAdapter` before the user drags or removes a row.
 */
package com.galnono.common.smartwatch.conf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.Sw2Utils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class Sw2ListDevicesFragment extends ListFragment {
	
	private DragSortListView mDslv;
	private DragSortController mController;
	private IHMain mIHm;
	
	/**
	 * Copies the current field values into a new controller. Changing the fields after
	 * `onCreateView` has run does not affect the controller already attached.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		// These ids must exist in the item layout, for the view that starts a drag and the view
		// that removes a row on click.
		controller.setDragHandleId(ResourceIds.ViewIds.drag_handle);
		controller.setClickRemoveId(ResourceIds.ViewIds.click_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}

	public DragSortController getController() {
		return mController;
	}

	/**
	 * The defaults start a drag on touch down and allow sorting. Fling removal is configured as
	 * the mode, but removal itself is off.
	 */
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;
	
	/**
	 * Subclasses can override this and `getLayout` to use other layouts. The list in the layout
	 * must keep the id `android.R.id.list`.
	 */
	protected int getItemLayout() {
		return ResourceIds.LayoutIds.smartwatch2_conf_devlist_item;
	}
	
	protected int getLayout() {
		return ResourceIds.LayoutIds.smartwatch2_conf_dslv_fragment_main;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mIHm = ((GalnoNoApplication) getActivity().getApplicationContext()).getIhMain();
		// `getListView` returns the same `android.R.id.list` view already found in `onCreateView`;
		// the listeners are attached here because mIHm is only fetched at this point.
		mDslv = (DragSortListView) getListView();
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		
		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onItemClick(AdapterView<?> p, View v, int position, long id) {
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayout(), container, false);

		mDslv = (DragSortListView) v.findViewById(android.R.id.list);
		
		mController = buildController(mDslv);
		// The controller both draws the floating row during a drag and, as touch listener, detects
		// when a drag or removal starts.
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled);
		
		return v;
	}
	
	protected Sw2DeviceAdapter adapter;
	
	/**
	 * The items are device uids. Each row resolves its uid through IHMain when it is bound, so the
	 * name and icon follow the current model.
	 */
	public class Sw2DeviceAdapter extends ArrayAdapter<String> {
		String response;
		Context context;
		int resource;
		private ArrayList<String> items;
		private IHMain mIHm;
		
		public Sw2DeviceAdapter(Context context, int resource, ArrayList<String> items) {
			super(context, resource, items);
			this.context = context;
			this.resource = resource;
			this.items = items;
			mIHm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String uid = items.get(position);
			IHDevice dev = mIHm.findDeviceFromUniqueID(uid);
			
			if (convertView == null) {
				// Uses the fragment's activity, so rows can only be built while the fragment is
				// attached.
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(resource, null);
			}
			
	    	TextView txtName = (TextView) convertView.findViewById(ResourceIds.ViewIds.text);
	    	ImageView icon = (ImageView) convertView.findViewById(ResourceIds.ViewIds.icon);
	    	if (dev != null) {
				txtName.setText(dev.getName());
				// The icon view is optional in the item layout.
				if (icon != null) {
					icon.setImageResource(dev.getDefaultDeviceIcon());
				}
	    	} else {
				// A uid that no longer matches any device shows the system "unknown" name and the
				// fallback outlet drawable.
				txtName.setText(getString(android.R.string.unknownName));
				if (icon != null) {
					icon.setImageResource(ResourceIds.DrawableRes.wid_outlet);
				}
	    	}
			return convertView;
		}
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// `from == to` means the row was dropped where it started, so nothing is changed or
			// saved.
			if (from != to) {
				String item = adapter.getItem(from);
				
				adapter.remove(item);
				// `to` is the final index after the removal. For example, in [A,B,C,D], drop(0,2)
				// first gives [B,C,D] and then [B,C,A,D].
				adapter.insert(item, to);
				
				Sw2Utils.saveSw2Defs(mIHm);
			}
		}
	};
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Saved right after each removal, just as after each reordering.
			adapter.remove(adapter.getItem(which));
			Sw2Utils.saveSw2Defs(mIHm);
		}
	};
}
