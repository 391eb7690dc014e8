/*
 * Shows up to four sensor readings in one dashboard tile, each slot tied to one device and one of
 * its units. A selection is stored as a string of a device ID and a unit code joined by
 * ##IHSPLIT##. The selections are kept in mUnits and persisted as a JSON list under "devs".
 * onAttachedToWindow inflates the slot layout that matches the entry count, sets each slot's icon,
 * text color and graph click, and hides unused slots. updateWidget then writes each value into the
 * slot numbered in the same order. The configuration dialog replaces the selection and reloads the
 * dashboard definitions.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppLog;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.SensorChooserDialog;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;

import java.util.ArrayList;
import java.util.List;

/** Composite widget that takes care of several sensor devices from the dashboard, each opening its graph. */
public class WidgetCompositeSensorDash extends IHDashCompositeWidget implements IWidgetConfigurable {

	// This widget's resources.
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_sensor_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_sensor_dash_desc;
	
	private static final String TAG = "IH_WidgetCompositeSensorDash";
	
	/** Tracks for composite the list of device & units that we inspect. */
	private ArrayList<String> mUnits = new ArrayList<String>();

	protected boolean valueToUse = false;

	/**
	 * The color last applied to the slot value texts: the widget definition's txtColor if set,
	 * otherwise the theme's text color.
	 */
	private Integer textColor;

