/*
 * Plant sensor detail screen: shows temperature, humidity and light readings plus one care advice
 * line. startView sends only the title with the layout and then calls updateView to fill in the
 * values. updateView sends each reading that is present and picks at most one pending advice in a
 * fixed priority order.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsPlant extends IHSmartDetailsView {
	private static final String TAG = "IH_DetailsPlant";

	public DetailsPlant(IHDevice device, IHListControl listC) {
		super(device, listC);
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_plant;
	}

	@Override
	public void startView() {
		super.startView();
		Bundle tmpDataTitle = new Bundle();
		tmpDataTitle.putInt("layout_reference", ResourceIds.ViewIds.title);
		tmpDataTitle.putString("text_from extension", mDevice.getName());

		Bundle[] ccData = new Bundle[1];
		ccData[0] = tmpDataTitle;
		mExtension.ihShowLayout(getLayoutId(), ccData);
		// The layout must be shown before the value texts are sent, because those texts target
		// views inside it.
		updateView();
	}

	@Override
	public void stopView() {}

	@Override
	public void updateView() {
		DevPlant device = (DevPlant) mDevice;
		// Each reading is sent only when present, so a missing one leaves whatever text that view
		// already holds.
		if (device.getTempValue() != null)
			mExtension.ihSendText(ResourceIds.ViewIds.tempval, "T : "+ String.format("%.1f", device.getTempValue()) + device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
		if (device.getHygroValue() != null)
			mExtension.ihSendText(ResourceIds.ViewIds.hygroval, "H : "+device.getHygroValue().intValue() + device.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
		if (device.getLminosityValue() != null)
			mExtension.ihSendText(ResourceIds.ViewIds.lumval, "L : "+device.getLminosityValue().intValue() + device.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
		// Show the first pending advice
		String bestAdvice = "";
		// Priority is water, then fertilizer, luminosity, temperature and mist; only the first
		// pending advice is shown.
		if (device.getWaterAdvice() != null && device.getWaterAdvice().isPending()) {
			bestAdvice = device.getWaterAdvice().getAdvice();
		} else if (device.getFertilizerAdvice() != null && device.getFertilizerAdvice().isPending()) {
			bestAdvice = device.getFertilizerAdvice().getAdvice();
		} else if (device.getLuminosityAdvice() != null && device.getLuminosityAdvice().isPending()) {
			bestAdvice = device.getLuminosityAdvice().getAdvice();
		} else if (device.getTempAdvice() != null && device.getTempAdvice().isPending()) {
			bestAdvice = device.getTempAdvice().getAdvice();
		} else if (device.getMistAdvice() != null && device.getMistAdvice().isPending()) {
			bestAdvice = device.getMistAdvice().getAdvice();
		}
		// With no pending advice an empty string is sent, which clears any earlier advice text.
		mExtension.ihSendText(ResourceIds.ViewIds.txtadvice, bestAdvice);
	}
}
