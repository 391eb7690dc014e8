/*
 * Popup dialog for a shutter: a 0–100 position bar plus up, down and stop buttons and optional
 * pulse buttons, each sending one command to the device and mostly followed by a toast. onCreate
 * builds the view, sets the bar from the device, hides the buttons the device does not support and
 * attaches the listeners. The dialog observes the device between onStart and onStop. Notifications
 * are posted through a Handler, so updateValues moves the bar on that handler's thread.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class ShutterDialog extends PopupDialog implements View.OnClickListener, Observer {
	/** Log TAG */
	private static final String TAG = "IH_ShutterDialog";
	
	/** Device object */
	private DevShutter device = null;
	/**
	 * Created in the constructor, so it delivers on the Looper of the thread that built the
	 * dialog.
	 */
	private DlgUpdateHandler mUpdateHandler;
	
	public ShutterDialog(IHDevActivity activity, DevShutter device) {
		super (activity);
		this.device = device;
		mUpdateHandler = new DlgUpdateHandler(this);
	}
	
	/** Refresh GUI */
	private void updateValues() {
		// Looks the bar up on every call and does nothing if it is absent. An unknown (null)
		// position shows as 0.
		SeekBar dimBar = (SeekBar) findViewById(ViewIds.dimmer_bar);
		if(dimBar != null) {
			dimBar.setProgress(device.getPosition() != null ? device.getPosition().intValue() : 0);
		}
	}
	
	protected void handleMessage(Message msg) {
		IHUtils.logWarn(TAG, "Device Triggered Updating values");
		// Update GUI
		updateValues();
	}

	/** On-click behavior for buttons */
	@Override
	public void onClick(View v) {
		// Button behaviors
		if(v.getId() == ViewIds.button_down) {
			// Down drives the position to 0 and up drives it to 100, which matches the bar's range
			// set in onCreate.
			device.setPositionFromUI(0);
			Toast.makeText(getContext(), getContext().getString(StringIds.toast_shutter_closing, device.getName()), Toast.LENGTH_SHORT).show();
		}
		else if(v.getId() == ViewIds.button_down_pulse) {
			// The pulse buttons pass 2 (down) and 1 (up) to doPulseFromUI and show no toast.
			device.doPulseFromUI(2);
		}
		else if(v.getId() == ViewIds.button_up) {
			device.setPositionFromUI(100);
			Toast.makeText(getContext(), getContext().getString(StringIds.toast_shutter_opening, device.getName()), Toast.LENGTH_SHORT).show();
		}
		else if(v.getId() == ViewIds.button_up_pulse) {
			device.doPulseFromUI(1);
		}
		else if(v.getId() == ViewIds.button_stop) {
			device.doStopFromUI();
			Toast.makeText(getContext(), getContext().getString(StringIds.toast_shutter_stopping, device.getName()), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		/** Create the dialog box */
		setIcon(DrawableRes.wid_shutter);
		setCancelable(false);
		setTitle(device.getName());
		setButton(BUTTON_NEGATIVE, activity.getResources().getString(StringIds.menu_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView layout = (ScrollView) inflater.inflate(LayoutIds.dialog_shutter, null);
		int padding = (int) IHUtils.dpToPixels(10, getContext());
		setView(layout,padding,padding,padding,0);
		// Title, button and view are set before super.onCreate, and every dialog findViewById call
		// comes after it.
		super.onCreate(savedInstanceState);

		SeekBar dimBar = (SeekBar) findViewById(ViewIds.dimmer_bar);
		// A maximum of 100 puts the bar's progress on the same scale as the positions the buttons
		// send.
		dimBar.setMax(100);
		dimBar.setProgress(device.getPosition() != null ? device.getPosition().intValue() : 0);

		/** Listen on dimmer bar changes */
		dimBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends only when the drag ends. The toast then reads the position back from the
				// device: closing text at 0, opening text at 100, and the percentage otherwise.
				device.setPositionFromUI(seekBar.getProgress());
				if(device.getPosition() == 0) {
					Toast.makeText(getContext(), getContext().getString(StringIds.toast_shutter_closing, device.getName()), Toast.LENGTH_SHORT).show();
				} else if(device.getPosition() == 100) {
					Toast.makeText(getContext(), getContext().getString(StringIds.toast_shutter_opening, device.getName()), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), getContext().getString(StringIds.toast_shutter, device.getName(), device.getPosition()), Toast.LENGTH_SHORT).show();
				}
			}			
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}			
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		/** Buttons */
		Button btnDown = (Button) findViewById(ViewIds.button_down);
		Button btnDownPulse = (Button) findViewById(ViewIds.button_down_pulse);
		Button btnUp = (Button) findViewById(ViewIds.button_up);
		Button btnUpPulse = (Button) findViewById(ViewIds.button_up_pulse);
		Button btnStop = (Button) findViewById(ViewIds.button_stop);
		btnUp.setOnClickListener(this);
		btnDown.setOnClickListener(this);
		// Pulse and stop buttons get a listener only when the device supports them and are hidden
		// otherwise, so onClick sees their ids only for capable devices.
		if(device.isPulseCapable()) {
			btnUpPulse.setOnClickListener(this);
			btnDownPulse.setOnClickListener(this);
		} else {
			btnUpPulse.setVisibility(View.GONE);
			btnDownPulse.setVisibility(View.GONE);
		}
		if(device.isStopCapable()) {
			btnStop.setOnClickListener(this);
		} else {
			btnStop.setVisibility(View.GONE);
		}

		/** Listen for device changes */
		device.addObserver(this);
	}

	@Override
	protected void onStart() {
		// Pairs with onStop, so device notifications refresh the bar only while the dialog is
		// started.
		super.onStart();
		/** Listen for device changes again when the dialog is shown again */
		device.addObserver(this);
	}

	@Override
	protected void onStop() {
		/** Stop listening for device changes while the dialog is not shown */
		device.deleteObserver(this);
		super.onStop();
	}

    @Override
    public void update(Observable observable, Object data) {
        // Notifications arrive on whatever thread notifies the observers, so the refresh is handed
        // to the handler instead of touching the bar here.
        Message message = new Message();
        mUpdateHandler.sendMessage(message);
    }

    // Forwards update messages to the dialog, holding it only weakly
    private static class DlgUpdateHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the dialog alive; messages are
         * ignored once the dialog is collected.
         */
        private final WeakReference<ShutterDialog> mDlg;

        DlgUpdateHandler(ShutterDialog dlg) {
            mDlg = new WeakReference<ShutterDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            ShutterDialog dlg = mDlg.get();
            if(dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }
}
