/*
 * Dashboard widget that turns a chosen group of switches on or off together. onAttachedToWindow
 * turns the JSON list of unique IDs under the "devs" parameter into mDevices, observes each
 * device, sets icons and the name label, and wires the on and off buttons through an optional
 * confirmation; onDetachedFromWindow stops observing. configure opens a chooser of DevSwitch
 * devices, stores the new ID list and calls saveAndReloadDashDefs. updateWidget counts switches
 * reporting true to pick the flipper child for none, some or all on.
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
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.Action;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalSwitchDash extends IHDashCompositeWidget
        implements ICustomizableIcon, IWidgetConfigurable {

    /**
     * Log tag for the IHUtils logging calls in this class.
     */
    private final static String TAG = "IH_WidgetCompositeGlobalSwitchDash";

    /**
     * Layout and description resource IDs for this widget type, public statics read from the class
     * without an instance.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_globalswitch_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_globalswitch_dash_desc;


    public WidgetCompositeGlobalSwitchDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Hands a loop over mDevices to ActionAsyncTask.launchAction, calling setStatusFromUI with the
     * requested state on each DevSwitch, then shows a toast and moves the flipper without waiting
     * for device updates.
     */
    private void switchThemAll(final boolean on) {
        ActionAsyncTask.launchAction(new Action() {

            @Override
            public boolean runTask() {
                for (IHDevice dev : mDevices) {
                    if (dev != null && dev instanceof DevSwitch) {
                        ((DevSwitch) dev).setStatusFromUI(on);
                        // Commands are spaced 100 ms apart, so 4 switches take about 400 ms inside
                        // the task; null and non-switch entries are skipped without a pause.
                        IHUtils.sleepMillis(100);
                    }
                }
                return true;
            }
        });
        // The toast count is the full list size and the state is shown as the literal "ON" or
        // "OFF".
        Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switchall, mDevices.size(), on ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();

        // Move the icon flipper right away, without waiting for the devices' state
        IHViewFlipper vf = (IHViewFlipper) findViewById(ResourceIds.ViewIds.iconswitcher);
        // The flipper moves relative to the sw_value_off view only: switching on while it is shown
        // shows the next child, switching off while any other child is shown shows the previous
        // one; other combinations leave it alone.
        if (vf != null) {
            ImageView tmpIv = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_off);
            if (vf.getCurrentView() == tmpIv && on) {
                vf.showNext();
            } else if (vf.getCurrentView() != tmpIv && !on) {
                vf.showPrevious();
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // Uses the dashboard icon of the current theme's switch set.
        changeIcons(mIHm.mCurIcons.DEV_SWITCHES.dash);
    }

    @Override
    public void changeIcons(int iconId) {
        // Skips reloading when iconUnChanged reports the icon is already set.
        if (iconUnChanged(iconId)) {
            return;
        }

        ImageView iv1 = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_on);
        ImageView iv2 = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_off);
        ImageView iv3 = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_someoff);
        // Loads variant 1 into the on view, 0 into the off view and 2 into the partial view, and
        // only when the layout has all three.
        if (iv1 != null && iv2 != null && iv3 != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 1)).noFade().into(iv1);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 0)).noFade().into(iv2);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 2)).noFade().into(iv3);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int state) {
        if (iconUnChanged(iconUri, state)) {
            return;
        }

        // State 0 targets the off image, 1 the on image and 2 the partial image; other states or a
        // null URI load nothing.
        ImageView iv = null;
        if (state == 2) {
            iv = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_someoff);
        } else if (state == 0) {
            iv = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_off);
        } else if (state == 1) {
            iv = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_on);
        }
        if (iv != null && iconUri != null) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(iv);
        }
    }

    @Override
    public void configure() {
        ArrayList<String> selected = new ArrayList<String>();
        for (IHDevice dev : mDevices) {
            selected.add(dev.getUniqueId());
        }

        // The chooser lists DevSwitch devices and starts from the IDs of the current members.
        DeviceChooserDialog dialog = new DeviceChooserDialog(activity, DevSwitch.class, selected);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ddialog) {
                DeviceChooserDialog ddc = (DeviceChooserDialog) ddialog;
                // Nothing changes unless the dialog was confirmed with a non-null selection.
                if (ddc.isConfirmed() && ddc.getSelectedIds() != null) {
                    // Build the device list based on given IDs
                    IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
                    // Old members release their connector focus count and stop being observed
                    // before the list is cleared.
                    for (IHDevice dev : mDevices) {
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeGlobalSwitchDash.this);
                    }
                    mDevices.clear();
                    for (String s : ddc.getSelectedIds()) {
                        // Selected IDs that no longer resolve are left out of mDevices but are
                        // still written to the stored "devs" list.
                        IHDevice dev = ihm.findDeviceFromUniqueID(s);
                        if (dev != null) {
                            mDevices.add(dev);
                        }
                    }
                    ObjectMapper mapper = IHUtils.createMapper();
                    try {
                        // Saved as a JSON array of IDs, the form onAttachedToWindow reads back; a
                        // write error is only logged and the reload still happens.
                        setDashWidgetParam("devs", mapper.writeValueAsString(ddc.getSelectedIds()));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not write composite list", e);
                    }
                    saveAndReloadDashDefs();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void enterEditMode(final OnTouchListener oto) {
        // Click and long click are disabled on both buttons before the base edit mode starts, so
        // taps while editing switch nothing.
        Button btnOn = (Button) this.findViewById(ResourceIds.ViewIds.sw_on);
        Button btnOff = (Button) this.findViewById(ResourceIds.ViewIds.sw_off);
        if (btnOn != null) {
            btnOn.setClickable(false);
            btnOn.setLongClickable(false);
        }
        if (btnOff != null) {
            btnOff.setClickable(false);
            btnOff.setLongClickable(false);
        }

        super.enterEditMode(oto);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupWidget();

        if (this.mParams != null) {

            if (this.mParams.get("devs") != null) {
                List<String> objIds = null;
                ObjectMapper mapper = IHUtils.createMapper();
                try {
                    // A parse failure leaves objIds null, so mDevices keeps its previous contents;
                    // on success the list is rebuilt from every ID that resolves to a device,
                    // whatever its type.
                    objIds = mapper.readValue(this.mParams.get("devs"), new TypeReference<List<String>>() {
                    });
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }
                if (objIds != null) {
                    mDevices.clear();
                    for (String objId : objIds) {
                        IHDevice dev = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain().findDeviceFromUniqueID(objId);
                        if (dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mDevices.add(dev);
                            dev.addObserver(this); // get notified of device changes
                        }
                    }
                }
            }

            if (this.mParams.get("name") != null) {
                this.mName = this.mParams.get("name");
            }
        }

        // Called only after mDevices has been rebuilt from the parameters.
        if (hasFocus) {
            onWidFocusGet();
        }

        // Outside demo mode an empty list marks the widget unavailable instead of setting icons.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarn(TAG, "No associated switch");
            unavailableWidget(ResourceIds.StringIds.msg_dash_compswitch_devices);
        } else {

            DashWidgetDef def = getDashWidgetDef();
            if (def != null) {
                // A resource icon index of 0 or more wins over a custom file; a missing or empty
                // file name keeps the layout images.
                if (def.iconRsc != null && def.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                } else if (def.iconFile != null && !def.iconFile.equals("")) {
                    setAllCustomIcons();
                }
            }
        }

        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        if (tv != null) {
            // Demo mode or a null mName shows the fixed label "Global Switch".
            if (!isDemoMode && mName != null) {
                tv.setText(mName);
            } else {
                tv.setText("Global Switch");
            }
        }
        // Only the exact value "false" hides the name label.
        if (this.mParams != null && this.mParams.get("showname") != null &&
                this.mParams.get("showname").equals("false")) {
            View tv2 = findViewById(ResourceIds.ViewIds.device_name);
            if (tv2 != null) {
                tv2.setVisibility(View.GONE);
            }
        }

        // Widget initialization
        Button btnOn = (Button) this.findViewById(ResourceIds.ViewIds.sw_on);
        Button btnOff = (Button) this.findViewById(ResourceIds.ViewIds.sw_off);
        // Handlers are set only outside demo mode and when both buttons are found.
        if (!isDemoMode && btnOn != null && btnOff != null && mDevices != null) {
            btnOn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // trackWidgetAction and the switch command run only once
                    // askConfirmationIfNeeded calls performAction; cancelling does nothing.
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
            btnOff.setOnClickListener(new OnClickListener() {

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
        }

        // Brings the flipper in line with the current switch states after setup.
        updateWidget();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops observing every member on detach; connector focus counts are left as they are.
        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice dev : mDevices) {
                dev.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }

    @Override
    public void updateWidget() {
        int totalValue = 0;
        int myState = 0;

        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice dev : mDevices) {
                if (dev != null && dev instanceof DevSwitch) {
                    Boolean ds = ((DevSwitch) dev).getStatus();
                    // A null status is not counted.
                    if (ds != null && ds) {
                        totalValue++;
                    }
                }
            }
        }

        // Picks the flipper child from the number of switches reporting true: none gives 0, or 2
        // with invertIcons; some gives 1; all gives 2, or 0 with invertIcons. With 4 switches and
        // 2 on the result is 1. An empty list takes the all branch, since 0 equals the size.
        if (invertIcons) {
            myState = 2;
        }

        if (totalValue > 0) {
            myState = 1;
        }

        if (totalValue == mDevices.size()) {
            if (invertIcons) {
                myState = 0;
            } else {
                myState = 2;
            }
        }

        IHViewFlipper vf = (IHViewFlipper) findViewById(ResourceIds.ViewIds.iconswitcher);
        // Only switches the child when it differs from the one shown.
        if (vf != null && vf.getDisplayedChild() != myState) {
            vf.setDisplayedChild(myState);
        }
    }
}
