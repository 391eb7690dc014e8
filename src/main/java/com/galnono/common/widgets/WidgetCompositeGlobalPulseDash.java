/*
 * Dashboard widget that sends a pulse to each pulseable switch in a user-chosen group when its
 * icon is tapped. onAttachedToWindow rebuilds mDevices from the JSON id list under the "devs"
 * parameter, registers as observer on each device, wires tap and long press on the icon flipper
 * and calls updateWidget. updateWidget picks the none-on, some-on or all-on icon from the
 * switches' states. configure replaces the group through a device chooser limited to DevSwitch and
 * stores the ids back under "devs". Pulses run through ActionAsyncTask with a 100 ms pause between
 * devices.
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
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.Action;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalPulseDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {

    private static final String TAG = "IH_WidgetCompositeGlobalPulseDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_globalpulse_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_globalpulse_dash_desc;

    /**
     * Constructor
     */
	public WidgetCompositeGlobalPulseDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


    /**
     * Send a pulse to all pulseable switches
     * @param value Not used
     */
    private void switchThemAll(final boolean value) {
        // Pulse devices
        ActionAsyncTask.launchAction(new Action() {
            @Override
            public boolean runTask() {
                // The value argument is never read. The loop pulses each DevSwitch whose
                // isPulseable is true, skips the rest and sleeps 100 ms after each pulse, so 4
                // pulseable switches spend about 0.4 s in pauses.
                for ( IHDevice dev : mDevices ) {
                    if (dev != null && dev instanceof DevSwitch) {
                        DevSwitch dsw = ((DevSwitch)dev);
                        if ( dsw.isPulseable() ) {
                            dsw.sendPulseToBox();
                            IHUtils.sleepMillis(100);
                        }
                    }
                }
                // runTask reports true whatever the devices did, and the toast that follows is
                // shown without waiting on it.
                return true;
            }
        });
        // Feedback
        Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_multi_pulse), Toast.LENGTH_SHORT).show();
    }


    /**
     * Change Icon to theme's current device switch icon.
     */
    @Override
    public void changeIconDefault() {
        // Theme's dash icon set for device switches, applied through changeIcons(int).
        this.changeIcons(mIHm.mCurIcons.DEV_SWITCHES.dash);
    }


    /**
     * Change Icons
     * @param newIconsRscId Id of resource
     */
    @Override
    public void changeIcons(int newIconsRscId) {

        // Skipped when iconUnChanged returns true for this resource id.
        if ( iconUnChanged(newIconsRscId) ) {
            return;
        }

        ImageView onVw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_on);
        ImageView offVw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_off);
        ImageView someOffVw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_someoff);

        // Loads the on (1), off (0) and some-off (2) variants, but only when all three views are
        // found.
        if ( onVw != null && offVw != null && someOffVw != null ) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newIconsRscId,1)).noFade().into(onVw);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newIconsRscId,0)).noFade().into(offVw);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newIconsRscId,2)).noFade().into(someOffVw);
        }

    }

    /**
     * Change icons
     * @param iconPath URI of icons
     * @param index Index icon ref (1 = on / 0 = off)
     */
    @Override
    public void changeIcons(Uri iconPath, int index) {

        if ( iconUnChanged(iconPath, index) )
            return;

        ImageView iconToChange = null;

        // Index 2 targets the some-off view, 0 the off view and 1 the on view; any other index, or
        // a null Uri, loads nothing.
        if ( index == 2 )
            iconToChange = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_someoff);
        else if ( index == 0 )
            iconToChange = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_off);
        else if ( index == 1 )
            iconToChange = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_on);

        if ( iconToChange != null && iconPath != null )
            mIHm.getDashIconsPicassoDownloader().load(iconPath).noFade().into(iconToChange);
    }

    /**
     * Display widget configuration panel
     */
    @Override
    public void configure() {
        // Create device list
        final ArrayList<String> initSel = new ArrayList<>();
        // The current group's ids preselect the chooser.
        for ( IHDevice dev : mDevices )
            initSel.add(dev.getUniqueId());
        // Open dialog
        DeviceChooserDialog adiag = new DeviceChooserDialog(this.activity,DevSwitch.class,initSel);
        // The chooser offers only DevSwitch types; on dismiss, only a confirmed, non-null
        // selection changes anything.
        adiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceChooserDialog _adiag = (DeviceChooserDialog)dialog;
                if ( _adiag.isConfirmed() && _adiag.getSelectedIds() != null ) {
                    IHMain ihMain = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain();
                    // Change list if needed
                    for ( IHDevice dev : mDevices ) {
                        // Old devices have their connector focus count decreased and this widget
                        // removed as observer before the list is rebuilt.
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeGlobalPulseDash.this);
                    }
                    mDevices.clear();
                    for ( String uid : _adiag.getSelectedIds() ) {
                        // Unresolvable ids are left out of mDevices but still stored below with
                        // the full selection.
                        IHDevice dev = ihMain.findDeviceFromUniqueID(uid);
                        if ( dev != null ) {
                            mDevices.add(dev);
                        }
                    }
                    // Add to params (and save)
                    ObjectMapper om = IHUtils.createMapper();
                    try {
                        // Same JSON list format that onAttachedToWindow reads back; a write error
                        // is logged, and saving still proceeds.
                        setDashWidgetParam("devs", om.writeValueAsString(_adiag.getSelectedIds()));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not write composite list", e);
                    }
                    // Save it
                    saveAndReloadDashDefs();
                }
            }
        });
        adiag.show();
    }

    /**
     * Put widget in edit mode (drag and drop) : disabled some items
     * @param onClick Touch listener
     */
    @Override
    public void enterEditMode(View.OnTouchListener onClick) {

        // Set disabled stuff
        Button swOn = (Button)findViewById(ResourceIds.ViewIds.sw_on);
        Button swOff = (Button)findViewById(ResourceIds.ViewIds.sw_off);
        // Disables click and long-click on the two buttons if present; the icon flipper's
        // listeners, which carry this widget's actions, are not changed here.
        if ( swOn != null ) {
            swOn.setClickable(false);
            swOn.setLongClickable(false);
        }
        if ( swOff != null ) {
            swOff.setClickable(false);
            swOff.setLongClickable(false);
        }

        super.enterEditMode(onClick);
    }


    /**
     * True if widget is an action on dashboard
     */
    @Override
    public boolean isActionWidget() { return true; }


    /**
     * When view attached to window
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setup generic widget
        setupWidget();

        // Add to device list
        if ( mParams != null) {
            // An unparseable "devs" keeps the current group; a parsed list replaces it, skipping
            // unknown ids and observing each device found.
            if ( mParams.get("devs") != null ) {
                ObjectMapper om = IHUtils.createMapper();
                List<String> compdevl = null;
                try {
                    compdevl = om.readValue(mParams.get("devs"), new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }
                if ( compdevl != null ) {
                    mDevices.clear();
                    // Find in devices and add to list
                    for ( String uid : compdevl ) {
                        IHDevice dev = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain().findDeviceFromUniqueID(uid);
                        if ( dev != null ) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mDevices.add(dev);
                            // Add as observer
                            dev.addObserver(this);
                        }
                    }
                }
            }
            // Set name
            if ( mParams.get("name") != null ) {
                this.mName = mParams.get("name");
            }
        }

        // Set focus immediately if needed
        if ( hasFocus ) {
            onWidFocusGet();
        }

        // Change stuff only if not empty
        if ( !isDemoMode && mDevices.size() == 0 ) {
            // An empty group outside demo mode shows the unavailable layout with the switch-group
            // message. Otherwise a non-negative iconRsc takes priority over a non-empty iconFile.
            IHUtils.logWarn(TAG, "No associated switch");
            // Show unavailable layout
            unavailableWidget(ResourceIds.StringIds.msg_dash_compswitch_devices);
        } else {
            // Change icon-related stuff
            DashWidgetDef deff = getDashWidgetDef();
            if (deff != null) {
                if (deff.iconRsc != null && deff.iconRsc >= 0)
                    changeIcons(getDashWidgetDef().iconRsc);
                else if (deff.iconFile != null && !deff.iconFile.equals(""))
                    setAllCustomIcons();
            }
        }

        // Set device name
        TextView devNameTw = (TextView)findViewById(ResourceIds.ViewIds.device_name);
        if ( devNameTw != null ) {
            // Falls back to "Global Pulse" in demo mode or when no name is set.
            if ( isDemoMode || mName == null )
                devNameTw.setText("Global Pulse");
            else
                devNameTw.setText(mName);
        }

        // Show/hide name
        if ( mParams != null && mParams.get("showname") != null ) {
            // Only the exact string "false" hides the name view.
            if ( mParams.get("showname").equals("false") ) {
                View devNameVw = findViewById(ResourceIds.ViewIds.device_name);
                if ( devNameVw != null )
                    devNameVw.setVisibility(GONE);
            }
        }

        // On widget not part of demo display mode : manage item actions
		IHViewFlipper swIconContainer = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitcher);
		// Actions are attached to the icon flipper itself, and only outside demo mode; a tap
		// pulses the group once askConfirmationIfNeeded calls performAction.
		if ( !isDemoMode && swIconContainer != null ) {

            // Set on click action
            swIconContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() { trackWidgetAction(); switchThemAll(true); }

                        @Override
                        public void cancelAction() { }
                    });
                }
            });

            // Change on long click : show pop up
            swIconContainer.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                ((DashboardActivity)activity).draggedWidget = WidgetCompositeGlobalPulseDash.this;
                showPopupMenu();
                return true;
                }
            });

		}

        // Update now so that it shows current state
        updateWidget();

	}


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Remove observer
        if ( mDevices != null && mDevices.size() > 0 ) {
            // Unregisters this widget from each device in the group.
            for ( IHDevice dev : mDevices ) {
                dev.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }


    /**
     * Update data on widget => dev status
     */
    @Override
    public void updateWidget() {
	    // Calculate global status
        int nbon = 0;
        if ( mDevices != null && mDevices.size() > 0 ) {
            for ( IHDevice dev : mDevices ) {
                // Counts DevSwitch devices with a non-null true status; other device types never
                // count as on.
                if ( dev != null && dev instanceof DevSwitch ) {
                    Boolean curst = ((DevSwitch) dev).getStatus();
                    if ( curst != null && curst ) {
                        nbon++;
                    }
                }
            }
        }
        // Update icon to ICON ON if one is on otherwise icon off
        int wantChild = invertIcons?2:0;
        // No device on gives child 0 (2 with invertIcons), some on gives 1, and all on gives 2 (0
        // inverted); for example, 2 of 5 on gives 1.
        if ( nbon > 0 )
            wantChild = 1;
        // All are on
        if ( nbon == mDevices.size() ) {
            // An empty group also reaches this case, because 0 on equals size 0.
            wantChild = invertIcons?0:2;
        }
        // Move to the right icon
        IHViewFlipper icont = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitcher);
        // The flipper is changed only when the wanted child differs from the one shown.
        if ( icont != null && icont.getDisplayedChild() != wantChild ) {
            icont.setDisplayedChild(wantChild);
        }

	}
	
}
