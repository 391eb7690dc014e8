/*
 * Dashboard widget that links a set of output switches to a set of input security sensors: tapping
 * its icon pulses or switches on each chosen switch, and the icon shows whether any chosen sensor
 * is tripped. configure() chains two chooser dialogs, switches first and then sensors, and stores
 * each confirmed selection as a JSON list of unique ids under the "devs" and "sens" params.
 * onAttachedToWindow reads those params back into mDevices and mSensors and registers the widget
 * as observer of each device; onDetachedFromWindow removes those observers. updateWidget counts
 * tripped sensors to pick the ViewSwitcher child, and icons come either from a built-in index or
 * from a custom URL per child.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppLog;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeInOutPulseDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {
	private static final String TAG = "IH_WidgetCompositeInOutPulseDash";

	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_in_out_pulse_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_in_out_pulse_dash_desc;

	public WidgetCompositeInOutPulseDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Utility function in charge of pulsing (or switching on) every switch in mDevices
	 * @param state Not used
	 */
	private void switchThemAll(boolean state) {
		// Null entries and devices that are not DevSwitch are skipped; the 100 ms pause follows
		// each switch only, so five switches add five pauses.
		for (final IHDevice dev : mDevices) {
			if (dev == null) continue;
			if (dev instanceof DevSwitch) {
                final DevSwitch sdev = (DevSwitch) dev;
                // Pulseable switches get a pulse; the others are only ever set on, because the
                // state argument is never read.
                if (sdev.isPulseable()) {
                    sdev.sendPulseToBox();
                } else {
                    sdev.setStatusFromUI(true);
                }
                // Short pause between two requests
                AppLog.sleepMillis(100);
			}
		}
		// The toast is shown once after the loop, even when no switch was handled.
		Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_multi_pulse), Toast.LENGTH_SHORT).show();
	}

    // --- Icon related method --------------------------------------------------------------------

	@Override
	public void changeIconDefault() {
		// In default case (no custom icon specified by user), reset the default resource
		changeIcons(DashIconChooserDialog.getIconIdxFromResource(ResourceIds.DrawableRes.wid2_door_closed));
	}

	@Override
	public void changeIcons(int icon) {
		// Returns early when iconUnChanged reports the same index, so neither image is reloaded.
		if (iconUnChanged(icon)) {
            return;
        }

		ImageView switcher_active = findViewById(ResourceIds.ViewIds.wid2_door_open);
		ImageView switcher_inactive = findViewById(ResourceIds.ViewIds.wid2_door_closed);

		// Both views must be present, otherwise neither image is loaded; variant 1 goes to the
		// open view and variant 0 to the closed view.
		if ((switcher_active != null) && (switcher_inactive != null)) {
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 1)).noFade().into(switcher_active);
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(switcher_inactive);
		}
	}

	@Override
	public void changeIcons(Uri url, int iconresourceId) {
		ImageView v = null;

		// Loads one custom image: iconresourceId 1 selects the open view and 0 the closed view;
		// any other value, or a null url, loads nothing.
		if (iconUnChanged(url, iconresourceId)) {
            return;
        }

		// TODO : Turn that into a switch()
		if (iconresourceId == 1) {
            v = findViewById(ResourceIds.ViewIds.wid2_door_open);
        } else if (iconresourceId == 0) {
            v = findViewById(ResourceIds.ViewIds.wid2_door_closed);
        }

		if ((v != null) && (url != null)) {
            mIHm.getDashIconsPicassoDownloader().load(url).noFade().into(v);
        }
	}

    /**
	 * Configure the widget. It displays a dialog to choose the output switches, then a second
	 * one to choose the input sensors. Each confirmed selection is saved with
	 * saveAndReloadDashDefs().
	 */
	@Override
	public void configure() {
		// Ids of the switches currently held, passed to the switch chooser; the sensor ids below
		// go to the sensor chooser the same way.
		ArrayList<String> deviceList = new ArrayList<>();
		for (IHDevice dev : mDevices) {
			deviceList.add(dev.getUniqueId());
		}

		// Select sensor
		ArrayList<String> sensorList = new ArrayList<>();
		for (IHDevice dev : mSensors) {
			sensorList.add(dev.getUniqueId());
		}

		// The sensor dialog is built first but is only shown from the switch dialog's dismiss
		// listener, so cancelling the switch choice also skips the sensor choice.
		final DeviceChooserDialog devselectDialog2 = new DeviceChooserDialog(activity, ASecuritySensor.class, sensorList, "Select INPUT Sensors");
		devselectDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only a confirmed dialog with a non-null selection replaces the sensors;
				// otherwise mSensors and its observers are left as they were.
				if (((DeviceChooserDialog) dialog).isConfirmed() && ((DeviceChooserDialog) dialog).getSelectedIds() != null) {
					IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();

					// Empty list of sensors
					for (IHDevice dev : mSensors) {
						// Each old sensor gives back its connector focus and drops this widget as
						// observer before the list is cleared, so deselected sensors stop sending
						// updates.
						dev.getConnector().decreaseFocusCount();
						dev.deleteObserver(WidgetCompositeInOutPulseDash.this);
					}
					mSensors.clear();
					// Ids that findDeviceFromUniqueID cannot resolve are left out of mSensors, but
					// the raw selection is what gets saved, so such ids stay in the "sens" param.
					for (String id : ((DeviceChooserDialog) dialog).getSelectedIds()) {
						IHDevice selectedDev = ihm.findDeviceFromUniqueID(id);
						if (selectedDev != null) {
							mSensors.add(selectedDev);
							selectedDev.addObserver(WidgetCompositeInOutPulseDash.this);
						}
					}

					// Save list of sensors
					ObjectMapper mapper = AppLog.createMapper();
					try {
						// A serialization failure is only logged; saveAndReloadDashDefs still
						// runs.
						setDashWidgetParam("sens", mapper.writeValueAsString(((DeviceChooserDialog) dialog).getSelectedIds()));
					} catch (Exception e) {
						AppLog.logWarnWithError(TAG, "Could not write composite list", e);
					}
					saveAndReloadDashDefs();
				}
			}
		});

		// Select switches
		DeviceChooserDialog devselectDialog = new DeviceChooserDialog(activity, DevSwitch.class, deviceList, "Select OUTPUT Switches");
		devselectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((DeviceChooserDialog) dialog).isConfirmed()) {
					if (((DeviceChooserDialog) dialog).getSelectedIds() != null) {
						IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();

						// Empty list of switches
						for (IHDevice dev : mDevices) {
							// Same release as for sensors: focus count decreased and observer
							// removed for each old switch before the list is rebuilt.
							dev.getConnector().decreaseFocusCount();
							dev.deleteObserver(WidgetCompositeInOutPulseDash.this);
						}
						mDevices.clear();

						for (String sid : ((DeviceChooserDialog) dialog).getSelectedIds()) {
							IHDevice sw = ihm.findDeviceFromUniqueID(sid);
							if (sw != null) {
								mDevices.add(sw);
								sw.addObserver(WidgetCompositeInOutPulseDash.this);
							}
						}

						// Save list of switches
						ObjectMapper mapper = AppLog.createMapper();
						try {
							setDashWidgetParam("devs", mapper.writeValueAsString(((DeviceChooserDialog) dialog).getSelectedIds()));
						} catch (Exception e) {
							AppLog.logWarnWithError(TAG, "Could not write composite list", e);
						}
						// Switches are saved before the sensor dialog opens, so this choice
						// persists even if the sensor dialog is then cancelled.
						saveAndReloadDashDefs();

						// Display second dialog
						devselectDialog2.show();
					}
				}
			}
		});
		devselectDialog.show();
	}

    @Override
    protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// setupWidget runs before the params are read and the device lists rebuilt.
		setupWidget();

		// Scan params to retrieve the list of devices associated to the composite
		if (mParams != null) {
			IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
			if (mParams.get("devs") != null) {
				ObjectMapper mapper = AppLog.createMapper();
				List<String> dList = null;
				try {
					// Parses a JSON array of ids such as ["a","b"] into a list; on failure dList
					// stays null and mDevices is kept unchanged.
					dList = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {});
				} catch (Exception e) {
					AppLog.logWarnWithError(TAG, "Could not read list of composite sw", e);
				}
				if (dList != null) {
					// The list is cleared only after a successful parse, so a bad param never
					// empties an existing selection.
					mDevices.clear();
					for (String did : dList) {
						IHDevice selectedDev = ihm.findDeviceFromUniqueID(did);
						if (selectedDev != null) {
							AppLog.logDebug(TAG, "Adding device to composite : " + selectedDev.getName());
							mDevices.add(selectedDev);
							selectedDev.addObserver(this);
						}
					}
				}
			}
			if (mParams.get("sens") != null) {
				ObjectMapper mapper = AppLog.createMapper();
				List<String> sList = null;
				try {
					// Same parsing for sensors: a failure leaves sList null and mSensors
					// untouched.
					sList = mapper.readValue(mParams.get("sens"), new TypeReference<List<String>>() {});
				} catch (Exception e) {
					AppLog.logWarnWithError(TAG, "Could not read list of composite sw", e);
				}
				if (sList != null) {
					mSensors.clear();
					for (String sid : sList) {
						IHDevice selectedDev = ihm.findDeviceFromUniqueID(sid);
						if (selectedDev != null) {
							AppLog.logDebug(TAG, "Adding device to composite : " + selectedDev.getName());
							mSensors.add(selectedDev);
							selectedDev.addObserver(this);
						}
					}
				}
			}
			if (mParams.get("name") != null) {
				// A stored "name" param overrides mName; it is shown below only outside demo mode.
				this.mName = mParams.get("name");
			}
		}
		// Handle focus if the widget already has it
		if (this.hasFocus) {
			// Replays the focus handling when the widget already had focus before being attached.
			onWidFocusGet();
		}

        // Verify nr of switches and sensors
        if (!isDemoMode && (mDevices.size() == 0 || mSensors.size() == 0)) {
            AppLog.logWarn(TAG, "No associated switch and/or sensor");
            this.unavailableWidget(ResourceIds.StringIds.msg_dash_in_out_pulse_devices);
        } else {
			DashWidgetDef ddef = this.getDashWidgetDef();
			if (ddef != null) {
				// A non-negative icon index wins over a custom icon file; with neither, the
				// layout's own images stay.
				if ((ddef.iconRsc != null) && (ddef.iconRsc >= 0)) {
					this.changeIcons(this.getDashWidgetDef().iconRsc);
				} else if ((ddef.iconFile != null) && (!ddef.iconFile.equals(""))) {
					this.setAllCustomIcons();
				}
			}
        }

        // Reset device name
        TextView tv = findViewById(ResourceIds.ViewIds.device_name);
        if (tv != null) {
            // Demo mode always shows the default name, even when a name param is set.
            if (!isDemoMode && (this.mName != null)) {
                tv.setText(this.mName);
            } else {
                tv.setText(getContext().getString(ResourceIds.StringIds.widget_compo_in_out_pulse_dash_default_name));
            }
        }
        if (mParams != null && mParams.get("showname") != null) {
            // Only the exact string "false" hides the name; any other value keeps it visible.
            if (mParams.get("showname").equals("false")) {
                View tv2 = findViewById(ResourceIds.ViewIds.device_name);
                if (tv2 != null) {
                    tv2.setVisibility(View.GONE);
                }
            }
        }

        final ViewSwitcher switcher = findViewById(ResourceIds.ViewIds.iconswitcher);
        // Click handlers are attached only outside demo mode and only when the switcher exists.
        if ((!isDemoMode) && (switcher != null)) {
			switcher.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
		                // The tap goes through askConfirmationIfNeeded: on confirmation the action
		                // is tracked and then every switch is triggered; cancelling does nothing.
		                askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
				                @Override
				                public void performAction() {
					                trackWidgetAction();
					                switchThemAll(true);
				                }

				                @Override
				                public void cancelAction() {
				                }
			                }
		                );
                }
            });

			// Spawn popup menu when long-clicking on icon on this widget
			switcher.setOnLongClickListener(new OnLongClickListener() { @Override
	        public boolean onLongClick(View v) {
		        // Set this widget as the current one before showing the popup menu
		        ((DashboardActivity) activity).draggedWidget = WidgetCompositeInOutPulseDash.this;
		        showPopupMenu();
		        return true;
	        }
			});
        }
		// Initial refresh
		updateWidget();
	}

    @Override
	protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
		// Stops observing the switches and sensors registered in onAttachedToWindow.
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice dev : mDevices) {
				dev.deleteObserver(this);
				AppLog.logDebug(TAG, "Removing observer");
			}
		}
		if (mSensors != null && mSensors.size() > 0) {
			for (IHDevice dev : mSensors) {
				dev.deleteObserver(this);
				AppLog.logDebug(TAG, "Removing observer");
			}
		}
	}

    @Override
	public void enterEditMode(View.OnTouchListener gl) {
		final ViewSwitcher switcher = findViewById(ResourceIds.ViewIds.iconswitcher);
		if (switcher != null) {
			// With clicks disabled, taps and long presses no longer trigger the switches or the
			// popup while the dashboard is being edited.
			switcher.setClickable(false);
			switcher.setLongClickable(false);
		}
		super.enterEditMode(gl);
    }

	/**
	 * Updates the displayed icon from the number of tripped sensors.
	 */
    @Override
	public void updateWidget() {
		// Update count
		int idx = 0;
		// Counts sensors whose isTripped() is TRUE; null entries, non-ASecuritySensor devices and
		// a null result are not counted.
		if ((mSensors != null) && (mSensors.size() > 0)) {
			for (IHDevice dev : mSensors) {
	            if (dev != null) {
		            if (dev instanceof ASecuritySensor) {
		               Boolean res = ((ASecuritySensor) dev).isTripped();
		               if (res != null) {
		                  if (res) {
		                     idx++;
		                  }
		               }
		            }
		        }
		    }
	    }

		// Invert and set icon
		int disp = 1;
		// Example: two tripped sensors with invertIcons false gives (true == false), so disp stays
		// 1; no tripped sensor gives disp 0, and invertIcons swaps the two cases.
		if ((idx > 0) == invertIcons) {
			disp = 0;
		}

		// Display appropriate resources depending on display status
		ViewSwitcher mSwitcher = findViewById(ResourceIds.ViewIds.iconswitcher);
		if (mSwitcher != null) {
			// The child is changed only when it differs, avoiding a redundant switch on each
			// update.
			if (mSwitcher.getDisplayedChild() != disp) {
				mSwitcher.setDisplayedChild(disp);
			}
		}
    }

	@Override
	public boolean isActionWidget() {
		// Always reports this widget as an action widget.
		return true;
	}
}
