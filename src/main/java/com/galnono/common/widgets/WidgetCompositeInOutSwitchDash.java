/*
 * Dashboard widget that links a group of security sensors (inputs) to a group of switches
 * (outputs). It shows one of two icons depending on whether any sensor is tripped, and its ON and
 * OFF buttons send the same state to every switch. The device lists are kept in the widget params
 * as JSON arrays of unique IDs under "devs" and "sens". onAttachedToWindow resolves those IDs,
 * registers the widget as observer on each device and wires the buttons, and onDetachedFromWindow
 * removes the observers. updateWidget recomputes the icon from mSensors, and configure rewrites
 * both params through two chained device dialogs.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeInOutSwitchDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {

    /**
     * Log tag.
     */
    private static final String TAG = "IH_WidgetCompositeInOutSwitchDash";

    /**
     * Layout resource.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_in_out_switch_dash;

    /**
     * Description resource.
     */
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_in_out_switch_dash_desc;

    public WidgetCompositeInOutSwitchDash(Context context,
                                          AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sends doEnable to each entry of mDevices that is a DevSwitch and skips nulls and other
     * types, pausing 100 ms after each switch on the calling thread. The count in the toast is
     * mDevices.size(), not the number of switches actually sent a command.
     */
    private void switchThemAll(boolean doEnable) {
        for (IHDevice d : mDevices) {
            if (d != null && d instanceof DevSwitch) {
                ((DevSwitch)d).setStatusFromUI(doEnable);
                IHUtils.sleepMillis(100);
            }
        }
        Toast.makeText(
                getContext(), getContext().getString(ResourceIds.StringIds.toast_switchall,
                        mDevices.size(),
                        doEnable ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void changeIconDefault() {
        // Resets to the built-in closed-door icon set by turning its drawable into an icon index
        // and reusing changeIcons(int).
        changeIcons(DashIconChooserDialog.getIconIdxFromResource(ResourceIds.DrawableRes.wid2_door_closed));
    }

    @Override
    public void changeIcons(int resInt) {
        // Returns early when the icon index is unchanged, so repeated calls do not reload images.
        // Both image views must exist. Variant 1 of the set goes to the open view and variant 0 to
        // the closed view.
        if (iconUnChanged(resInt)) return;
        ImageView doorOpen = (ImageView) findViewById(ResourceIds.ViewIds.wid2_door_open);
        ImageView doorClosed = (ImageView) findViewById(ResourceIds.ViewIds.wid2_door_closed);
        if (doorOpen == null || doorClosed == null) return;
        mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resInt, 1)).noFade().into(doorOpen);
        mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resInt, 0)).noFade().into(doorClosed);
    }

    @Override
    public void changeIcons(Uri newUri, int resInt) {
        // Here resInt selects the slot rather than an icon: 1 is the open image and 0 the closed
        // image. Any other value, or a null Uri, leaves both images unchanged.
        if (iconUnChanged(newUri, resInt)) return;
        ImageView oldImg = null;
        if (resInt == 1) {
            oldImg = (ImageView) findViewById(ResourceIds.ViewIds.wid2_door_open);
        } else if (resInt == 0) {
            oldImg = (ImageView) findViewById(ResourceIds.ViewIds.wid2_door_closed);
        }
        if (oldImg != null && newUri != null) {
            mIHm.getDashIconsPicassoDownloader().load(newUri).noFade().into(oldImg);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        /* Initialize widget. */
        setupWidget();
        if (mParams != null) {
            // This local shadows the inherited mIHm and is used only for device lookups in this
            // method.
            IHMain mIHm = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain();

            if (mParams.get("devs") != null) {
                // Getting output switches for this widget.
                ObjectMapper m = IHUtils.createMapper();
                List<String> switchIDs = null;
                // A parse failure is logged and leaves switchIDs null, so the existing mDevices
                // list is kept rather than cleared.
                try {
                    switchIDs = m.readValue(mParams.get("devs"), new TypeReference<List<String>>(){});
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }
                if (switchIDs != null) {
                    mDevices.clear();
                    for (String uID : switchIDs) {
                        // IDs that no longer resolve to a device are skipped. Each device found is
                        // both listed and observed, so its changes reach this widget.
                        IHDevice sw = mIHm.findDeviceFromUniqueID(uID);
                        if (sw != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + sw.getName());
                            mDevices.add(sw);
                            sw.addObserver(this);
                        }
                    }
                }
            }

            if (mParams.get("sens") != null) {
                // Getting input sensors for this widget.
                ObjectMapper m = IHUtils.createMapper();
                List<String> sensorIDs = null;
                // Same handling as for "devs": on a parse error mSensors keeps its previous
                // contents.
                try {
                    sensorIDs = m.readValue(mParams.get("sens"), new TypeReference<List<String>>(){});
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }
                if (sensorIDs != null) {
                    mSensors.clear();
                    for (String sID : sensorIDs) {
                        IHDevice sen = mIHm.findDeviceFromUniqueID(sID);
                        if (sen != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + sen.getName());
                            mSensors.add(sen);
                            sen.addObserver(this);
                        }
                    }
                }
            }

            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }
        if (hasFocus) {
            onWidFocusGet();
        }

        // Widget is unavailable unless it has at least one sensor and one switch.
        if (!isDemoMode && (mDevices.size() == 0 || mSensors.size() == 0)) {
            IHUtils.logWarn(TAG, "No associated switch and/or sensor");
            unavailableWidget(ResourceIds.StringIds.msg_dash_in_out_switch_devices);
        } else {
            // Setting icons.
            DashWidgetDef wDef = getDashWidgetDef();
            if (wDef != null) {
                // A non-negative built-in icon index takes precedence. A custom icon file is used
                // only when there is no such index and the file name is non-empty.
                if (wDef.iconRsc != null && wDef.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                } else if (wDef.iconFile != null && !wDef.iconFile.equals("")) {
                    setAllCustomIcons();
                }
            }
        }

        /* Setting device labels. */
        TextView label = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        if (label != null) {
            if (isDemoMode || mName == null) {
                label.setText(getContext().getString(ResourceIds.StringIds.widget_compo_in_out_switch_dash_default_name));
            } else {
                label.setText(mName);
            }
        }

        /* Showing or hiding name. */
        if (mParams != null && mParams.get("showname") != null &&
                mParams.get("showname").equals("false")) {
            View lab = findViewById(ResourceIds.ViewIds.device_name);
            if (lab != null) lab.setVisibility(View.GONE);
        }

        /* Setting actions. */
        Button swOn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
        Button swOff = (Button) findViewById(ResourceIds.ViewIds.sw_off);
        // In demo mode, or when either button is missing from the layout, no listeners are
        // attached and the buttons do nothing.
        if (!isDemoMode && swOn != null && swOff != null && mDevices != null) {
            swOn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons follow the same path: an optional confirmation, then tracking,
                    // then switching. Cancelling does nothing.
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            switchThemAll(true);
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
            swOff.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            switchThemAll(false);
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });

            swOn.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((DashboardActivity) activity).draggedWidget = WidgetCompositeInOutSwitchDash.this;
                    showPopupMenu();
                    return true;
                }
            });
            swOff.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((DashboardActivity) activity).draggedWidget = WidgetCompositeInOutSwitchDash.this;
                    showPopupMenu();
                    return true;
                }
            });
        }
        // Syncs the icon with the sensors' current state right after they have been resolved.
        updateWidget();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the addObserver calls made on attach, for both lists.
        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice d : mDevices) {
                d.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
        if (mSensors != null && mSensors.size() > 0) {
            for (IHDevice s : mSensors) {
                s.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }

    @Override
    public void updateWidget() {
        // Counts sensors that report tripped. Entries that are not ASecuritySensor, and a null
        // isTripped result, count as not tripped.
        int sumTrips = 0;
        if (mSensors != null && mSensors.size() > 0) {
            for (IHDevice s : mSensors) {
                if (s != null && s instanceof ASecuritySensor) {
                    Boolean trip = ((ASecuritySensor)s).isTripped();
                    if (trip != null && trip) {
                        sumTrips += 1;
                    }
                }
            }
        }
        // The comparison binds before ==, so this reads (sumTrips > 0) == invertIcons. For
        // example, with invertIcons false, 2 tripped sensors give false == false? No: true ==
        // false, which is false, so index 1. With no tripped sensors, false == false is true, so
        // index 0. Setting invertIcons swaps the two cases.
        int nextIconIdx = (sumTrips > 0 == invertIcons) ? 0 : 1;
        IHViewFlipper iconFlipper = (IHViewFlipper) findViewById(ResourceIds.ViewIds.iconswitcher);
        // The child is only changed when it differs, which avoids restarting the flipper on every
        // update.
        if (iconFlipper != null && iconFlipper.getDisplayedChild() != nextIconIdx) {
            iconFlipper.setDisplayedChild(nextIconIdx);
        }
    }

    @Override
    public void enterEditMode(OnTouchListener ontchl) {
        // The ON and OFF buttons are made non-clickable and non-long-clickable before the base
        // edit mode starts, so taps on them no longer switch devices or open the popup while
        // editing.
        Button swOn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
        Button swOff = (Button) findViewById(ResourceIds.ViewIds.sw_off);
        if (swOn != null) {
            swOn.setClickable(false);
            swOn.setLongClickable(false);
        }
        if (swOff != null) {
            swOff.setClickable(false);
            swOff.setLongClickable(false);
        }
        super.enterEditMode(ontchl);
    }

    @Override
    public void configure() {
        // The current unique IDs are passed to the dialogs so the present selection is shown
        // preselected.
        ArrayList<String> switchList = new ArrayList<>();
        for (IHDevice swd : mDevices) {
            switchList.add(swd.getUniqueId());
        }

        ArrayList<String> sensorList = new ArrayList<>();
        for (IHDevice swd : mSensors) {
            sensorList.add(swd.getUniqueId());
        }

        // The sensor dialog is created first but shown only from the switch dialog's dismiss
        // handler. The user therefore picks switches first, then sensors, and cancelling the
        // switch dialog skips the sensor step.
        final DeviceChooserDialog devselectDialog2 = new DeviceChooserDialog(activity,
                ASecuritySensor.class,
                sensorList,
                "Select INPUT Sensors");
        devselectDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceChooserDialog ddSwitch = (DeviceChooserDialog) dialog;
                // Acts only on a confirmed dialog with a selection. Before the list is replaced,
                // each old sensor has its connector focus count lowered and this widget removed as
                // its observer.
                if (ddSwitch.isConfirmed() && ddSwitch.getSelectedIds() != null) {
                    IHMain mIHm = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain();
                    // Releasing focus on previous devices.
                    for (IHDevice device : mSensors) {
                        device.getConnector().decreaseFocusCount();
                        device.deleteObserver(WidgetCompositeInOutSwitchDash.this);
                    }
                    mSensors.clear();
                    // Adding devices.
                    for (String s : ddSwitch.getSelectedIds()) {
                        IHDevice sw = mIHm.findDeviceFromUniqueID(s);
                        if (sw != null) {
                            mSensors.add(sw);
                        }
                    }
                    // Adding devices to widget params.
                    ObjectMapper m = IHUtils.createMapper();
                    try {
                        // The stored param holds every selected ID, while mSensors only holds the
                        // IDs that resolved to a device.
                        setDashWidgetParam("sens", m.writeValueAsString(ddSwitch.getSelectedIds()));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not write composite list", e);
                    }
                    saveAndReloadDashDefs();
                }
            }
        });

        DeviceChooserDialog devselectDialog = new DeviceChooserDialog(activity,
                DevSwitch.class,
                switchList,
                "Select OUTPUT switches");
        devselectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceChooserDialog ddSwitch = (DeviceChooserDialog) dialog;
                // Same replace-and-persist steps as for sensors, applied to mDevices and the
                // "devs" param. The sensor dialog is opened only after this step has been saved
                // and reloaded.
                if (ddSwitch.isConfirmed() && ddSwitch.getSelectedIds() != null) {
                    IHMain mIHm = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain();
                    // Releasing focus on previous devices.
                    for (IHDevice device : mDevices) {
                        device.getConnector().decreaseFocusCount();
                        device.deleteObserver(WidgetCompositeInOutSwitchDash.this);
                    }
                    mDevices.clear();
                    // Adding devices.
                    for (String s : ddSwitch.getSelectedIds()) {
                        IHDevice sw = mIHm.findDeviceFromUniqueID(s);
                        if (sw != null) {
                            mDevices.add(sw);
                        }
                    }
                    // Adding devices to widget params.
                    ObjectMapper m = IHUtils.createMapper();
                    try {
                        setDashWidgetParam("devs", m.writeValueAsString(ddSwitch.getSelectedIds()));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not write composite list", e);
                    }
                    saveAndReloadDashDefs();
                    devselectDialog2.show();
                }
            }
        });
        devselectDialog.show();
    }
}
