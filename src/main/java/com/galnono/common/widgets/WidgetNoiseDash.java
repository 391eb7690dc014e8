/*
 * Dashboard tile that shows a noise sensor's reading as a whole number followed by its unit, with
 * a default noise icon unless a custom one is configured.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetNoiseDash extends IHDashSensorWidget {

	public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_noise_dash;
	public static int WIDGET_DESCRIPTION = R.string.widget_sensor_dash_desc;

	protected boolean valueToUse = false;
	
	public WidgetNoiseDash(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public void changeIconDefault() {
		if (customDefaultIconImage() != null) {
			changeIcons(IHUtils.iconUriForName(this.getContext(), customDefaultIconImage()), 0);
		} else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		} else {
			// Used only when neither a named custom image nor a custom URL is set.
			changeIcons(mIHm.mCurIcons.DEV_NOISE.dash);
		}
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
		
		// Setup ends with an update, so the reading appears as soon as the tile is set up.
		this.updateWidget();
	}
	
	@Override
	public void updateWidget() {
		TextView stTxV = (TextView) findViewById(R.id.val_noise);
		if (mDevice != null) {
			DevNoise dev = (DevNoise) mDevice;

			Double val = dev.getValue();
			if (val != null) {
				// The reading is truncated toward zero, e.g. 41.8 becomes "41", followed by the
				// unit.
				stTxV.setText((int)val.doubleValue() + " " + dev.getUnit(Unit.DATA_TYPE_NOISE).getValue());
			} else {
				// A bound device that has no reading yet shows N/A.
				stTxV.setText("N/A");
			}
		} else if (stTxV != null) {
			// No device bound: show a sample value
			stTxV.setText("41 db");
		}
		
		this.updateUIElements();
	}

	@Override
	public boolean validateDevice(IHDevice mdev) {
		// Only DevNoise devices can be bound to this tile.
		return (mdev instanceof DevNoise);
	}

}
