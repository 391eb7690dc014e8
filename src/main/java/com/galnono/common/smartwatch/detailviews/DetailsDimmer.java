/*
 * Shows a dimmer's detail screen on the watch by extending the switch view with plus/minus buttons
 * and a tilt-driven motion mode. The plus and minus buttons change the dim level in steps of 10,
 * kept within 0 to 100. The move button turns on motion dimming and sets screen state 2; from then
 * on, accelerometer events turn the watch's Y tilt into a dim level for the device. The next click
 * of any kind ends motion mode. startView registers the sensor listener and stopView unregisters
 * it, so the two must be called in pairs.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorEvent;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorEventListener;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorException;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorManager;

public class DetailsDimmer extends DetailsSwitch {
	private final static String TAG = "IH_DetailsDimmer";
	private AccessorySensor mAccelerometer = null;
	private float lastYValue = 0;
	private boolean isMotionDimming = false;
	
	/**
	 * Events are dropped unless motion dimming is on, so the sensor can stay registered while the
	 * screen is shown without changing the device.
	 */
	private final AccessorySensorEventListener mSensorListener = new AccessorySensorEventListener() {
		@Override
        public void onSensorEvent(AccessorySensorEvent event) {
            if (event!=null && isMotionDimming) {
            	float[] values = event.getSensorValues();
            	float xval = values[0];
            	float yval = values[1];
            	float zval = values[2];
            	IHUtils.logDebug(TAG, "X = "+String.format("%.1f",xval)+ "/ Y = "+String.format("%.1f", yval)+"/ Z = "+String.format("%.1f", zval));
					
					// Snapping readings beyond ±8 to ±10 lets a moderate tilt reach the full 0 or
					// 100 without holding the watch exactly on edge.
					if (yval > 8)
						yval = 10;
					if (yval < -8)
						yval = -10;

					// Only a change of at least 1 from the last applied value sends a new level,
					// which filters sensor jitter and repeated identical commands.
					if (Math.abs(yval - lastYValue) >= 1) {
						lastYValue = yval;
            		IHUtils.logWarn(TAG, "Sensor Y : "+String.format("%.1f", yval));

						DevDimmer device = (DevDimmer) DetailsDimmer.this.mDevice;
						// Maps Y in -10..10 linearly onto 0..100, for example -10 gives 0, 0 gives
						// 50, and 3.3 gives 66.5, which rounds to 67.
						device.setDimValueFromUI(Math.round((yval+10)*5));
						updateView();
            	}
            }
		}
	};


	public DetailsDimmer(IHDevice device, IHListControl listC) {
		super(device, listC);
	}
	

	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_dimmer;
	}
	
	@Override
	public void startView() {
		super.startView();
		// The sensor is created only when none is held; stopView nulls it so the next start
		// registers a fresh listener.
		if (mAccelerometer == null) {
			AccessorySensorManager manager = new AccessorySensorManager(mExtension.getCtx(), mExtension.getHostAppPackageName());
			mAccelerometer = manager.getSensor("Accelerometer");
			try {
				mAccelerometer.registerInterruptListener(mSensorListener);
			}
			catch (AccessorySensorException e) {
				IHUtils.logWarn(TAG, "Failed to register listener");
			}
		}
	}
	
	@Override
	protected String getCurValueText() {
		DevDimmer device = (DevDimmer) this.mDevice;
		// A dimmer with no known level is shown as "0 %".
		return ((device.getDimValue() == null ? "0" : device.getDimValue().toString())+" %");
	}


	@Override
	public void stopView() {
		if (mAccelerometer != null) {
			mAccelerometer.unregisterListener();
			mAccelerometer = null;
		}
		isMotionDimming = false;
		mExtension.ihSetScreenState(3);
	}

	@Override
	public boolean onObjectClick(int layoutReference, int intData) {
		DevDimmer device = (DevDimmer) this.mDevice;
		
		// While motion dimming is on, any click, including plus or minus, only ends the mode and
		// restores screen state 3.
		if (isMotionDimming) {
			// Stop dimming
			isMotionDimming = false;
			
			mExtension.vibrateWatch();
			mExtension.ihSetScreenState(3);
			return true;
		}

		if (layoutReference == ResourceIds.ViewIds.butPlus
			|| layoutReference == ResourceIds.ViewIds.butMinus) {
			mExtension.vibrateWatch();
			// An unknown level counts as 0; for example, 95 plus 10 gives 105, which is clamped to
			// 100.
			Integer curVal = device.getDimValue() == null ? 0 : device.getDimValue();
			if (layoutReference == ResourceIds.ViewIds.butPlus) {
				curVal += 10;
			}
			else {
				curVal -= 10;
			}
			if (curVal < 0) curVal = 0;
			if (curVal > 100) curVal =  100;
			device.setDimValueFromUI(curVal);
			AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
			updateView();
			return true;
		}
		else if (layoutReference == ResourceIds.ViewIds.butMove) {
			if (!isMotionDimming) {
				mExtension.vibrateWatch();
				isMotionDimming = true;
				mExtension.ihSetScreenState(2);
				return true;
			}
		}
		
		// Any other view id goes to the parent switch view's handling.
		return super.onObjectClick(layoutReference, intData);
	}
}
