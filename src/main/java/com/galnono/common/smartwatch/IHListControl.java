/*
 * Drives a smartwatch control screen that pages through named device lists held by the shared
 * IHMain and opens a detail view for a device when its row is tapped. onResume starts a reload.
 * Its completion reloads the list definitions, resets mCurList and redraws the first list, while
 * onPause tears down any open detail view. While a detail view is open (mCurDetails non-null),
 * clicks, swipes, object clicks and sublist row requests are forwarded to it, and list paging is
 * blocked. Row and detail classes are picked per device by WidgetManager and built by reflection.
 */
package com.galnono.common.smartwatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.detailviews.IHSmartDetailsView;
import com.galnono.common.smartwatch.listviews.IHListItem;
import com.galnono.common.widgets.WidgetManager;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class IHListControl extends ControlExtension {
	private static final String TAG = "IH_SW2ListControl";

	/**
	 * Shared state: the device lists (sw2lists), device lookup by unique ID, and the reload and
	 * connector-refresh operations this control drives.
	 */
	private IHMain 		mIHm = null;
	/**
	 * Rows of the list now showing, indexed by position; onRequestListItem serves rows from here,
	 * so it must be rebuilt whenever mCurList changes.
	 */
	private List<IHListItem> 	mListContent = null;
	/**
	 * Detail view on screen, or null while the list itself is showing; most input handlers branch
	 * on this.
	 */
	private IHSmartDetailsView mCurDetails = null;
	/**
	 * -1 means no list has been shown yet or the definitions were reloaded. showMainList rebuilds
	 * the items only when the requested index differs from this value.
	 */
	private int mCurList = -1;
	/**
	 * Non-null while a reload task runs; refreshConnectors and refreshIHMain return early in that
	 * case, and each task's onPostExecute clears its own field.
	 */
	private IHAsyncTask<Boolean, Void, ConnectorErrors> refConnTask = null;
	private IHAsyncTask<Void, Void, ConnectorErrors> refIHMainTask = null;

	/**
	 * One bundle per menu entry; the menuItemId values 0, 1 and 2 are the cases handled in
	 * onMenuItemSelected.
	 */
	private Bundle[]	mMenuItemsIcons = new Bundle[3];

	/**
	 * True between onResume and onPause; reload callbacks that finish while paused skip the
	 * redraw.
	 */
	private boolean 		isRunning = false;
	/**
	 * listItemId of the last tapped row, used after leaving a detail view to scroll the list back
	 * near it.
	 */
	private int 			mLastSelectedItem;
	private String 			hostAppPackageName;

	IHListControl(final String hostAppPackageName, final Context context, Handler handler) {
		super(context, hostAppPackageName);
		this.hostAppPackageName = hostAppPackageName;
		AppLog.logWarn(TAG, "hostAppPackageName = " + hostAppPackageName);

		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		
		// Assumes the application object is an GalnoNoApplication; any other type throws
		// ClassCastException here.
		mIHm = ((GalnoNoApplication) mContext.getApplicationContext()).getIhMain();

		// Each bundle pairs the id reported back to onMenuItemSelected with a drawable URI for its
		// icon.
		mMenuItemsIcons[0] = new Bundle();
		mMenuItemsIcons[0].putInt("menuItemId", 0);
		mMenuItemsIcons[0].putString("menuItemIcon",
				ExtensionUtils.getUriString(mContext, R.DrawableRes.sw2_menu_refresh));

		mMenuItemsIcons[1] = new Bundle();
		mMenuItemsIcons[1].putInt("menuItemId", 1);
		mMenuItemsIcons[1].putString("menuItemIcon",
				ExtensionUtils.getUriString(mContext, R.DrawableRes.sw2_right));

		mMenuItemsIcons[2] = new Bundle();
		mMenuItemsIcons[2].putInt("menuItemId", 2);
		mMenuItemsIcons[2].putString("menuItemIcon",
				ExtensionUtils.getUriString(mContext, R.DrawableRes.sw2_left));
	}

	/**
	 * The widget class that WidgetManager picks for the device must have an (IHListControl, int,
	 * int, IHDevice) constructor. If no class is given or reflection fails, the stack trace is
	 * printed and a plain IHListItem is used, so the result is never null.
	 */
	private IHListItem createItem(int key, int id, int dev_icon, String title, String text, IHDevice device) {
		IHListItem listItem = null;

		Class cl =  WidgetManager.getSmartWatchListWidget(device);

		if (cl != null) {
			try {
				Constructor cons = cl.getConstructor(new Class[]{IHListControl.class, int.class, int.class, IHDevice.class});

				listItem = (IHListItem) cons.newInstance(this, key, id, device);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (listItem == null) {
			listItem = new IHListItem(this, key, id, device);
		}

		return listItem;
	}

	/**
	 * Asks the host app to stop this extension, naming it by this app's package name.
	 */
	private void finishControlExtension() {
		Intent closeView = new Intent("com.sonyericsson.extras.aef.control.STOP_REQUEST");
		closeView.putExtra("aea_package_name", mContext.getPackageName());
		sendToHostApp(closeView);
	}

	/**
	 * Pixel sizes from dimension resources; IHRegistrationInformation accepts a display only when
	 * it matches them exactly.
	 */
	public static int getSupportedControlHeight(Context context) {
		return context.getResources().getDimensionPixelSize(R.DimenRes.smart_watch_2_control_height);
	}

	public static int getSupportedControlWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.DimenRes.smart_watch_2_control_width);
	}
	
	/**
	 * Rebuilds mListContent from list l, passing each device's index in list.devices as both key
	 * and id. An ID with no matching device still gets a placeholder row with a null device, so
	 * row positions keep matching indexes into list.devices. With no lists defined, the content
	 * stays empty.
	 */
	private void setupListContent(int l) {
		mListContent = new ArrayList<>();
		if (mIHm.sw2lists.size() > 0) {
			Sw2List list = mIHm.sw2lists.get(l);
			
			IHDevice dev;
			int i = 0;
			
			for (String devId: list.devices) {
				dev = mIHm.findDeviceFromUniqueID(devId);
				if (dev != null) {
					mListContent.add(createItem(i, i, dev.getDefaultDeviceIcon(), dev.getName(), "", dev));
				} else {
					mListContent.add(createItem(i, i, R.DrawableRes.wid_outlet, getCtx().getString(android.R.string.unknownName), "", null));
				}
				i++;
			}
		}
	}

	/**
	 * The previous view is stopped before the new one starts, and mCurDetails is set last.
	 */
	private void showDetailsView(IHSmartDetailsView details) {
		vibrateWatch();
		if (mCurDetails != null)
			mCurDetails.stopView();
		details.startView();
		mCurDetails = details;
	}

	private void showMainList() {
		showMainList(0);
	}

	/**
	 * Rebuilds rows only when list differs from mCurList, stops any detail view, shows the list
	 * layout, then sends the title, arrow labels and row count. Arrows are blank at the ends: with
	 * three lists, index 0 has no left arrow and index 2 no right arrow. When sw2lists is empty,
	 * get throws, the trace is printed and only the bare layout is shown, with mCurList unchanged.
	 */
	private void showMainList(int list) {
		AppLog.logDebug(TAG, "showMainList " + list);
		Sw2List l = null;
		if (list != mCurList) {
			AppLog.logDebug(TAG, ".. preparing list content");
			setupListContent(list);
		}
		if (mCurDetails != null) {
			AppLog.logDebug(TAG, ".. stopping previous detail view");
			mCurDetails.stopView();
		}
		AppLog.logDebug(TAG, ".. showing layout");
		showLayout(R.LayoutIds.smartwatch2_list, null);
		try {
			l = mIHm.sw2lists.get(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (l != null) {
			AppLog.logDebug(TAG, "..sending title text");
			ihSendText(R.ViewIds.title, l.name);
			AppLog.logDebug(TAG, "..updating arrows");
			ihSendText(R.ViewIds.leftArrow, list == 0 ? "" : getCtx().getString(R.StringIds.leftArrow));
			ihSendText(R.ViewIds.rightArrow, list >= (mIHm.sw2lists.size() - 1) ? "" : getCtx().getString(R.StringIds.rightArrow));

			AppLog.logDebug(TAG, "..sending list count");
			ihSendListCount(R.ViewIds.listView, l != null ? mListContent.size() : 0, true);
			if (list != mCurList) {
				AppLog.logDebug(TAG, "..refreshing list");
				mCurList = list;
			}
		}

		// Cleared in every case, so input is treated as on the list screen afterwards.
		mCurDetails = null;
	}

	/**
	 * Works only from the list screen and stops at the last index; with no lists, size() - 1 is
	 * -1, so nothing happens.
	 */
	private void showNextList() {
		if (mCurDetails == null && mCurList < mIHm.sw2lists.size() - 1) {
			vibrateWatch();
			showMainList(mCurList + 1);
		}
	}

	/**
	 * From mCurList -1 or 0 nothing happens.
	 */
	private void showPrevList() {
		if (mCurDetails == null && mCurList > 0) {
			vibrateWatch();
			showMainList(mCurList - 1);
		}
	}

	public Context getCtx() {
		return mContext;
	}

	public String getHostAppPackageName() {
		return hostAppPackageName;
	}

	public void ihClearDisplay() {
		Intent i = new Intent("com.sonyericsson.extras.aef.control.CLEAR_DISPLAY");
		IHListControl.this.sendToHostApp(i);
	}

	/**
	 * Packs a ControlListItem into the keys the host reads; id and position are left out when -1,
	 * and layout data is added only when it is non-null and non-empty.
	 */
	public Bundle ihGetListItemBundle(ControlListItem li) {
		Bundle b = new Bundle();
		b.putInt("layout_reference", li.layoutReference);
		b.putInt("data_xml_layout", li.dataXmlLayout);
		if (li.listItemId != -1) {
			b.putInt("list_item_id", li.listItemId);
		}
		if (li.listItemPosition != -1) {
			b.putInt("list_item_position", li.listItemPosition);
		}
		if (li.layoutData != null && li.layoutData.length > 0) {
			b.putParcelableArray("layout_data", li.layoutData);
		}
		return b;
	}

	/**
	 * Encodes the bitmap as PNG, which ignores the quality value, and sends all bytes in one
	 * intent; 256 is only the stream's starting capacity.
	 */
	public void ihSendBitmap(int layoutId, Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] image = bos.toByteArray();
		Intent intent = new Intent("com.sonyericsson.extras.aef.control.SEND_IMAGE");
		intent.putExtra("layout_reference", layoutId);
		intent.putExtra("data", image);
		sendToHostApp(intent);
	}

	public void ihSendImage(int layoutId, int imgRef) {
		sendImage(layoutId, imgRef);
	}

	public void ihSendListCount(int layoutId, int count) {
		ihSendListCount(layoutId, count, false);
	}

	/**
	 * Tells the host how many rows the list layout has; rows are then requested by position
	 * through onRequestListItem.
	 */
	public void ihSendListCount(int listId, int count, boolean refresh) {
		Intent in = new Intent("com.sonyericsson.extras.aef.control.LIST_COUNT");
		in.putExtra("layout_reference", listId);
		in.putExtra("list_count", count);
		in.putExtra("list_referesh_allowed", true); // Possible to replace/update list when list has been viewed
		sendToHostApp(in);
	}

	public void ihSendListItem(ControlListItem li) {
		AppLog.logDebug(TAG, "Sending list item #" + li.listItemPosition + " - " + li.toString());
		sendListItem(li);
	}

	public void ihSendText(int layoutId, String text) {
		Intent intent = new Intent("com.sonyericsson.extras.aef.control.SEND_TEXT");
		intent.putExtra("layout_reference", layoutId);
		intent.putExtra("text_from extension", text);
		sendToHostApp(intent);
	}

	public void ihSetScreenState(int state) {
		setScreenState(state);
	}

	public void ihShowLayout(int layoutId, Bundle[] data) {
		showLayout(layoutId, data);
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug(TAG, "onDestroy");
	}

	@Override
	public void onKey(int action, int keyCode, long timeStamp) {
		// Key code 7 with action 1 is first offered to an open detail view through onBackKey. If
		// the view does not consume it, its observer is removed, the same list is redrawn without
		// rebuilding rows, and the list scrolls one row above the last tapped one: row 5 gives
		// position 4, while row 0 stays 0. With no detail view, the extension asks to be closed.
		// Key code 8 opens the menu, but only from the list screen.
		if (keyCode == 7 && action == 1) {
			vibrateWatch();
			if (mCurDetails != null) {
				if (!mCurDetails.onBackKey()) {
					mCurDetails.mDevice.deleteObserver(mCurDetails);
					showMainList(mCurList);
					if (mLastSelectedItem != -1) {
						sendListPosition(R.ViewIds.listView, mLastSelectedItem >= 1 ? mLastSelectedItem - 1 : mLastSelectedItem);
					}
				}
			} else {
				finishControlExtension();
			}
		} else if (keyCode == 8 && action == 1 && mCurDetails == null) {
			showMenu(mMenuItemsIcons);
		}
	}

	@Override
	public void onListItemClick(ControlListItem listItem, int clickType, final int itemLayoutReference) {
		AppLog.logDebug("IH_SW2ExtensionService", "Item clicked. Position " + listItem.listItemPosition
			      + ", layoutReference " + itemLayoutReference + ". Type was: "
			      + (clickType == 0 ? "SHORT" : "LONG"));

		IHDevice dev = null;
		// On the list screen, listItemId indexes the current list's device IDs; a bad index or
		// missing list is caught and the click dropped. mLastSelectedItem is set even if the ID
		// finds no device.
		if (mCurDetails == null) {
			try {
				dev = mIHm.findDeviceFromUniqueID(mIHm.sw2lists.get(mCurList).devices.get(listItem.listItemId));
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			mLastSelectedItem = listItem.listItemId;
			if (dev != null) {
				Class cl =  WidgetManager.getSmartWatchDetailWidget(dev);
				if (cl != null) {
					try {
						// The detail class needs an (IHDevice, IHListControl) constructor; the
						// view observes the device so its changes reach it, and the key handler
						// and onPause remove it again.
						Constructor cons = cl.getConstructor(new Class[]{IHDevice.class, IHListControl.class});

						IHSmartDetailsView view = (IHSmartDetailsView) cons.newInstance(dev, this);
						dev.addObserver(view);
						showDetailsView(view);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			mCurDetails.onListItemClick(listItem, clickType, itemLayoutReference);
		}
	}

	@Override
	public void onMenuItemSelected(int menuItem) {
		AppLog.logDebug("IH_SW2ExtensionService", "onMenuItemSelected() - menu item " + menuItem);
		if (mCurDetails == null) {
			switch (menuItem) {
				case 0: // refresh
					// Refresh redraws the current list, or list 0 if none has been shown yet; for
					// a list already showing, rows are re-sent but not rebuilt.
					showMainList(mCurList < 0 ? 0 : mCurList);
					break;
				case 1: // right
					showNextList();
					break;
				case 2: // left
					showPrevList();
					break;
			}
		}
	}

	@Override
	public void onObjectClick(ControlObjectClickEvent event) {
		if (mCurDetails != null) {
			mCurDetails.onObjectClick(event.getLayoutReference(), event.getClickType());
		}
	}

	@Override
	public void onPause() {
		// Stops connector refreshing and drops any detail view, detaching its observer before
		// stopping it, so no detail view outlives the pause.
		isRunning = false;
		AppLog.logDebug(TAG, "onPause");
		setScreenState(3);
		mIHm.stopRefreshConnectors();
		if (mCurDetails != null) {
			mCurDetails.mDevice.deleteObserver(mCurDetails);
			mCurDetails.stopView();
			mCurDetails = null;
		}
	}

	/**
	 * Runs only while resumed. It reloads the list definitions and sets mCurList to -1 so
	 * showMainList rebuilds the rows, then shows list 0 and restarts connector refreshing.
	 * Whatever screen the user was on, they return to the first list.
	 */
	public void onRefreshConnectors(ConnectorErrors cErrors) {
		if (isRunning) {
			AppLog.logDebug(TAG, "onRefreshConnectors()");
			Sw2Utils.loadSw2Defs(mIHm);
			mCurList = -1;
			showMainList();
			mIHm.startRefreshConnectors();
		}
	}

	/**
	 * Same steps as onRefreshConnectors, called after a full IHMain reload.
	 */
	public void onRefreshIHMain(ConnectorErrors errors) {
		if (isRunning) {
			AppLog.logDebug(TAG, "onRefreshIHMain()");
			Sw2Utils.loadSw2Defs(mIHm);
			mCurList = -1;
			showMainList();
			mIHm.startRefreshConnectors();
		}
	}

	@Override
	public void onRequestListItem(int layoutReference, int position) {
		// Main-list rows come from mListContent and sublist rows from the open detail view; -1
		// values and positions past the end are ignored.
		if (layoutReference != -1 && position != -1) {
			if (layoutReference == R.ViewIds.listView) {
				if (mListContent != null && position < mListContent.size()) {
					ControlListItem it = mListContent.get(position);
					if (it != null) {
						ihSendListItem(it);
					}
				}
			}
			else if (layoutReference == R.ViewIds.sublistView) {
				if (mCurDetails != null) {
					mCurDetails.onRequestListItem(layoutReference, position);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// isRunning is set before any reload starts, so the completion callback redraws. A pending
		// IHMain or connector reload goes through refreshIHMain. Otherwise
		// refreshConnectors(false) finds no reload needed and redraws at once.
		isRunning = true;
		setScreenState(2);
		if (mIHm.shouldReloadIHMain()) {
			AppLog.logDebug(TAG, "refreshIHMain requested");
			refreshIHMain();
		} else if (mIHm.shouldReloadConnectors()) {
			AppLog.logDebug(TAG, "refreshIHMain requested");
			refreshIHMain();
		} else {
			AppLog.logDebug(TAG, "refreshConnectors requested");
			refreshConnectors(false);
		}
		AppLog.logDebug(TAG, "onResume");
	}

	@Override
	public void onStart() {
		AppLog.logDebug(TAG, "onStart");
		AnalyticsTracker.getInstance().trackSmartwatchStart();
	}

	@Override
	public void onStop() {
		AppLog.logDebug(TAG, "onStop");
	}

	@Override
	public void onSwipe(int direction) {
		AppLog.logDebug("IH_SW2ExtensionService", "onSwipe() " + direction);
		if (mCurDetails == null) {
			// A negative mCurList means no list is shown yet, so swipes are ignored; direction 2
			// pages forward and 3 back.
			if (mCurList >= 0) {
				if (direction == 2) {
					showNextList();
				} else if (direction == 3) {
					showPrevList();
				}
			}
		} else {
			mCurDetails.onSwipe(direction);
		}
	}

	@Override
	public void onTouch(final ControlTouchEvent event) {
		AppLog.logDebug("IH_SW2ExtensionService", "onTouch() " + event.getAction());

		if (event.getAction() == 2) {
			AppLog.logDebug("IH_SW2ExtensionService", "Touch release");
		}
	}

	/**
	 * When a reload is needed or forced, connector refreshing stops, performConnectorsReload runs
	 * in the task's doInBackground, and onPostExecute calls onRefreshConnectors before clearing
	 * refConnTask. Otherwise onRefreshConnectors(null) runs right away.
	 */
	public void refreshConnectors(final boolean forceReloadConnectors) {
		if (refConnTask != null) {
			return;
		}

		if (mIHm.shouldReloadConnectors() || forceReloadConnectors) {
			mIHm.stopRefreshConnectors();
			refConnTask = new IHAsyncTask<Boolean, Void, ConnectorErrors>() {
				@Override
				protected ConnectorErrors doInBackground(Boolean... params) {
					return mIHm.performConnectorsReload(params[0]);
				}

				@Override
				protected void onPostExecute(ConnectorErrors result) {
					AppLog.logDebug(TAG, "Calling onRefreshConnectors()");
					onRefreshConnectors(result);
					refConnTask = null;
				}
			};
			refConnTask.launch(forceReloadConnectors);
		} else {
			onRefreshConnectors(null);
		}
	}
	/**
	 * IHMain is reloaded first, then connectors, in one task. The connector result, possibly null,
	 * goes on to onRefreshIHMain.
	 */
	public void refreshIHMain() {
		Log.w(TAG, "refreshIHMain starting...");
		if (refIHMainTask != null) {
			return;
		}
		refIHMainTask = new IHAsyncTask<Void, Void, ConnectorErrors>() {
			@Override
			protected ConnectorErrors doInBackground(Void... params) {
				mIHm.performIHMainReload();
				return mIHm.performConnectorsReload();
			}

			@Override
			protected void onPostExecute(ConnectorErrors result) {
				if (result != null) {
					AppLog.logDebug(TAG, "Calling onRefreshIHMain() "+result.size());
				} else {
					AppLog.logDebug(TAG, "Calling onRefreshIHMain() null");
				}
				onRefreshIHMain(result);
				refIHMainTask = null;
			}
		};
		refIHMainTask.launch();
	}

	public void refreshList() {
		refreshList(R.ViewIds.listView);
	}

	/**
	 * Asks the host to request the rows of the given list layout again.
	 */
	public void refreshList(int layoutReference) {
		Intent intent = new Intent("com.sonyericsson.extras.aef.control.LIST_REFERESH_REQUEST");
		intent.putExtra("layout_reference", layoutReference);
		sendToHostApp(intent);
	}

	public void vibrateWatch() {
		startVibrator(100, 200, 1);
	}
}
