/*
 * Popup dialog for setting an RGB light's colour, its optional white channel and its optional
 * brightness, which also shows changes that the device reports. onCreate inflates the layout,
 * hides the rows the device can't use, wires the picker, the saturation bar and the seek bars, and
 * then registers as an Observer of the device. Each finished gesture packs the controls into one
 * int with RGB in the low 24 bits, or into a dim value, and sends it to the device. Device
 * notifications are posted through a Handler. The Handler then calls updateValues, which refreshes
 * the controls unless the user is touching one. The observer is removed when the dialog is
 * dismissed.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHSeekBar;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class RGBLightDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {

	private static final String TAG = "IH_RGBLightDialog";
	private DevRGBLight device = null;
	private ColorPicker picker = null;
	private IHSeekBar brightnessBar = null;
	private IHSeekBar whiteBar = null;
	private SaturationBar satBar = null;
	/**
	 * Created in the constructor, so as a no-argument Handler it delivers messages on the Looper
	 * of the thread that built the dialog.
	 */
	private DlgUpdateHandler mUpdateHandler;

	public RGBLightDialog(IHDevActivity activity, DevRGBLight device) {
		super(activity);
		this.device = device;
		mUpdateHandler = new DlgUpdateHandler(this);
	}
	
	/**
	 * The picker's RGB goes in the low 24 bits and the white level in the top byte, scaled from
	 * the 0–100 bar. For example, progress 50 gives 50*255/100 = 127, so 0x7F is the top byte.
	 * Without a white channel the top byte is forced to 0xFF.
	 */
	private void changeColor() {
		int color = picker.getColor();
		int rgbColor = color & 0x00FFFFFF;
		if(device.hasWhiteChannel()) {
			int whiteProgress = whiteBar.getProgress();
			whiteProgress = (whiteProgress * 255 / 100); 
			rgbColor |= whiteProgress<<24;
		} else {
			rgbColor |= 0xFF000000;
		}
		changeColor(rgbColor);
	}

	private void changeColor(int newColor) {		
		IHUtils.logDebug(TAG, "Changing color to "+String.format("#%08X", (0xFFFFFFFF & newColor) ));
		device.setColorValueFromUI(newColor);		
		Toast.makeText(getContext(), 
				getContext().getString(StringIds.toast_rgblight, device.getName()), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies device state back into the controls. It is skipped entirely while any control is
	 * being dragged or touched, so a notification never moves a control under the user's finger.
	 */
	private void updateValues() {
		boolean userHandled = (picker != null && picker.isUserDragging()) || (satBar != null && satBar.isUserDragging())
				|| (whiteBar != null && whiteBar.getTouching()) || (brightnessBar != null && brightnessBar.getTouching()); 
		if(!userHandled) {
			if(device.getColor() != null && picker != null) {
				// The picker always gets the RGB part made fully opaque, because the top byte
				// belongs to the white bar instead.
				Integer newColor = 0xFF000000 | device.getColor()&0x00FFFFFF;
				picker.setColor(newColor);
			}

			if(device.hasWhiteChannel() && whiteBar != null && device.getColor() != null) {
				Integer whiteChan = device.getColor() & 0xFF000000;
				// Reverses the scaling in changeColor: a top byte of 127 gives 127*100/255 = 49,
				// so integer division can show one step below the value that was sent.
				Integer whiteVal = (whiteChan>>>24)*100/255;
				whiteBar.setProgress(whiteVal);
			}

			if(device instanceof IDimmableDevice && ((IDimmableDevice) device).getDimValue() != null && brightnessBar != null) {
				Integer val = ((IDimmableDevice) device).getDimValue();
				brightnessBar.setProgress(val);
			}
		}
	}

	/**
	 * Sends the bar's current progress, and is called only when a drag on the brightness bar ends.
	 */
	public void changeBrightness() {
		changeBrightness(brightnessBar.getProgress());
	}
	
	/**
	 * Does nothing for devices that are not IDimmableDevice; for those devices onCreate also hides
	 * the brightness row.
	 */
	public void changeBrightness(int newBrightness) {
		if (device instanceof IDimmableDevice) {
			IHUtils.logDebug(TAG, "Changing brightness to "+newBrightness);
            ((IDimmableDevice) device).setDimValueFromUI(newBrightness);

            Toast.makeText(getContext(), getContext().getString(StringIds.toast_dimmer, device.getName(), newBrightness), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the handler's thread, once for each device notification.
	 */
	protected void handleMessage(Message msg) {
		IHUtils.logDebug(TAG, "Device Triggered Updating values");
		// Update GUI
		updateValues();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Create the dialog box
		setIcon(DrawableRes.wid_light);
		setCancelable(false);
		setTitle(device.getName());
		setButton(BUTTON_NEGATIVE, activity.getResources().getString(StringIds.menu_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// Set custom View
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView layout = (ScrollView) inflater.inflate(LayoutIds.dialog_rgblight, null);
		int padding = (int) IHUtils.dpToPixels(10, getContext());
		// The title, button and view are set before super.onCreate runs, and the view lookups
		// below come after it.
		setView(layout,padding,padding,padding,0);

		super.onCreate(savedInstanceState);
		
		// Unusable rows are only hidden, so the lookups below still find every bar and its
		// listener can still be attached.
		if(!(device instanceof IDimmableDevice)) {
			View dimLine = layout.findViewById(ViewIds.dimline);
			dimLine.setVisibility(View.GONE);
		}
		if(!device.hasWhiteChannel()) {
			View whiteLine = layout.findViewById(ViewIds.whiteline);
			whiteLine.setVisibility(View.GONE);
		}

		picker = (ColorPicker) layout.findViewById(ViewIds.picker);
		picker.setShowOldCenterColor(false);
		satBar = (SaturationBar) layout.findViewById(ViewIds.saturationbar);
		brightnessBar = (IHSeekBar) layout.findViewById(ViewIds.brightnessbar);
		whiteBar = (IHSeekBar) layout.findViewById(ViewIds.whitebar);
		// Links the saturation bar to the picker, so both edit the same colour.
		picker.addSaturationBar(satBar);
		// Controls are filled from the device before any listener is attached.
		updateValues();
		setOnDismissListener(this);

		// Listeners
		picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				changeColor();
			}
		});
		// The brightness and white bars send only on release, so one drag produces one command
		// rather than one per progress step.
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				changeBrightness();
			}			
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}			
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		whiteBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				changeColor();
			}			
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}			
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// The colour is sent when the finger lifts (ACTION_UP). Returning false leaves the bar to
		// handle the touch itself.
		satBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked() == MotionEvent.ACTION_UP) {
					changeColor();
				}
				return false;
			}
		});

		// Registered last, once every control exists. onDismiss removes it.
		device.addObserver(this);
	}

	@Override public void onDismiss(DialogInterface dialog) {
		device.deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// java.util.Observable notifies on the caller's thread, so the refresh is handed to the
		// handler instead of touching views here.
		Message message = new Message();
		mUpdateHandler.sendMessage(message);
	}

	// Forwards update messages to the dialog, holding it only weakly
	private static class DlgUpdateHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a dismissed dialog alive; messages
		 * that arrive after the dialog is collected are dropped.
		 */
		private final WeakReference<RGBLightDialog> mDlg;

		DlgUpdateHandler(RGBLightDialog dlg) {
			mDlg = new WeakReference<RGBLightDialog>(dlg);
		}

		@Override
		public void handleMessage(Message msg) {
			RGBLightDialog dlg = mDlg.get();
			if(dlg != null) {
				dlg.handleMessage(msg);
			}
		}
	}
}
