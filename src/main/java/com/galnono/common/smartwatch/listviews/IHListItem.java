/*
 * One row in a smartwatch list, showing a single device. The row keeps a SparseArray that maps
 * view ids to texts and turns it into layoutData: one Bundle per text, plus a final Bundle that
 * points to the icon. It observes the device; each change is posted to a Handler, which rebuilds
 * the bundles on the Handler's thread. Subclasses choose the layout and icon, and override
 * updateWidget to store a body text before calling super.
 */
package com.galnono.common.smartwatch.listviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends the watch library's list item; layoutData, dataXmlLayout, layoutReference and the list
 * id and position are inherited from it.
 */
public class IHListItem extends ControlListItem implements Observer {

	/**
	 * The Handler is created together with the item, so it is bound to the Looper of the thread
	 * that constructs the item.
	 */
	private UpdateHandler mUpdateHandler = new UpdateHandler(this);
	public IHListControl mControl = null;
	public String deviceId;
	/**
	 * Holds the text for each view id. The header (the device name) is set once; subclasses
	 * overwrite the body entry on each refresh.
	 */
	protected SparseArray<String> mlayData;
	protected IHDevice mDevice = null;
	
	private static class UpdateHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a discarded item alive. Messages that
		 * arrive after it has been collected are dropped.
		 */
		private final WeakReference<Object> mItem;
		
		UpdateHandler(IHListItem item) {
			mItem = new WeakReference<Object>(item);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Object item = mItem.get();
			if (item != null) {
				((IHListItem) item).handleMessage(msg);
			}
		}
	}
	
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_simple;
	}
	
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_outlet;
	}
	
	public IHListItem(IHListControl control, int itemPosition, int itemId, IHDevice device) {
		this.mControl = control;
		mlayData = new SparseArray<String>();
		mDevice = device;

		this.listItemId = itemId;
		this.listItemPosition = itemPosition;
		this.layoutReference = ResourceIds.ViewIds.listView;
		
		deviceId = "";
		// getLayoutId is virtual, so the subclass's layout is chosen here, during construction.
		this.dataXmlLayout = getLayoutId();
		
		// Init device
		if (mDevice != null) {
			// Registers for device changes; each notification arrives through update(). deviceId
			// stays "" when there is no device.
			mDevice.addObserver(this);
			deviceId = mDevice.getUniqueId();
		}
		
		// The header is stored before the first updateWidget call, so the very first bundles
		// already include it.
		mlayData.put(ResourceIds.ViewIds.notificationHeader, mDevice != null ? mDevice.getName() : control.getCtx().getString(android.R.string.unknownName));
		updateWidget(false);
	}
	
	@Override
	public String toString() {
		if (mDevice != null) {
			return "SWListItem-"+mDevice.getName();
		}
		else {
			return "SWListItem-UNKNOWN";
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Refresh on the handler's thread
		Message msg = new Message();
		// The message carries no data. It only triggers a refresh on the Handler's thread,
		// whatever thread the Observable notified from.
		mUpdateHandler.sendMessage(msg);
	}
	
	protected void handleMessage(Message msg) {
		// Passes false, so a change rebuilds layoutData but does not push the row to the control.
		// Pushing happens only when a caller passes true.
		updateWidget(false);
	}
	
	protected void updateLayoutData() {
		updateLayoutData(false);
	}
	
	protected void updateLayoutData(boolean bSendToControl) {
		// The array has one slot per text plus one for the icon. With a header and a body,
		// mlayData.size() is 2, so indexes 0 and 1 hold the texts and index 2 holds the icon.
		layoutData = new Bundle[mlayData.size()+1];
		for (int i=0; i<mlayData.size(); i++) {
			// Keys come out in ascending view-id order, not in the order they were put in.
			int k = mlayData.keyAt(i);
			Bundle b = new Bundle();
			b.putInt("layout_reference", k);
			b.putString("text_from extension", mlayData.get(k));
			layoutData[i] = b;
		}
		
		Bundle b = new Bundle();
		b.putInt("layout_reference", ResourceIds.ViewIds.notificationIcon);
		// getIconId is called on every rebuild, so subclasses can change the icon as the device
		// state changes.
		b.putString("data_uri", ExtensionUtils.getUriString(mControl.getCtx(), getIconId()));
		layoutData[mlayData.size()] = b;
		
		// The control is told only after layoutData is complete, so it always sees a full array.
		if (bSendToControl) {mControl.ihSendListItem(this);}
	}
	
	public void updateWidget(boolean bSendToControl) {
		updateLayoutData(bSendToControl);
	}
}
