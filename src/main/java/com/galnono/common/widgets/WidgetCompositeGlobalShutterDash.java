/*
 * Dashboard widget that drives a chosen group of shutters together: open sends position 100 to
 * each, close sends 0, and a stop button appears when at least one member can stop.
 * onAttachedToWindow turns the JSON list of unique IDs stored under the "devs" parameter into
 * mDevices, observes each shutter, sets icons and the name label, and wires the buttons through an
 * optional confirmation; onDetachedFromWindow stops observing. configure lets the user pick
 * shutters, stores the new ID list and calls saveAndReloadDashDefs. updateWidget counts shutters
 * at position 100 to choose which child the icon flipper shows.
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
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalShutterDash extends IHDashCompositeWidget
        implements ICustomizableIcon, IWidgetConfigurable {

    /**
     * Log tag passed to the IHUtils logging calls in this class.
     */
    private final static String TAG = "IH_WidgetCompositeGlobalShutterDash";

    /**
     * Layout and description resource IDs for this widget type, exposed as public statics so they
     * can be read from the class without an instance.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_globalshutter_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_globalshutter_dash_desc;


    public WidgetCompositeGlobalShutterDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Stops every stop-capable shutter from inside an Action handed to
     * ActionAsyncTask.launchAction, so the device loop runs in that task while this method goes on
     * to show the toast; shutters without stop support are skipped and get no pause.
     */
    private void stopThemAll() {
        ActionAsyncTask.launchAction(new Action() {

            @Override
            public boolean runTask() {
                for (IHDevice dev : mDevices) {
                    if (dev != null && dev instanceof DevShutter) {
                        DevShutter ds = (DevShutter) dev;
                        if (ds.isStopCapable()) {
                            ds.doStopFromUI();
                            // Spaces the commands 100 ms apart, so stopping 5 capable shutters
                            // takes about 500 ms inside the task.
                            IHUtils.sleepMillis(100);
                        }
                    }
                }
                return true;
            }
        });
        // The toast shows the size of the whole device list, not the number of shutters actually
        // sent a stop, and appears before any command has finished.
        Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_shutter_stopping_all, mDevices.size()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends every shutter to position 100 when up is true and 0 otherwise, using the same Action
     * pattern as stopThemAll, then moves the icon flipper without waiting for device updates.
     */
    private void switchThemAll(final boolean up) {
        ActionAsyncTask.launchAction(new Action() {

            @Override
            public boolean runTask() {
                for (IHDevice dev : mDevices) {
                    if (dev != null && dev instanceof DevShutter) {
                        ((DevShutter) dev).setPositionFromUI(up ? 100 : 0);
                        // Shutters are commanded one after another with a 100 ms gap; null and
                        // non-shutter entries are skipped without a pause.
                        IHUtils.sleepMillis(100);
                    }
                }
                return true;
            }
        });
        Toast.makeText(getContext(),
                getContext().getString(up ? ResourceIds.StringIds.toast_shutter_opening_all : ResourceIds.StringIds.toast_shutter_closing_all, mDevices.size()),
                Toast.LENGTH_SHORT).show();

        // Move the icon flipper right away, without waiting for the devices' state
        IHViewFlipper vf = (IHViewFlipper) findViewById(ResourceIds.ViewIds.iconswitcher);
        // The flipper only moves relative to the sw_value_off view: opening while it is shown
        // advances one child, closing while any other view is shown steps back one child, and
        // other combinations leave it where it is.
        if (vf != null) {
            ImageView tmpIv = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_off);
            if (vf.getCurrentView() == tmpIv && up) {
                vf.showNext();
            } else if (vf.getCurrentView() != tmpIv && !up) {
                vf.showPrevious();
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // Uses the dashboard icon of the current theme's shutter set.
        changeIcons(mIHm.mCurIcons.DEV_SHUTTERS.dash);
    }

    @Override
    public void changeIcons(int iconId) {
        // iconUnChanged lets the method return early when the requested icon is already in place,
        // so the three images are not reloaded.
        if (iconUnChanged(iconId)) {
            return;
        }

        ImageView iv1 = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_on);
        ImageView iv2 = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_off);
        ImageView iv3 = (ImageView) this.findViewById(ResourceIds.ViewIds.sw_value_someoff);
        // Images are loaded only when all three views exist in the layout; variant 1 goes to the
        // on view, 0 to the off view and 2 to the partial view, through the dashboard Picasso
        // downloader without fade.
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

        // Maps one custom icon to its view: state 0 is the off image, 1 the on image, 2 the
        // partial image; any other state, or a null URI, loads nothing.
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
        // The IDs of the current members are passed as the starting selection of a chooser limited
        // to DevShutter devices.
        ArrayList<String> selected = new ArrayList<String>();
        for (IHDevice dev : mDevices) {
            selected.add(dev.getUniqueId());
        }

        DeviceChooserDialog dialog = new DeviceChooserDialog(activity, DevShutter.class, selected);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ddialog) {
                DeviceChooserDialog ddc = (DeviceChooserDialog) ddialog;
                // Only a confirmed dismissal with a non-null selection changes anything;
                // cancelling leaves mDevices and the stored parameter untouched.
                if (ddc.isConfirmed() && ddc.getSelectedIds() != null) {
                    // Build the device list based on given IDs
                    IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
                    // Each old member releases its connector focus count and stops being observed
                    // before the list is cleared, so the widget stops listening to shutters it no
                    // longer shows.
                    for (IHDevice dev : mDevices) {
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeGlobalShutterDash.this);
                    }
                    mDevices.clear();
                    // IDs that no longer resolve to a device are left out of mDevices, but the
                    // stored "devs" list below is written from the raw selection and keeps them.
                    for (String s : ddc.getSelectedIds()) {
                        IHDevice dev = ihm.findDeviceFromUniqueID(s);
                        if (dev != null) {
                            mDevices.add(dev);
                            dev.addObserver(WidgetCompositeGlobalShutterDash.this);
                        }
                    }
                    ObjectMapper mapper = IHUtils.createMapper();
                    try {
                        // Stores the selection as a JSON array of IDs, the form onAttachedToWindow
                        // parses; a serialization failure is only logged and saveAndReloadDashDefs
                        // still runs.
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
        // The open, close and stop labels are made non-clickable before the base class enters edit
        // mode, so tapping them while editing sends no command.
        TextView tv1 = (TextView) this.findViewById(ResourceIds.ViewIds.sw_on);
        TextView tv2 = (TextView) this.findViewById(ResourceIds.ViewIds.sw_off);
        TextView tv3 = (TextView) this.findViewById(ResourceIds.ViewIds.sw_stop);
        if (tv1 != null) {
            tv1.setClickable(false);
            tv1.setLongClickable(false);
        }
        if (tv2 != null) {
            tv2.setClickable(false);
            tv2.setLongClickable(false);
        }
        if (tv3 != null) {
            tv3.setClickable(false);
            tv3.setLongClickable(false);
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

        boolean hasStopCapable = false;
        // With null mParams no devices are loaded and mName is not set here.
        if (this.mParams != null) {

            if (this.mParams.get("devs") != null) {
                List<String> objIds = null;
                ObjectMapper mapper = IHUtils.createMapper();
                try {
                    // If the "devs" value cannot be parsed, objIds stays null and the previous
                    // contents of mDevices are kept rather than cleared.
                    objIds = mapper.readValue(this.mParams.get("devs"), new TypeReference<List<String>>() {
                    });
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }
                if (objIds != null) {
                    mDevices.clear();
                    for (String objId : objIds) {
                        IHDevice dev = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain().findDeviceFromUniqueID(objId);
                        // Only IDs that resolve to a DevShutter are kept; unknown IDs and other
                        // device types are skipped silently. hasStopCapable turns true as soon as
                        // one kept shutter supports stop, which later decides whether the stop
                        // button is shown.
                        if (dev != null && dev instanceof DevShutter) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mDevices.add(dev);
                            dev.addObserver(this); // get notified of device changes
                            if (((DevShutter) dev).isStopCapable()) {
                                hasStopCapable = true;
                            }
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

        // Outside demo mode an empty device list marks the widget unavailable and skips icon
        // setup; in demo mode the icons are applied even with no shutters.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarn(TAG, "No associated shutter");
            unavailableWidget(ResourceIds.StringIds.msg_dash_compshutter_devices);
        } else {

            DashWidgetDef def = getDashWidgetDef();
            if (def != null) {
                // A resource icon index of 0 or more takes priority over a custom icon file; a
                // missing or empty file name leaves the layout's own images.
                if (def.iconRsc != null && def.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                } else if (def.iconFile != null && !def.iconFile.equals("")) {
                    setAllCustomIcons();
                }
            }
        }

        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        if (tv != null) {
            // Demo mode always shows the fixed label "Global Shutter", as does a null mName.
            if (!isDemoMode && mName != null) {
                tv.setText(mName);
            } else {
                tv.setText("Global Shutter");
            }
        }
        // Only the exact string "false" hides the name; any other value, or no "showname" entry,
        // keeps it visible.
        if (this.mParams != null && this.mParams.get("showname") != null &&
                this.mParams.get("showname").equals("false")) {
            View tv2 = findViewById(ResourceIds.ViewIds.device_name);
            if (tv2 != null) {
                tv2.setVisibility(View.GONE);
            }
        }

        // Widget initialization
        TextView tv1 = (TextView) this.findViewById(ResourceIds.ViewIds.sw_on);
        TextView tv2 = (TextView) this.findViewById(ResourceIds.ViewIds.sw_off);
        TextView tv3 = (TextView) this.findViewById(ResourceIds.ViewIds.sw_stop);
        View tv4 = this.findViewById(ResourceIds.ViewIds.sw_stop_line);
        // Click handlers are attached only outside demo mode and only when all four views exist;
        // otherwise no handler is set.
        if (!isDemoMode && tv1 != null && tv2 != null && tv3 != null && tv4 != null && mDevices != null) {
            tv1.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each button goes through askConfirmationIfNeeded with the widget name;
                    // tracking and the command run only in performAction, and cancelling does
                    // nothing.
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
            tv2.setOnClickListener(new OnClickListener() {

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
            // The stop button and its separator line are made visible and wired only when some
            // member can stop; otherwise their layout visibility is left as is.
            if (hasStopCapable) {
                tv3.setVisibility(View.VISIBLE);
                tv4.setVisibility(View.VISIBLE);
                tv3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                            @Override
                            public void performAction() {
                                trackWidgetAction();
                                stopThemAll();
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });

                    }
                });
            }
        }

        // Syncs the flipper with the current shutter positions once setup is done.
        updateWidget();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes this widget as observer of each member so a detached view gets no device
        // updates; connector focus counts are not changed here.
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
                if (dev != null && dev instanceof DevShutter) {
                    Integer ds = ((DevShutter) dev).getPosition();
                    // A null position or any value other than 100, such as 99, is not counted.
                    if (ds != null && ds == 100) {
                        totalValue++;
                    }
                }
            }
        }

        // Picks the flipper child from the count of shutters at 100: none gives 0, or 2 with
        // invertIcons; some gives 1; all gives 2, or 0 with invertIcons. For 3 shutters with one
        // at 100 the result is 1, with all three it is 2. An empty list takes the all branch,
        // since 0 equals the size.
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
        // setDisplayedChild is called only when the target child differs from the one shown.
        if (vf != null && vf.getDisplayedChild() != myState) {
            vf.setDisplayedChild(myState);
        }
    }
}
