/*
 * List-row widget for an open-data image device: it shows the device name, refreshes status
 * through updateWidget and, when the layout has an imagepage_button, lets that button launch
 * ImagePageActivity for the device's image path. The changeIcons overloads all draw into the
 * device_icon view, from a resource index, a bitmap or a loaded URL string.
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
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.ImagePageActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevOpenDataImage;
import com.galnono.common.menu.DialogItem;

import java.util.HashMap;
import java.util.List;

/**
 * Open data image implementation for a list widget
 */
public class WidgetOpenDataImageList extends IHWidget {

	private static final String TAG = "IH_WidgetOpenDataImageList";

	protected boolean valueToUse = false;

	/**
	 * Constructor for Android
	 * @param context Context of the application.
	 */
	public WidgetOpenDataImageList(Context context) {
		super(context);
	}

	/**
	 * Constructor for Android
	 * @param context Context of the application.
	 * @param attrs Layout attributes
	 */
	public WidgetOpenDataImageList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Maps the index through IHMain.listIcon and applies it for any valueUse, unlike the bitmap
	 * overload, which acts only on 0.
	 */
	@Override
	public void changeIcons(int valueUse) {
		ImageView icon = (ImageView) findViewById(ViewIds.device_icon);
		icon.setImageResource(IHMain.listIcon(valueUse, 0));
	}

	@Override
	public void changeIcons(Bitmap iconBmp, int valueUse) {
		if (valueUse == 0) {
			ImageView icon = (ImageView) findViewById(ViewIds.device_icon);
			icon.setImageBitmap(iconBmp);
		}
	}

	/**
	 * A target width of 0 tells Picasso to keep the aspect ratio, so the image is scaled to
	 * computeHeight() pixels tall.
	 */
	@Override
	public void changeIcons(String str) {
		// Update icon
		ImageView mTarget = ((ImageView) findViewById(ViewIds.device_icon));
		Picasso.with(getContext()).load(str).resize(0, computeHeight()).into(mTarget);
	}

	/**
	 * Return the menu items for the configuration dialog of this widget
	 *
	 * @return List of the menu items.
	 */
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		return super.getConfigurationMenuItems();
	}

	/**
	 * Get default icon for this widget.
	 * @return Icon
	 */
	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_OPEN_DATA.list;
	}

	/**
	 * Puts "path", the Authorization header as "encoded" when the headers map exists, and the
	 * fixed name "Image". A null path opens nothing; a device that is not a DevOpenDataImage
	 * throws at the cast, which the button listener catches.
	 */
	protected void openImagePage() {
		final DevOpenDataImage onStatus = (DevOpenDataImage) mDevice;
		String path = onStatus.getPath();
		HashMap<String, String> cookies = onStatus.getHeaders();
		if (path != null) {
			Context context = getContext();

			Intent myIntent = new Intent(context, ImagePageActivity.class);
			myIntent.putExtra("path", path);
			if (cookies != null) {
				myIntent.putExtra("encoded", cookies.get("Authorization"));
			}
			myIntent.putExtra("name", "Image");
			getContext().startActivity(myIntent);
		}
	}

	/**
	 * Fills the name, refreshes status and wires the button before handing over to
	 * super.setupWidget.
	 */
	@Override
	public void setupWidget() {

		TextView deviceName = (TextView) findViewById(ViewIds.device_name);
		
		deviceName.setText(mDevice.getName());

		updateWidget();

		Button imgButton = (Button) findViewById(ViewIds.imagepage_button);
		if (imgButton != null) {
			imgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Failures while opening the page are logged with the exception and shown as a
					// long toast instead of propagating.
					try {
						openImagePage();
					} catch (Exception e) {
						IHUtils.logWarnWithError(TAG, "Could not open image page", e);
						Toast t = Toast.makeText(getContext(), "Error to open the image page", Toast.LENGTH_LONG);
						t.show();
					}
				}
			});
		}


		// Super
		super.setupWidget();
	}

	@Override
	public void updateWidget() {
		updateUIElements();
		handleUnknownStatus();
	}

}
