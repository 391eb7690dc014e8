/*
 * Popup dialog showing a teleinfo electricity meter. It has a needle gauge and text fields for
 * current power, the current PTEC value, the HC and HP counters, and the IINST, IMAX and ISOUSC
 * currents. onCreate inflates the layout, caches the text views, reads the gauge bounds from the
 * device, fills everything once and then observes the device. Each notification is posted through
 * a Handler and reruns updateValues, which writes "N/A" for any missing value. A neutral button
 * opens the generic device details dialog, and dismissing the dialog removes the observer.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class TeleInfoDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {
	/** Log TAG */
	private static final String TAG = "IH_TeleInfotDialog";
	
	/** Parent widget */
	private ICustomDetailsHandler widget = null;
	
	/** Device properties */
	private DevTeleInfo device = null;
	/**
	 * Assigned in onCreate. updateValues writes to them without null checks, so it must not run
	 * before that.
	 */
	private TextView tvElecValue, tvCurrentFare, tvHCCounter, tvHPCounter, tvIInst, tvIMax, tvISousc;
	/**
	 * Default gauge range, replaced in onCreate by the device's meter minimum and maximum when a
	 * device is set.
	 */
	private Double boundMin = 0.0d;
	private Double boundMax = 5000.0d;

	private ImageView ivHand;
	/**
	 * Last target angle of the needle, used as the start of the next rotation. handAnimating
	 * blocks a new rotation while one is still running.
	 */
	private float currentAngle = 0;
	private boolean handAnimating = false;

    private DlgUpdateHandler mUpdateHandler;

	public TeleInfoDialog(IHDevActivity activity, ICustomDetailsHandler widget, DevTeleInfo device) {
		super (activity);
		this.widget = widget;
		this.device = device;
        mUpdateHandler = new DlgUpdateHandler(this);
	}
	
	/**
	 * Clamps the value to the bounds and maps it onto -90..+90 degrees. For example, with bounds 0
	 * and 5000, a value of 2500 gives 2500*180/5000 - 90 = 0, and 6000 clamps to 5000, giving +90.
	 */
	private void setMeterValue(Double value) {
		ivHand = (ImageView) findViewById(ViewIds.img_hand);
		if(value < boundMin) { value = boundMin; }
		if(value > boundMax) { value = boundMax; }
		float angle = (float) ((value-boundMin)*180 / (boundMax-boundMin)) - 90;
		// A value that arrives mid-animation is dropped, so the needle stays at its last target
		// until the next update.
		if(!handAnimating) {
			// Rotates about the horizontal centre at 83.3% of the image height. fillAfter keeps
			// the needle at the end angle once the animation finishes.
			Animation rotate = new RotateAnimation(currentAngle,  angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.833f);
			rotate.setInterpolator(new AccelerateDecelerateInterpolator());
			rotate.setDuration(900);
			rotate.setFillEnabled(true);
			rotate.setFillAfter(true);
			rotate.setAnimationListener(new Animation.AnimationListener(){
				@Override public void onAnimationEnd(Animation animation) { handAnimating = false; }
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) { handAnimating = true; }
			});

			if(ivHand != null) {
				ivHand.startAnimation(rotate);
				// currentAngle advances only when the image exists, so the next rotation starts
				// where the shown needle stopped.
				currentAngle = angle;
			}
		}
	}

	/** Refresh GUI */
	private void updateValues() {
		if(device == null) {
			return;
		}

		if(device.getCurPower() != null) {
			tvElecValue.setText(String.valueOf(device.getCurPower().intValue()) + " " + device.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue());
			// The text shows getCurPower(), while the needle is driven by getMeter(), which is a
			// separate device value.
			setMeterValue((double) device.getMeter());
		} else {
			tvElecValue.setText("N/A");
		}

		if(device.getPTEC() != null) {
			tvCurrentFare.setText(device.getPTEC());
		} else {
			tvCurrentFare.setText("N/A");
		}
		
		String tiOPTARIF = device.getOPTARIF();

		String tiHCHP = device.getHCHP();
		String tiHCHC = device.getHCHC();

		// HP/HC for BBR Contract
		if(tiOPTARIF != null && tiOPTARIF.startsWith("BBR")) {
			if(device.getPTEC() != null && device.getPTEC().endsWith("JB")) {
				tiHCHP = device.getBBRHPJB();
				tiHCHC = device.getBBRHCJB();
			} else if(device.getPTEC() != null && device.getPTEC().endsWith("JR")) {
				tiHCHP = device.getBBRHPJR();
				tiHCHC = device.getBBRHCJR();
			} else if(device.getPTEC() != null && device.getPTEC().endsWith("JW")) {
				tiHCHP = device.getBBRHPJW();
				tiHCHC = device.getBBRHCJW();
			}
		}

		// HC/HP counters
		if(tiHCHC != null) {
			tvHCCounter.setText(tiHCHC+" "+device.getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue());
		} else {
			tvHCCounter.setText("N/A");
		}
		if(tiHCHP != null) {
			tvHPCounter.setText(tiHCHP+" "+device.getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue());
		} else {
			tvHPCounter.setText("N/A");
		}

		if(device.getIINST() != null) {
			// Find triphase current
			boolean triphased = false;
			// Treated as three-phase when IINST is "0" but IINST1 is present and not "0". The
			// three phase currents are then summed, so "5", "3" and "4" show as 12.
			if(device.getIINST().equals("0") && device.getIINST1() != null && !device.getIINST1().equals("0")) {
				triphased = true;
			}
			if(triphased) {
				Integer triCurrent = 0;
				try {
					triCurrent += Integer.parseInt(device.getIINST1());
					triCurrent += Integer.parseInt(device.getIINST3());
					triCurrent += Integer.parseInt(device.getIINST2());
				} catch (Exception e) {
					IHUtils.logError(TAG, "Could not read triphase IINST values", e);
					triCurrent = null;
				}
				if(triCurrent != null) {
					tvIInst.setText(triCurrent.toString()+" "+device.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
				} else {
					tvIInst.setText("N/A");
				}
			} else {
				tvIInst.setText(device.getIINST()+" "+device.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
			}
		} else {
			tvIInst.setText("N/A");
		}
		if(device.getIMAX() != null) {
			tvIMax.setText(device.getIMAX()+" "+device.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
		} else {
			tvIMax.setText("N/A");
		}
		if(device.getISOUSC() != null) {
			tvISousc.setText(device.getISOUSC()+" "+device.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
		} else {
			tvISousc.setText("N/A");
		}
	}

    protected void handleMessage(Message msg) {
        IHUtils.logWarn(TAG, "Device Triggered Updating values");
        // Update GUI
        updateValues();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		/** Create the dialog box */
		setIcon(DrawableRes.sensor_current);
		setCancelable(true);
		if(device != null) {
			setTitle(device.getName());
		}

		/** Standard buttons definition */
		this.setButton(BUTTON_NEGATIVE, activity.getResources().getString(StringIds.menu_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		setOnDismissListener(this);
		
		// Opens a DeviceDetailsDialog on top of this one and records the request with the
		// analytics tracker.
		this.setButton(BUTTON_NEUTRAL, activity.getResources().getString(StringIds.menu_more), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                /** Show details on request */
                DetailsDialog detailsDialog = new DeviceDetailsDialog(activity, widget, device);
                AnalyticsTracker.getInstance().trackDetails(device);
                detailsDialog.show();
            }
        });
		setOnDismissListener(this);
		
		// Set custom View
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView layout = (ScrollView) inflater.inflate(LayoutIds.dialog_teleinfo, null);
		int padding = (int) IHUtils.dpToPixels(10, getContext());
		setView(layout,padding,padding,padding,0);

		super.onCreate(savedInstanceState);
		
		// Add current values
		tvElecValue = (TextView) layout.findViewById(ViewIds.elec_value);
		tvCurrentFare = (TextView) layout.findViewById(ViewIds.currentfare);
		tvHCCounter = (TextView) layout.findViewById(ViewIds.hccounter);
		tvHPCounter = (TextView) layout.findViewById(ViewIds.hpcounter);
		tvIInst = (TextView) layout.findViewById(ViewIds.iinst);
		tvIMax = (TextView) layout.findViewById(ViewIds.imax);
		tvISousc = (TextView) layout.findViewById(ViewIds.isousc);
		// Bounds are read before the first updateValues, so the needle's initial position uses the
		// device's range.
		if(device != null) {
			boundMin = (double) device.getMeterMin();
			boundMax = (double) device.getMeterMax();
		}

		// Runs only after the text views are cached.
		updateValues();

        /** Listen for device changes */
        if(device != null) {
            // Observation starts after the first fill; onDismiss removes it.
            device.addObserver(this);
        }
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(device != null) {
            device.deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observers are notified on the notifying thread, so the refresh is handed to the handler
        // and runs on the Looper of the thread that created the dialog.
        Message message = new Message();
        mUpdateHandler.sendMessage(message);
    }

    // Forwards update messages to the dialog, holding it only weakly
    private static class DlgUpdateHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a dismissed dialog alive; they are
         * dropped once it is collected.
         */
        private final WeakReference<TeleInfoDialog> mDlg;

        DlgUpdateHandler(TeleInfoDialog dlg) {
            mDlg = new WeakReference<TeleInfoDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            TeleInfoDialog dlg = mDlg.get();
            if(dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }
}
