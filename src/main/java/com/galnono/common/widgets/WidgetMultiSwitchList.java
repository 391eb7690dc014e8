/*
 * List row for a multi-state switch device: it shows the device name, a subtype icon, and a button
 * labelled with the current state that opens the multi-switch dialog. setupWidget fills in the
 * name and icon, calls updateWidget to label the button, and then attaches the button listener.
 * Both setupWidget and updateWidget cast mDevice to DevMultiSwitch and read from it without a null
 * check, so a device must be bound before either runs. The dialog is hosted by the current device
 * activity, which is taken from the application object.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevSiren;

public class WidgetMultiSwitchList extends IHWidget {

	public WidgetMultiSwitchList(Context context) {
		super(context);
	}
	
	public WidgetMultiSwitchList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void changeIcons(int iconIdxToUse) {
		ImageView iconView = (ImageView)findViewById(R.id.device_icon);
		// listIcon maps the icon-table index to a list-sized image resource.
		iconView.setImageResource(IHMain.listIcon(iconIdxToUse, 0));
	}
	
	@Override
	public void changeIcons(Bitmap newIcon, int idx) {
		if (idx == 0) {
			ImageView iconView = (ImageView)findViewById(R.id.device_icon);
			// Only slot 0 is drawn, and the bitmap is first scaled to the row height from
			// computeHeight.
			iconView.setImageBitmap(IHUtils.scaleBitmapToHeight(newIcon, this.computeHeight()));
		}
	}
	
	@Override 
	public void changeIcons(String iconUri) {
		ImageView iconView = (ImageView)findViewById(R.id.device_icon);
		// A target width of 0 lets Picasso keep the aspect ratio while it matches the row height.
		Picasso.with(getContext()).load(iconUri).resize(0, this.computeHeight()).into(iconView);
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_MULTISWITCH.list;
	}
	
	@Override
	public void setupWidget() {
		DevMultiSwitch dev = (DevMultiSwitch) mDevice;
		
		//-- Set the device name --//
		TextView stTxV = (TextView) findViewById(R.id.device_name);
		stTxV.setText(dev.getName());
		
		//-- Set the right icon --//
		Button stBtn = (Button) findViewById(R.id.msw_button);
		// Subtype icons here come from fixed drawables; a plain DevMultiSwitch keeps the icon from
		// the layout.
		if (mDevice instanceof DevPilotWire) {
			ImageView icon = (ImageView) findViewById(R.id.device_icon);
			icon.setImageResource(R.drawable.wid_heater);
		} else if (mDevice instanceof DevSiren) {
			ImageView icon = (ImageView) findViewById(R.id.device_icon);
			icon.setImageResource(R.drawable.wid_siren);
		} else if (mDevice instanceof DevPlaylist) {
			ImageView icon = (ImageView) findViewById(R.id.device_icon);
			icon.setImageResource(R.drawable.wid_playlist);
		}
		
		// The button is labelled before its listener is attached.
		this.updateWidget();
		
		//-- Watch for button press --//
		stBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showButtonPopup();
			}
		});
	}
	
	public void showButtonPopup() {
		GalnoNoApplication global = (GalnoNoApplication)this.getContext().getApplicationContext();
		// The dialog's host activity comes from the application's main object, not from this
		// view's context.
		IHUtils.showMultiSwitchDialog(global.getIhMain().getCurrentIHDevActivity(), (DevMultiSwitch)mDevice);
	}
	
	@Override
	public void updateWidget() {
		DevMultiSwitch dev = (DevMultiSwitch) mDevice;
		Button stBtn = (Button) findViewById(R.id.msw_button);
		if (dev.isStatusLinkedToAction()) {
			CustomAction stat = dev.getStatus();
			if (stat != null) {
				stBtn.setText(stat.getName());

				// The state's thumbnail replaces the device icon unless the user has set a custom
				// icon.
				if (!this.hasCustomIcon() && stat.getThumbnailUri(getContext()) != null) {
					ImageView iconView = (ImageView)findViewById(R.id.device_icon);
					Picasso.with(getContext()).load(stat.getThumbnailUri(getContext())).resize(0,this.computeHeight()).into(iconView);
				}
			} else {
				stBtn.setText("N/A");
			}
			// Unknown-status handling runs only when the status is linked to an action.
			this.handleUnknownStatus();
		} else {
			// Without a linked status there is no state name to show, so the button asks the user
			// to choose an action.
			stBtn.setText(R.string.menu_chooseaction);
		}
		
		this.updateUIElements();
	}

}
