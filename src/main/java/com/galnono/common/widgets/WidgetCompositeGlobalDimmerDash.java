/*
 * Dashboard widget that controls a user-chosen group of devices together: two buttons switch every
 * DevSwitch in the group on or off, and a seek bar sets the dim value of every IDimmableDevice in
 * it. onAttachedToWindow rebuilds mDevices from the JSON id list stored under the "devs"
 * parameter, registers the widget as observer on each device, wires the controls and ends with
 * updateWidget. updateWidget folds the devices' states into one icon and one bar position.
 * configure lets the user pick a new group, swaps the observer registrations and writes the list
 * back under "devs". Device commands run in background tasks, with a 100 ms pause between devices.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalDimmerDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {

    private static final String TAG = "IH_WidgetCompositeGlobalDimmerDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_globaldimmer_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_globaldimmer_dash_desc;

    /**
     * Highest dim value among switched-on dimmable devices, as computed by updateWidget; a
     * cancelled dim action resets the seek bar to it, so the bar returns to the group's current
     * level.
     */
    private int globalDimValue = 0;

    /**
     * Constructor
     */
	public WidgetCompositeGlobalDimmerDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Dim them all
     * @param dimValue Dim value
     */
    private void dimThemAll(final int dimValue) {
        // Dim devices
        new IHAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only devices implementing IDimmableDevice receive the value; other members of
                // the group are skipped. The 100 ms sleep after each command spaces the requests,
                // so a group of 5 dimmers spends about half a second in pauses.
                for ( IHDevice dev : mDevices ) {
                    if (dev != null && dev instanceof IDimmableDevice) {
                        ((IDimmableDevice) dev).setDimValueFromUI(dimValue);
                        IHUtils.sleepMillis(100);
                    }
                }
                return null;
            }
        }.launch();
        // Feedback
        Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_dimall, mDevices.size(), dimValue), Toast.LENGTH_SHORT).show();
        // Change icons if needed
        IHViewFlipper icont = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitcher);
        // The flipper moves only when the new value crosses the off boundary: from the off view,
        // any value above 0 advances one child, and from any other view, 0 steps back one. For
        // example, dimming from 0 to 40 advances, and 40 to 60 changes nothing. This and the toast
        // follow the launch directly, without using any device result, and the toast count is the
        // whole group size, including skipped devices.
        if ( icont != null ) {
            ImageView offvw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_off);
            if (icont.getCurrentView() == offvw && dimValue > 0)
                icont.showNext();
            else if (icont.getCurrentView() != offvw && dimValue == 0)
                icont.showPrevious();
        }
    }

    /**
     * Switch them all
     * @param value True to turn on, False to turn off.
     */
    private void switchThemAll(final boolean value) {
        // Switch devices
        new IHAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only DevSwitch devices get the on/off status, each followed by a 100 ms pause.
                for ( IHDevice dev : mDevices ) {
                    if (dev != null && dev instanceof DevSwitch) {
                        ((DevSwitch) dev).setStatusFromUI(value);
                        IHUtils.sleepMillis(100);
                    }
                }
                return null;
            }
        }.launch();
        // Feedback
        Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switchall, mDevices.size(), value?"ON":"OFF"), Toast.LENGTH_SHORT).show();
        // Change icons if needed
        IHViewFlipper icont = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitcher);
        // Same flipper rule as for dimming: turning on from the off view advances one child, and
        // turning off from another view steps back one; the toast shows "ON" or "OFF" with the
        // whole group size.
        if ( icont != null ) {
            ImageView offvw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_off);
            if (icont.getCurrentView() == offvw && value)
                icont.showNext();
            else if (icont.getCurrentView() != offvw && !value)
                icont.showPrevious();
        }
    }

    /**
     * Change Icon to theme's current device switch icon.
     */
    @Override
    public void changeIconDefault() {
        // Applies the theme's dash icon set for device switches through changeIcons(int), so the
        // same three-view loading is used.
        this.changeIcons(mIHm.mCurIcons.DEV_SWITCHES.dash);
    }


    /**
     * Change Icons
     * @param newIconsRscId Id of resource
     */
    @Override
    public void changeIcons(int newIconsRscId) {

        // Nothing is reloaded when iconUnChanged returns true for this resource id.
        if ( iconUnChanged(newIconsRscId) ) {
            return;
        }

        ImageView onVw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_on);
        ImageView offVw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_off);
        ImageView someOffVw = (ImageView)findViewById(ResourceIds.ViewIds.sw_value_someoff);

        // Each view gets the variant of the set chosen by its index (1 for on, 0 for off, 2 for
        // some-off); if any of the three views is missing, none is loaded.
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

        // Index 2 targets the some-off view, 0 the off view and 1 the on view; any other index
        // leaves iconToChange null, so nothing loads.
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
        DeviceChooserDialog adiag = new DeviceChooserDialog(this.activity,IDimmableDevice.class,initSel);
        // The chooser offers only IDimmableDevice types. All changes happen on dismiss, and only
        // for a confirmed, non-null selection, so cancelling leaves both the group and the saved
        // parameters as they were.
        adiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceChooserDialog _adiag = (DeviceChooserDialog)dialog;
                if ( _adiag.isConfirmed() && _adiag.getSelectedIds() != null ) {
                    IHMain ihMain = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain();
                    // Change list if needed
                    for ( IHDevice dev : mDevices ) {
                        // Each old device has its connector focus count decreased and this widget
                        // removed as observer before the list is cleared, undoing the old group's
                        // registrations.
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeGlobalDimmerDash.this);
                    }
                    mDevices.clear();
                    for ( String uid : _adiag.getSelectedIds() ) {
                        // Ids that findDeviceFromUniqueID cannot resolve are left out of mDevices,
                        // yet the full selected id list is what gets stored below.
                        IHDevice dev = ihMain.findDeviceFromUniqueID(uid);
                        if ( dev != null ) {
                            mDevices.add(dev);
                            dev.addObserver(WidgetCompositeGlobalDimmerDash.this);
                        }
                    }
                    // Add to params (and save)
                    ObjectMapper om = IHUtils.createMapper();
                    try {
                        // Stored as a JSON string list under "devs", the form onAttachedToWindow
                        // parses; a write failure is only logged, and the definitions are still
                        // saved.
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
        SeekBar dimB = (SeekBar)findViewById(ResourceIds.ViewIds.dimbar);
        // Buttons lose click and long-click and the seek bar is disabled before delegating, so
        // touches in edit mode cannot send device commands; each control is handled only if found.
        if ( swOn != null ) {
            swOn.setClickable(false);
            swOn.setLongClickable(false);
        }
        if ( swOff != null ) {
            swOff.setClickable(false);
            swOff.setLongClickable(false);
        }
        if ( dimB != null ) {
            dimB.setEnabled(false);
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
            // If "devs" fails to parse, compdevl stays null and mDevices keeps its content. A
            // parsed list replaces the group, skipping ids with no matching device and registering
            // this widget as observer on each one found.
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
            // An empty group outside demo mode shows the unavailable layout with the dimmer
            // message and skips icon setup. Otherwise a non-negative iconRsc takes priority over a
            // non-empty custom iconFile.
            IHUtils.logWarn(TAG, "No associated switch");
            // Show unavailable layout
            unavailableWidget(ResourceIds.StringIds.msg_dash_compdimmer_devices);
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
            // Demo mode, or a missing "name" parameter, shows the fixed label "Global Dimmer".
            if ( isDemoMode || mName == null )
                devNameTw.setText("Global Dimmer");
            else
                devNameTw.setText(mName);
        }

        // Show/hide name
        if ( mParams != null && mParams.get("showname") != null ) {
            // Only the exact string "false" hides the label; any other value leaves it visible.
            if ( mParams.get("showname").equals("false") ) {
                View devNameVw = findViewById(ResourceIds.ViewIds.device_name);
                if ( devNameVw != null )
                    devNameVw.setVisibility(GONE);
            }
        }

        // On widget not part of demo display mode : manage item actions
		Button swOnButton = (Button)findViewById(ResourceIds.ViewIds.sw_on);
		Button swOffButton = (Button)findViewById(ResourceIds.ViewIds.sw_off);
        SeekBar dimBar = (SeekBar)findViewById(ResourceIds.ViewIds.dimbar);
		// Listeners are attached only outside demo mode and only when all three controls exist;
		// every action passes through askConfirmationIfNeeded and reaches the devices only via
		// performAction.
		if ( !isDemoMode && swOnButton != null && swOffButton != null && dimBar != null && mDevices != null ) {

            // Set on click action
            swOnButton.setOnClickListener(new OnClickListener() {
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

            // Set off click action
            swOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() { trackWidgetAction(); switchThemAll(false); }

                        @Override
                        public void cancelAction() {

                        }
                    });
                }
            });

            // Change on seek bar changed
            dimBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Dragging sends nothing; a command goes out only when the user releases the bar.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Do nothing
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // Execute action
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            dimThemAll(seekBar.getProgress());
                        }

                        @Override
                        public void cancelAction() {
                            seekBar.setProgress(globalDimValue);
                        }
                    });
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
            // Reset only when the group is non-empty, so an empty group keeps the previous value.
            globalDimValue = 0;
            for ( IHDevice dev : mDevices ) {
                if ( dev != null && dev instanceof DevSwitch ) {
                    Boolean curst = ((DevSwitch) dev).getStatus();
                    if ( curst != null && curst ) {
                        nbon++;
                        // Update dim value
                        if ( dev instanceof IDimmableDevice ) {
                            // Only DevSwitch devices reporting a non-null true status count as on,
                            // and only their dim values feed the maximum; for example, dimmers on
                            // at 40 and 70 plus one off at 90 give 70.
                            Integer dimVal = ((IDimmableDevice) dev).getDimValue();
                            if ( dimVal != null && dimVal > globalDimValue )
                                globalDimValue = dimVal;
                        }
                    }
                }
            }
        }
        // Update icon to ICON ON if one is on otherwise icon off
        int wantChild = invertIcons?2:0;
        // No device on gives child 0 (2 with invertIcons), some on gives 1, and all on gives 2 (0
        // inverted); with 3 devices, 1 on gives 1 and 3 on gives 2.
        if ( nbon > 0 )
            wantChild = 1;
        // All are on
        if ( nbon == mDevices.size() ) {
            // An empty group also lands here, because 0 on equals size 0; a group containing any
            // non-DevSwitch device never does, since that device cannot count as on.
            wantChild = invertIcons?0:2;
        }
        // Move to the right icon
        IHViewFlipper icont = (IHViewFlipper)findViewById(ResourceIds.ViewIds.iconswitcher);
        // The flipper is changed only when the wanted child differs from the one shown.
        if ( icont != null && icont.getDisplayedChild() != wantChild ) {
            icont.setDisplayedChild(wantChild);
        }
        // Update dim bar
        SeekBar dimB = (SeekBar)findViewById(ResourceIds.ViewIds.dimbar);
        if ( dimB != null ) {
            // Shows the highest dim among on devices, or 0 when none is on.
            dimB.setProgress(globalDimValue);
        }

	}
	
}
