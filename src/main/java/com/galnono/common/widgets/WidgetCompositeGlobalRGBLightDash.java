/*
 * Dashboard widget that controls a chosen set of RGB lights as one group, using an on/off button
 * pair, a color wheel with a saturation bar, a brightness bar and an optional white-channel bar.
 * onAttachedToWindow rebuilds mDevices from the JSON id list in the "devs" parameter, registers
 * this widget as an observer of each device, hides bars that no linked device can use, and wires
 * the controls. Each control leads to the switch, brightness or color method, which asks for
 * confirmation if needed and then walks mDevices on a background task, pausing 100 ms after each
 * device. configure replaces the device list, stores the new ids and reloads the dashboard, and
 * updateWidget restyles the buttons from the devices' status.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalRGBLightDash extends IHDashCompositeWidget implements IWidgetConfigurable {
	
	/**
	 * Layout and description string resources for this widget type, held in static fields so they
	 * can be read without an instance.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_globalrgblight_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_globalrgblight_dash_desc;
	
	private static final String TAG = "IH_WidgetCompositeGlobalRGBLightDash";
	
	/**
	 * The picker and the two bars are looked up in onAttachedToWindow. mHasWhiteChannel stays true
	 * only if every linked device reports a white channel, and it decides how changeAllColor fills
	 * the top byte of the color.
	 */
	private ColorPickerWithText picker;
	private SeekBar brightBar;
	private SeekBar whiteBar;
	private boolean mHasWhiteChannel;
	
	public WidgetCompositeGlobalRGBLightDash(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mName = "Global RGB";
	}

	/*
	 * Multi-device methods
	 */
	
	/**
	 * Switch ON or OFF all the devices from the list.
	 * @param status
	 */
	private void switchThemAll(final boolean status) {
		// status is final so the anonymous action and the background task can still read it after
		// this method returns. The loop runs off the UI thread and skips null entries and anything
		// that is not a DevRGBLight.
		askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
			
			public void performAction() {
				new IHAsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						for (IHDevice dev : mDevices) {
							if (dev != null && (dev instanceof DevRGBLight)) {
								((DevRGBLight) dev).setStatusFromUI(status);
								// Pauses 100 ms between devices so their commands go out one at a
								// time, spaced apart.
								IHUtils.sleepMillis(100);
							}
						}
						return null;
					}
				}.launch();
				
				// The count is mDevices.size(), which includes any entries the loop skipped. The
				// toast appears as soon as the task is launched, before the devices have been
				// switched.
				Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switchall, mDevices.size(), status?"ON":"OFF"), Toast.LENGTH_SHORT).show();
				trackWidgetAction();
			}

			// Declining the confirmation sends nothing.
			public void cancelAction() {
				return;
			}
		});
	}
	
	/**
	 * Sends the brightness bar's current progress. The touch listener calls this when the finger
	 * is lifted.
	 */
	public void changeAllBrightness() {
		changeAllBrightness(brightBar.getProgress());
	}
	
	/**
	 * Change the brightness of all devices of the list.
	 * @param br
	 */
	public void changeAllBrightness(final int br) {
		askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
			
			public void performAction() {
				IHUtils.logDebug(TAG, "Changing brightness to " + br);
		
				new IHAsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						for (IHDevice dev : mDevices) {
							// Only entries that are both IDimmableDevice and DevRGBLight receive
							// the value. Other entries are passed over without notice.
							if (dev instanceof IDimmableDevice && dev != null && (dev instanceof DevRGBLight)) {
								((IDimmableDevice) dev).setDimValueFromUI(br);
								IHUtils.sleepMillis(100);
							}
						}
						return null;
					}
				}.launch();
				
				Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_brightnessall, mDevices.size()), Toast.LENGTH_SHORT).show();
				trackWidgetAction();
			}

			public void cancelAction() {
				return;
			}
		});
	}
	
	public void changeAllColor() {
		// Keeps the picker's RGB bytes and drops its alpha byte, so the top byte can carry the
		// white level instead.
		int color = picker.getColor() & 0x00FFFFFF;
		
		if (mHasWhiteChannel) {
			// Treats white progress as a percentage scaled to 0..255. For example, progress 50
			// gives 50*255/100 = 127, which becomes 0x7F000000; with red 0xFF0000 the result is
			// 0x7FFF0000.
			color |= (whiteBar.getProgress()*255/100) << 24;
		} else {
			// When some device has no white channel, the top byte is set to 0xFF.
			color |= 0xFF << 24;
		}
		
		changeAllColor(color);
	}
	
	/**
	 * Change the color of all devices of the list.
	 * @param color
	 */
	public void changeAllColor(final int color) {
		askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
			
			public void performAction() {
				// %08X prints all four bytes, including the white/alpha byte, so 0x7FFF0000 is
				// logged as #7FFF0000.
				IHUtils.logDebug(TAG, "Changing color to " + String.format("#%08X", (0xFFFFFFFF & color)));
				new IHAsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						for (IHDevice dev : mDevices) {
							if (dev != null && (dev instanceof DevRGBLight)) {
								((DevRGBLight) dev).setColorValueFromUI(color);
								IHUtils.sleepMillis(100);
							}
						}
						return null;
					}
				}.launch();
				
				Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_colorall, mDevices.size()), Toast.LENGTH_SHORT).show();
				trackWidgetAction();
			}

			public void cancelAction() {
				return;
			}
		});
	}
	
	@Override
	public void configure() {
		// Collects the current ids so the chooser can preselect them. The chooser is limited to
		// DevRGBLight devices.
		ArrayList<String> devIds = new ArrayList<String>();
		for (IHDevice d: mDevices) {
			devIds.add(d.getUniqueId());
		}
		DeviceChooserDialog ch = new DeviceChooserDialog(activity, DevRGBLight.class, devIds);
		ch.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				DeviceChooserDialog ch = (DeviceChooserDialog) dialog;
				// Nothing changes unless the dialog was confirmed with a non-null selection.
				if (ch.isConfirmed()) {
					if (ch.getSelectedIds() != null) {
						IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
						for (IHDevice d: mDevices) {
							// Each old device drops a focus count on its connector and loses this
							// observer before the list is cleared, so it stops notifying this
							// widget.
							d.getConnector().decreaseFocusCount();
							d.deleteObserver(WidgetCompositeGlobalRGBLightDash.this);
						}
						mDevices.clear();
						for (String id : ch.getSelectedIds()) {
							// Ids with no matching device are skipped here, but every selected id
							// is still written to "devs".
							IHDevice d = ihm.findDeviceFromUniqueID(id);
							if (d != null) {
								mDevices.add(d);
								d.addObserver(WidgetCompositeGlobalRGBLightDash.this);
							}
						}
						ObjectMapper mapper = IHUtils.createMapper();
						try {
							setDashWidgetParam("devs", mapper.writeValueAsString(ch.getSelectedIds()));
						} catch(Exception ex) {
							IHUtils.logWarnWithError(TAG, "Could not write composite list", ex);
						}
						// Persists the new "devs" value and reloads the dashboards, which
						// re-attaches the widget with the new list.
						saveAndReloadDashDefs();
					}
				}
			}
		});
		ch.show();
	}

	@Override
	public void enterEditMode(View.OnTouchListener touchListener) {
		// Edit mode disables every control so a touch meant to move or edit the widget sends no
		// device command. The views are looked up locally and null-checked before the touch
		// listener is passed to the superclass.
		Button b1 = (Button) this.findViewById(ResourceIds.ViewIds.sw_on);
		Button b2 = (Button) this.findViewById(ResourceIds.ViewIds.sw_off);
		SaturationBar satBar = (SaturationBar) this.findViewById(ResourceIds.ViewIds.satBar);
		SeekBar brightBar = (SeekBar) this.findViewById(ResourceIds.ViewIds.brightnessbar);
		SeekBar whiteBar = (SeekBar) this.findViewById(ResourceIds.ViewIds.whitebar);
		ColorPickerWithText picker = (ColorPickerWithText) this.findViewById(ResourceIds.ViewIds.picker);
		
		if (b1 != null) {
			b1.setClickable(false);
			b1.setLongClickable(false);
		}
		if (b2 != null) {
			b2.setClickable(false);
			b2.setLongClickable(false);
		}
		
		if (satBar != null) {
			satBar.setEnabled(false);
		}
		
		if (brightBar != null) {
			brightBar.setEnabled(false);
		}
		
		if (whiteBar != null) {
			whiteBar.setEnabled(false);
		}
		
		if (picker != null) {
			picker.setEnabled(false);
		}
		
		super.enterEditMode(touchListener);
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// setupWidget runs before the parameters are parsed and the views are read.
		this.setupWidget();
		
		/* Parse parameters */
		if (mParams != null) {
			if (null != mParams.get("devs")) {
				ObjectMapper mapper = IHUtils.createMapper();
				
				// Read list of sub-devices for this composite dev
				List<String> swList = null;
				try {
					// "devs" holds a JSON array of unique ids, for example ["id1","id2"]. If
					// parsing fails, only a log entry is written and mDevices is not rebuilt.
					swList = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>(){});
				} catch (Exception ex) {
					IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", ex);
				}
				
				// Use the list of sub-devices to create list of IHDevices
				if (swList != null) {
					IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
					// mHasWhiteChannel starts true and is cleared by the first device without a
					// white channel. hasDimmable becomes true if any found device is dimmable.
					mHasWhiteChannel = true;
					boolean hasDimmable = false;
					
					mDevices.clear();
					for (String id: swList) {
						IHDevice d = ihm.findDeviceFromUniqueID(id);
						if (d != null) {
							IHUtils.logDebug(TAG, "Adding device to composite : " + d.getName());
							mDevices.add(d);
							d.addObserver(this);
							if (d instanceof IDimmableDevice) {
								hasDimmable = true;
							}
							if (!((DevRGBLight) d).hasWhiteChannel()) {
								mHasWhiteChannel = false;
							}
						}
					}
					
					if (!hasDimmable) {
						try {
							// Any failure here, such as a missing view, is caught and logged
							// rather than aborting the attach.
							this.findViewById(ResourceIds.ViewIds.brightnessbar).setVisibility(View.GONE);
						} catch (Exception ex) {
							IHUtils.logWarnWithError(TAG, "Could not hide brightness bar", ex);
						}
					}
					if (!mHasWhiteChannel) {
						try {
							this.findViewById(ResourceIds.ViewIds.whitebar).setVisibility(View.GONE);
						} catch (Exception ex) {
							IHUtils.logWarnWithError(TAG, "Could not hide white bar", ex);
						}
					}
				}
			}
			if (null != mParams.get("name")) {
				mName = mParams.get("name");
			}
		}
		
		/* Manually updating widget if it has focus */
		if (hasFocus) {
			onWidFocusGet();
		}
		
		/* If nothing is linked, we have to set an error message */
		if ((!isDemoMode) && mDevices.size() == 0) {
			IHUtils.logWarn(TAG, "No associated RGB Light");
			unavailableWidget(ResourceIds.StringIds.msg_dash_comprgb_devices);
		}
		
		/* Fill name field */
		TextView name = (TextView) this.findViewById(ResourceIds.ViewIds.device_name);
		if (name != null) {
			// In demo mode, or when there is no name, a fixed label is shown.
			if (!isDemoMode && mName != null) {
				name.setText(mName);
			} else {
				name.setText("Global RGB Lights Control");
			}
		}
		// The name is hidden only when "showname" is exactly the string "false".
		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View nameContainer = this.findViewById(ResourceIds.ViewIds.device_name);
			if (nameContainer != null) {
				nameContainer.setVisibility(View.GONE);
			}
		}
		
		/* Setup buttons */
		Button b1 = (Button) this.findViewById(ResourceIds.ViewIds.sw_on);
		Button b2 = (Button) this.findViewById(ResourceIds.ViewIds.sw_off);
		SaturationBar satBar = (SaturationBar) this.findViewById(ResourceIds.ViewIds.satBar);
		brightBar = (SeekBar) this.findViewById(ResourceIds.ViewIds.brightnessbar);
		whiteBar = (SeekBar) this.findViewById(ResourceIds.ViewIds.whitebar);
		picker = (ColorPickerWithText) this.findViewById(ResourceIds.ViewIds.picker);
		
		// The controls are wired only outside demo mode and when the buttons and picker exist.
		// Otherwise they stay inert.
		if (!isDemoMode && b1 != null && b2 != null && picker != null && mDevices != null) {
			picker.setShowOldCenterColor(false);
			picker.addSaturationBar(satBar);
			// The center of the picker shows how many devices are linked.
			picker.setTextToDraw( String.valueOf(mDevices.size()) );
			
			picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
				
				public void onColorSelected(int color) {
					// The callback's color argument is ignored. changeAllColor reads the picker
					// again and combines it with the white bar.
					changeAllColor();
				}
			});
			
			brightBar.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View arg0, MotionEvent event) {
					int action = event.getActionMasked();
					// Acting on ACTION_UP sends one command per gesture rather than one per move.
					// Returning false lets the bar still handle the touch itself.
					if (action == MotionEvent.ACTION_UP) {
						changeAllBrightness();
					}
					return false;
				}
			});
			
			whiteBar.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View arg0, MotionEvent event) {
					int action = event.getActionMasked();
					if (action == MotionEvent.ACTION_UP) {
						// The white level travels in the top byte of the color, so a change to the
						// white bar resends the full color.
						changeAllColor();
					}
					return false;
				}
			});
			
			satBar.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View arg0, MotionEvent event) {
					int action = event.getActionMasked();
					if (action == MotionEvent.ACTION_UP) {
						changeAllColor();
					}
					return false;
				}
			});
			
			b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					switchThemAll(true);
				}
			});
			
			b2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					switchThemAll(false);
				}
			});
		}
		
		updateWidget();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Undoes the addObserver calls made in onAttachedToWindow, so detached widgets stop
		// receiving device updates.
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice d: mDevices) {
				d.deleteObserver(this);
				IHUtils.logDebug(TAG, "Removing observer");
			}
		}
	}
	
	@Override
	public void updateWidget() {
		// One device that is on is enough. A null status counts as off.
		boolean atLeastOneDeviceOn = false;
		
		for (IHDevice dev: mDevices) {
			if ((dev instanceof DevRGBLight) && (dev != null)) {
				Boolean status = ((DevRGBLight) dev).getStatus();
				if (status != null && status == true) {
					atLeastOneDeviceOn = true;
					break; // One is enough for this widget
				}
			}
		}
		
		final Button b1 = (Button) this.findViewById(ResourceIds.ViewIds.sw_on);
		final Button b2 = (Button) this.findViewById(ResourceIds.ViewIds.sw_off);
		
		if (b1 != null && b2 != null) {
			// If at least one device is on, ON is bold and green while OFF uses the theme text
			// color. If none is on, OFF is bold and red while ON uses the theme color.
			b1.setTypeface(null, atLeastOneDeviceOn?Typeface.BOLD:Typeface.NORMAL);
			b2.setTypeface(null, atLeastOneDeviceOn?Typeface.NORMAL:Typeface.BOLD);
			int textColor = mIHm.mCurTheme.getTextColor();
			int colorOff = ContextCompat.getColor(mIHm.getContext(), ResourceIds.ColorIds.btn_red);
			int colorOn = ContextCompat.getColor(mIHm.getContext(), ResourceIds.ColorIds.btn_green);
			b1.setTextColor(atLeastOneDeviceOn?colorOn:textColor);
			b2.setTextColor(atLeastOneDeviceOn?textColor:colorOff);
		}
	}
}