	/**
	 * Constructor.
	 * 
	 * @param pContext The context.
	 * @param pAttrs The attributes of the XML tag that is inflating the view.
	 */
	public WidgetCompositeSensorDash(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	/** Configuration of the sub-devices. */
	@Override
	public void configure() {
		
		// Convert device collection to IDs
		ArrayList<String> idSelected = new ArrayList<String>();
		// Pre-selects the current entries in the chooser.
		for(String elt : mUnits) {
			idSelected.add(elt);
		}
		
		ArrayList<Integer> typeFilter = new ArrayList<Integer>();
		// Units filter.
		typeFilter.add(Unit.DATA_TYPE_SOILMOISTURE);
		typeFilter.add(Unit.DATA_TYPE_SPTEMPERATURE);
		
		final SensorChooserDialog alert = new SensorChooserDialog(activity, ADevSensor.class, typeFilter, idSelected);
		alert.setMaxSelected(4);
		
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SensorChooserDialog dlg = (SensorChooserDialog) dialog;
				if (dlg.isConfirmed() && dlg.getSelectedIds() != null) {
					// Check if was confirmed and that at least one thing was selected.
					
					// Release the focus held on the previous devices
					IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
					// Old devices lose this observer and one connector focus count before both
					// lists are cleared and rebuilt.
					for (IHDevice olddev : mDevices) {
						olddev.deleteObserver(WidgetCompositeSensorDash.this);
						olddev.getConnector().decreaseFocusCount();
					}
					mUnits.clear();
					mDevices.clear(); // Vide la liste en cas de maj de config
					
					// Each entry holds a device id and a unit code.
					for (String deviceID : dlg.getSelectedIds()) {
						// The device ID is the part before the separator. The full entry goes into
						// mUnits, and the looked-up device goes into mDevices as returned.
						String[] deviceIDSplit = deviceID.split("##IHSPLIT##");
						IHDevice device = (ihm).findDeviceFromUniqueID(deviceIDSplit[0]); 
						mUnits.add(deviceID);
						
						mDevices.add(device);
						
					}

					// Save the selection.
					ObjectMapper mapper = AppLog.createMapper();
					try {
						// Saved in the same JSON list format that onAttachedToWindow parses.
						String json = mapper.writeValueAsString(dlg.getSelectedIds());
						setDashWidgetParam("devs", json);
					} catch (Exception e) {
						AppLog.logWarnWithError(TAG, "Could not write composite list", e);
					}

					// Save immediately
					saveAndReloadDashDefs();
				}
			}
		});
		alert.show();
		
	}

	@Override
	public void enterEditMode(OnTouchListener pTouchListener) {
		// Disable inners clickable and longclickable to check better the entire item.
		for (int childCpt = 1; childCpt <= 4; childCpt++) {
			// Slots sensor_1 to sensor_4 are found by resource name. Turning off their own click
			// and long click lets touches reach the whole widget while editing.
			LinearLayout child = (LinearLayout) findViewById(getResources().getIdentifier("sensor_" + childCpt, "id", this.getContext().getPackageName()));
			if (child != null) {
				child.setClickable(false);
				child.setLongClickable(false);
			}
		}
		// Call to super.
		super.enterEditMode(pTouchListener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		setupWidget();
		if (mParams != null) {
			// Retrieve the composite list.
			if (mParams.get("devs") != null) {
				ObjectMapper mapper = AppLog.createMapper();
				List<String> deviceList = null;
				try {
					// $ANALYSIS-IGNORE
					deviceList = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {
						});
				} catch (Exception e) {
					AppLog.logWarnWithError(TAG, "Could not read list of composite sw", e);
				}

				// Retrieve devices based on tokens.
				if (deviceList != null) {
					
					LinearLayout sensorList = (LinearLayout) findViewById(ResourceIds.ViewIds.composensor_layout);
					if (sensorList != null) {
						int layoutId = -1;
						// Picks the slot layout from the entry count; for example, 3 entries give
						// three_sensors. A count of 0 or above 4 inflates nothing. Entries are
						// counted before any are skipped below.
						if(deviceList.size() == 1) {
							layoutId = ResourceIds.LayoutIds.single_sensor;
						}else if(deviceList.size() == 2) {
							layoutId = ResourceIds.LayoutIds.two_sensors;
						}else if(deviceList.size() == 3) {
							layoutId = ResourceIds.LayoutIds.three_sensors;
						}else if(deviceList.size() == 4) {
							layoutId = ResourceIds.LayoutIds.four_sensors;
						}
						
						if(layoutId != -1) {
							LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View sensorView = layoutInflater.inflate(layoutId, null);
							sensorList.addView(sensorView, new LinearLayout.LayoutParams(
			                        ViewGroup.LayoutParams.MATCH_PARENT,
			                        ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
							
						}
					}
					
					mUnits.clear();
					mDevices.clear();
					// childcount is the slot number, from 1 to 4, used to build the ids sensor_N,
					// sensor_icon_N and sensor_value_N.
					int childcount = 1;
					for (String uid : deviceList) {
						IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
						
						String[] uidWithUnit = uid.split("##IHSPLIT##");
						// An entry without the separator is skipped and uses up no slot, as in
						// updateWidget.
						if(uidWithUnit.length == 1) {
							continue;
						}
						IHDevice device = (ihm).findDeviceFromUniqueID(uidWithUnit[0]);
						// An entry "x##IHSPLIT##5" gives device ID "x" and unit code 5.
						Unit unit = new Unit(Integer.parseInt(uidWithUnit[1]));
						
						// The entry is kept even when its device is not found. Only found devices
						// are observed and get an icon and text color.
						mUnits.add(uid);
						if (device != null) {
							AppLog.logDebug(TAG, "Adding device to composite : " + device.getName() + " (unit " + uidWithUnit[1] + ")");
							mDevices.add(device);
							device.addObserver(this);
							
							// Change icon
							ImageView devimg = (ImageView)findViewById(getResources().getIdentifier("sensor_icon_" + childcount, "id", this.getContext().getPackageName()));
							if(devimg != null) {
								devimg.setImageResource(unit.getDefaultDashboardIcon(device));
							}

							// Text color.
							if (!isDemoMode()) {
								TextView valtext = (TextView) findViewById(getResources().getIdentifier("sensor_value_" + childcount, "id", this.getContext().getPackageName()));
								if (valtext != null) {
									if(getDashWidgetDef() != null && getDashWidgetDef().txtColor != null)
										textColor = getDashWidgetDef().txtColor;
									else
										textColor = ihm.mCurTheme.getTextColor();
									valtext.setTextColor(textColor);
								}
							}
						}							
						
						// Change clic listener
						LinearLayout layout = (LinearLayout) findViewById(getResources().getIdentifier("sensor_" + childcount, "id", this.getContext().getPackageName()));				
						if (layout != null && device != null) {
							if (device instanceof ADevSensor) {
								ADevSensor subdevsensor = (ADevSensor)device;
								// The slot opens a graph only when the sensor is graphable and has
								// a graph dimension whose data type equals this entry's unit code.
								// The first match binds the click and ends the loop.
								if (subdevsensor.isGraphable() && subdevsensor.getGraphDimensions() != null && subdevsensor.getGraphDimensions().size() > 0) {
									for(GraphDimension curDim : subdevsensor.getGraphDimensions()) {
										if(curDim.getDataType() == unit.getCode()) {
											layout.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) { 
													trackWidgetAction();
													GraphUtils.startGraphActivity(activity, subdevsensor.getUniqueId(), curDim.getDataType(), 0); 
												}
											});
											// A long press on a slot marks this widget as the
											// dashboard's dragged widget and opens the popup menu,
											// so the widget menu is still reachable from inside a
											// slot.
											layout.setOnLongClickListener(new View.OnLongClickListener() {
												@Override
												public boolean onLongClick(View v) {
													// Set this entity as dragged link.
													((DashboardActivity)activity).draggedWidget = WidgetCompositeSensorDash.this;
													showPopupMenu();
													return true;
												}
											});
											break;
										}
									}
								}
							}							
						}					
						
						// Advances for every entry that has a separator, whether or not its device
						// was found, matching the numbering in updateWidget.
						childcount++;
					}
					// Leftover slots up to 4 get the same long-click menu and are made INVISIBLE,
					// so they keep their space in the layout. For example, 2 entries hide slots 3
					// and 4.
					while (childcount <= 4) {
						LinearLayout layout = (LinearLayout)findViewById(getResources().getIdentifier("sensor_" + childcount, "id", this.getContext().getPackageName()));
						if(layout != null) {
							layout.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									// Set this entity as dragged link.
									((DashboardActivity)activity).draggedWidget = WidgetCompositeSensorDash.this;
									showPopupMenu();
									return true;
								}
							});
							layout.setVisibility(View.INVISIBLE);
						}
						
						childcount++;
					}
				}
			}

			// Name
			if (mParams.get("name") != null) {
				mName = mParams.get("name");
			}

		}

		if (hasFocus)
			onWidFocusGet();

		// Outside demo mode, having no device in mDevices marks the widget unavailable.
		if (!isDemoMode && mDevices.size() == 0) {
			// Fail.
			AppLog.logWarn(TAG, "No associated device");
			unavailableWidget(ResourceIds.StringIds.msg_dash_compsensor_devices);
		}
		
		// Demo mode always adds the four-slot layout.
		if(isDemoMode()) {
			LinearLayout sensorList = (LinearLayout) findViewById(ResourceIds.ViewIds.composensor_layout);
			LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View sensorView = layoutInflater.inflate(ResourceIds.LayoutIds.four_sensors, null);
			sensorList.addView(sensorView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}
		
		
		TextView txtName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
		if (txtName != null) {
			if (isDemoMode || mName == null)
				txtName.setText("Global Sensor");
			else
				txtName.setText(mName);
		}

		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View vName = findViewById(ResourceIds.ViewIds.device_name);
			if (vName != null)
				vName.setVisibility(View.GONE);
		}

		updateWidget();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Remove observers
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice device : mDevices) {
				if(device != null) {
					device.deleteObserver(this);
					AppLog.logDebug(TAG, "Removing observer");
				}
				
			}
		}
	}

	@Override
	public void updateWidget() {
		// The refresh is skipped while isInEditMode() is true.
		if (!isInEditMode()) {
			int childCount = 1;
			// Each entry is resolved through IHMain again on every refresh, so the slot follows
			// whatever device that ID currently maps to.
			for (String unit : mUnits) {
				IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
				String[] uidWithUnit = unit.split("##IHSPLIT##");
		
				if(uidWithUnit.length == 1) {
					continue;
				}
		
				IHDevice device = (ihm).findDeviceFromUniqueID(uidWithUnit[0]);
				Unit usedUnit = new Unit(Integer.parseInt(uidWithUnit[1]));
				
				if (device != null && device instanceof ADevSensor) {
					TextView sensorInfo = (TextView) findViewById(getResources().getIdentifier("sensor_value_" + childCount, "id", this.getContext().getPackageName()));
					
					ADevSensor subdevsensor = (ADevSensor) device;
					// The value is shown with the sensor's unit text for this code. A null value
					// or the text "null" (in any case) shows "??".
					String value = subdevsensor.getValueOfUnit(usedUnit);
					if (sensorInfo != null) {
						if(value != null && !value.equalsIgnoreCase("null"))
							sensorInfo.setText(value + " " + subdevsensor.getUnit(usedUnit.getCode()).getValue());
						else
							sensorInfo.setText("??");
					}
				}
				// Also counts entries whose device is missing or is not a sensor, so each value
				// lands in the same slot as its icon.
				childCount++;
				
			}
		}
	}
}
