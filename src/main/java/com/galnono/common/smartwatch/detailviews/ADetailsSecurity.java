/*
 * Provides the base for watch detail screens of security sensors; subclasses supply only the
 * tripped and untripped icons. `startView` sends the whole layout in three bundles: the device
 * name as title, the state icon, and the last-trip text. `updateView` later pushes only the icon
 * and the last-trip text. `mDevice` is cast to `ASecuritySensor` throughout, so this class must
 * only be given such devices.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;
import android.text.format.DateUtils;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.util.Date;

public abstract class ADetailsSecurity extends IHSmartDetailsView {
	
	abstract int getTrippedIcon();
	abstract int getUntrippedIcon();
	
	public ADetailsSecurity(IHDevice dev, IHListControl ext) {
		super(dev, ext);
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_security;
	}
	
	@Override
	public void startView() {
		super.startView();
		
		// Each bundle pairs a view id under "layout_reference" with either a text or a "data_uri"
		// image for that view.
		Bundle[] data = new Bundle[3];
		
		Bundle b = new Bundle();
		b.putInt("layout_reference", ResourceIds.ViewIds.title);
		b.putString("text_from extension", mDevice.getName());
		data[0] = b;
		
		Bundle b2 = new Bundle();
		b2.putInt("layout_reference", ResourceIds.ViewIds.icon);
		Boolean curStatus = ((ASecuritySensor) mDevice).isTripped();
		// An unknown (null) state shows the untripped icon here, whereas `updateView` leaves the
		// icon unchanged when the state is null.
		if (curStatus != null && curStatus.equals(true)) {
			b2.putString("data_uri",
					ExtensionUtils.getUriString(mExtension.getCtx(), getTrippedIcon()));
		} else {
			b2.putString("data_uri",
					ExtensionUtils.getUriString(mExtension.getCtx(), getUntrippedIcon()));
		}
		data[1] = b2;
		
		Bundle b3 = new Bundle();
		b3.putInt("layout_reference", ResourceIds.ViewIds.lasttrip);
		b3.putString("text_from extension", getLastTripString());
		data[2] = b3;
		
		mExtension.ihShowLayout(getLayoutId(), data);
	}

	protected String getLastTripString() {
		Date ld = ((ASecuritySensor) mDevice).getLastTrip();
		// Prefixes the menu_lasttrip label, as in "<label> : " followed by either a relative time
		// or the unknown string.
		String strDate = mExtension.getCtx().getResources().getString(ResourceIds.StringIds.menu_lasttrip) + " : ";
		if (ld != null) {
			// Minimum resolution is one second. Once a trip is more than a day old, the result
			// shows a date and time instead of a relative phrase.
			strDate += DateUtils.getRelativeDateTimeString(mExtension.getCtx(), ld.getTime(),
	                DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
		} else {
			strDate += mExtension.getCtx().getResources().getString(ResourceIds.StringIds.unknown);
		}
		return strDate;
	}

	@Override
	public void stopView() {
	}

	@Override
	public void updateView() {
		// A null state skips the icon, but the last-trip text is refreshed on every call.
		Boolean curStatus = ((ASecuritySensor) mDevice).isTripped();
		
		if (curStatus != null) {
			mExtension.ihSendImage(ResourceIds.ViewIds.icon, (curStatus ? getTrippedIcon() : getUntrippedIcon()));
		}
		
		mExtension.ihSendText(ResourceIds.ViewIds.lasttrip, getLastTripString());
	}
}
