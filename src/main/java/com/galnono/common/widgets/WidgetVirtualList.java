/*
 * List row for a virtual device. It shows the device name, and both its button and a tap on the
 * row open a VirtualDeviceDialog for the device. The dialog is hosted by the detailed activity
 * held on the connector's IHMain. Icons come from a list icon index, a bitmap (state 0 only) or a
 * URL loaded with Picasso. When LockPrefs.lockChecked is set, the configuration menu also offers
 * writing an NFC tag for this device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.LockPrefs;
import com.galnono.common.NfcWriteActivity;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.SimpleItem;

import java.util.List;

public class WidgetVirtualList extends IHWidget {

	public WidgetVirtualList(Context context) {
		super(context);
	}

	public WidgetVirtualList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupWidget() {
		((TextView) findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());

		// One update pass runs before the button listener is attached.
		updateWidget();

		/* Listeners */
		((Button) findViewById(ResourceIds.ViewIds.virtualButton)).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						showVirtualDialog();
					}
				});
	}

	@Override
	public void updateWidget() {
		updateUIElements();
	}

	void showVirtualDialog() {
		// The cast throws ClassCastException if the device is not a DevVirtual.
		DevVirtual virtual = (DevVirtual) mDevice;
		VirtualDeviceDialog d = new VirtualDeviceDialog(mDevice.getConnector().getIHMain().mDetailedHAActivity, virtual);
		// Any exception from show is printed and swallowed, so it never reaches the click handler
		// that called this.
		try {
			d.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void changeIcons(int newiconidx) {
		((ImageView) findViewById(ResourceIds.ViewIds.device_icon)).setImageResource(IHMain.listIcon(newiconidx,0));
	}

	@Override
	public void changeIcons(final Bitmap customIcon, int iconidx) {
		// Only icon index 0 takes the bitmap; other indexes are ignored.
		if (iconidx == 0) {
			((ImageView) findViewById(ResourceIds.ViewIds.device_icon)).setImageBitmap(customIcon);
		}
	}

	@Override
	public void changeIcons(String customIconurl) {
		ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
		// A width of 0 makes Picasso scale to computeHeight() and keep the aspect ratio.
		Picasso.with(getContext()).load(customIconurl).resize(0, computeHeight()).into(icon);
	}

	@Override
	public void onItemClick(IHDevActivity activity) {
		showVirtualDialog();
	}

	@Override
	public List<DialogItem> getConfigurationMenuItems() {

		List<DialogItem> items = super.getConfigurationMenuItems();

		// The NFC entry is offered only while LockPrefs.lockChecked is true.
		if (LockPrefs.lockChecked) {
			items.add(new SimpleItem() {
				@Override
				public String getName(Context context) {
					return context.getString(ResourceIds.StringIds.nfc_configuretag);
				}

				@Override
				public boolean onClick(IHDevActivity activity, View view) {
					Intent intent = new Intent(activity, NfcWriteActivity.class);
					// NfcWriteActivity gets action type 1 and the device's unique id as extras.
					intent.putExtra("actiontype", 1);
					intent.putExtra("actionuid", mDevice.getUniqueId());
					activity.startActivity(intent);
					return true;
				}
			});
		}
		return items;
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_VIRTUAL.list;

	}
}
