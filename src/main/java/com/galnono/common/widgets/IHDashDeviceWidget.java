/*
 * Base for dashboard widgets bound to one device, found by the "devid" parameter in
 * initializeParams. setDevice registers the widget as the device's observer, stores a
 * name-plus-connector hint in the widget definition, runs setupWidget and replays focus if the
 * widget already has it; when no device is found or validateDevice rejects it, the widget is
 * marked unavailable instead. When a device is bound, the configuration and root menus gain
 * device-specific entries: custom name, show-name toggle, voice customization, details and custom
 * actions. Focus events raise or lower the device connector's focus count once per gain and loss,
 * and updateWidget maps the battery level onto one of five icons.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.R;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.IVoiceControllable;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.IconMultiChoiceItem;
import com.galnono.common.menu.SimpleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class IHDashDeviceWidget extends IHDashWidget implements ICustomDetailsHandler
{
	/**
	 * Set once setupWidget has found the name view with a device bound; later calls then return
	 * early.
	 */
	protected boolean mSetupDone = false;

	/**
	 * Same key as in the widget definition's params; the value "false" hides the device name.
	 */
	private static final String PARAM_SHOWNAME = "showname";

	protected IHDevice mDevice;
    /**
     * Records whether the connector's focus count was raised, so a loss lowers it only after a
     * matching gain.
     */
    private boolean focusGetNotified = false;

	public IHDashDeviceWidget(Context activity, AttributeSet attrs)
	{
        super(activity, attrs);
	}


    /**
     * Builds one plain item per custom action of the device, or an empty list when no device is
     * bound. Each label uses the action's own name when set and falls back to its string resource.
     */
    private List<DialogItem> getCustomActionsMenuItems () {
        List<DialogItem> moreMenuItems = new ArrayList<DialogItem>();
        if (mDevice != null) {
            List<CustomAction> custacts = mDevice.getCustomActions();
            for (final CustomAction action : custacts) {
                moreMenuItems.add(new SimpleItem() {

                    @Override
                    public boolean onClick(final IHDevActivity activity, View view) {
                        mDevice.launchCustomAction(action, activity);
                        return true;
                    }

                    @Override
                    public String getName(Context context) {
                        if (action.getName() != null) {
                            return action.getName();
                        } else {
                            return context.getString(action.getNameResource());
                        }
                    }
                });
            }
        }

        return moreMenuItems;
    }

	// Index of the icon variant picked from the defaultIcon table
	protected int curIconIdx() {
		// Always 0 in this class; passed to IHMain.dashIcon to choose the icon variant.
		return 0;
	}

	/*
	 * Resource name of the device's custom default icon, or the raw
	 * parameter value when it is not found in the icon table
	 */
	protected String customDefaultIconImage () {
		// No device gives null.
		if (mDevice != null) {
			String defaultIcon = mDevice.getParam("defaultIcon");
			if (mDevice != null
					&& defaultIcon != null
					&& !defaultIcon.startsWith("http://")
					&& !defaultIcon.startsWith("https://")) {
				String defaultName = defaultIcon;
				DefaultIconsTable.DefaultIcon ico = mIHm.mCurIcons.getDefaultIcon(defaultName);
				if (ico != null) {
					int dashresource;
						dashresource = IHMain.dashIcon(ico.dash, curIconIdx());
					// invoke getResourceEntryName for get resource name of the defaultIcon
					String img = getResources().getResourceEntryName(dashresource);
					IHUtils.logDebug("aa", "aa " + img);
					return img;
				}

				return defaultIcon;
			}
		}

		return null;
	}
	
	
	/*
	 * URL of the device's custom default icon when it is given as http(s)
	 */
	protected String customDefaultIconUrl () {
			
		if (mDevice != null) {
			String defaultIcon = mDevice.getParam("defaultIcon");
			if (defaultIcon != null &&
					(defaultIcon.startsWith("http://") || defaultIcon.startsWith("https://"))) {
				return defaultIcon;
			}
		}
		
		return null;
	}

    @Override
	public List<DialogItem> getConfigurationMenuItems()
	{	
	    List<DialogItem> menuItems = super.getConfigurationMenuItems();
        
        // Without a bound device only the base items are offered.
        if (mDevice != null) {
	        menuItems.add(new IconItem() {
	            @Override
	            public boolean onClick(final IHDevActivity activity, View v) {
	            	// The dialog is given the device itself; no save or reload follows here.
	            	CustomNameDialog customNaming = new CustomNameDialog(activity, mDevice);
	                customNaming.show();
	                return true;
	            }

	            @Override
	            public int getIconResource() {
	                return R.DrawableRes.ic_mode_edit_black_48dp;
	            }

	            @Override
	            public String getName(Context context) {
	                return context.getString(R.StringIds.menu_setcustomname);
	            }
	        });
	        
			menuItems.add(new IconMultiChoiceItem() {
	            @Override
	            public boolean onClick(final IHDevActivity activity, View v) {
	            	// Assumes the widget's activity is a DashboardActivity. The definition is
	            	// found by this widget's id and its showname flag inverted; the dashboards are
	            	// then persisted and the activity notified even when no definition was found.
	            	final DashboardActivity actt = (DashboardActivity) IHDashDeviceWidget.this.activity;
	            	DashWidgetDef widdef = actt.findWidgetDefById(id);
	            	if (widdef != null) {
	            		widdef.params.put(PARAM_SHOWNAME, isChecked(activity, v) ? "false" : "true");
	            	}
	            	actt.persistDashboards();
	            	actt.notifyDataChanged();
	                return true;
	            }

	            @Override
	            public String getName(Context context) {
	                return context.getString(R.StringIds.menu_showname);
	            }

	            @Override
	            public boolean isChecked(Context context, View v) {
	            	// Reads the same flag: a missing definition, a missing key or any value but
	            	// "false" counts as shown.
	            	final DashboardActivity actt = (DashboardActivity) activity;
	            	DashWidgetDef widdef = actt.findWidgetDefById(id);
	            	if (widdef != null) {
	            		String check = widdef.params.get(PARAM_SHOWNAME);
	            		if (check != null) {
	            			if (check.equals("false")) {
	            				return false;
	            			}
	            		}
	            	}
	            	return true;
	            }

	            @Override
	            public int getIconResource() {
	                return R.DrawableRes.ic_visibility_black_48dp;
	            }
	        });

            // Voice customization is offered only for devices that implement IVoiceControllable
            // and only while LockPrefs.lockOverride is set.
            if (mDevice instanceof IVoiceControllable && LockPrefs.lockOverride) {
                menuItems.add(new IconItem() {
                    @Override
                    public boolean onClick(final IHDevActivity activity, View v) {
                        VoiceRecoManager.showCustomizeVoiceDialog(activity, mDevice);
                        return true;
                    }

                    @Override
                    public int getIconResource() {
                        return R.DrawableRes.ic_mic_black_48dp;
                    }

                    @Override
                    public String getName(Context context) {
                        return context.getString(R.StringIds.menu_customizevoice);
                    }
                });
            }
        }

        return menuItems;
	}

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Delegates to the bound device; requested through ICustomDetailsHandler.
        return mDevice.getCustomDetails();
    }

	public IHDevice getDevice() {
		return mDevice;
	}

    @Override
    public List<DialogItem> getRootMenuItems() {
		List<DialogItem> menuItems = super.getRootMenuItems();

        if (mDevice != null) {

            // The details entry depends on the app-wide showDeviceDetailsPopup setting.
            if (mIHm.showDeviceDetailsPopup()) {
                menuItems.add(new IconItem() {
                    @Override
                    public boolean onClick(final IHDevActivity activity, View v) {
                        IHDevice dev = getDevice();
                        DetailsDialog detailsdlg = new DeviceDetailsDialog(activity, IHDashDeviceWidget.this, dev);
                        AnalyticsTracker.getInstance().trackDetails(IHDashDeviceWidget.this.getDevice());
                        detailsdlg.setOnDismissListener(dialogDismissListener);
                        // The activity's popup count is raised before the dialog shows, and
                        // dialogDismissListener is attached so every close of the dialog passes
                        // through it.
                        IHDashDeviceWidget.this.activity.incrementPopups();
                        detailsdlg.show();
                        return true;
                    }

                    @Override
                    public int getIconResource() {
                        return R.DrawableRes.ic_info_outline_black_48dp;
                    }

                    @Override
                    public String getName(Context context) {
                        return context.getString(R.StringIds.menu_details);
                    }
                });

            }

            if (mDevice.hasCustomActions()) {
                // Two or more actions are grouped under one entry that opens a list dialog; a
                // single action is added straight to the root menu. For example, 3 actions give
                // one "other actions" item, while 1 action gives that action's own item.
                if (mDevice.getCustomActions().size() > 1) {
                    menuItems.add(new IconItem() {

                        @Override
                        public boolean onClick(final IHDevActivity activity, View v) {
                            try {
                                AlertDialog.Builder builder;

                                // Relies on the clicked view being an IHDashDeviceWidget to fetch
                                // its action items.
                                IHDashDeviceWidget widget = (IHDashDeviceWidget) v;

                                List<DialogItem> moreMenuItems = widget.getCustomActionsMenuItems();
                                DialogItemAdapter listAdap= new DialogItemAdapter(v, activity, moreMenuItems);

                                builder = new AlertDialog.Builder(activity);
                                // The adapter serves as both the list's data source and its click
                                // listener.
                                builder.setTitle(R.StringIds.menu_otheractions)
                                        .setAdapter(listAdap,listAdap)
                                        .setNeutralButton(R.StringIds.menu_close, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                final AlertDialog dialog = builder.create();

                                dialog.setOnDismissListener(dialogDismissListener);
                                IHDashDeviceWidget.this.activity.incrementPopups();
                                dialog.show();

                            } catch (Exception e) {
                                // Any failure while building or showing the dialog is printed and
                                // reported as not handled by returning false.
                                e.printStackTrace();
                                return false;
                            }
                            return true;
                        }
                        @Override
                        public int getIconResource() {
                            return R.DrawableRes.ic_code_black_48dp;
                        }

                        @Override
                        public String getName(Context context) {
                            return context.getString(R.StringIds.menu_otheractions_right);
                        }
                    });
                } else {
                    menuItems.addAll(getCustomActionsMenuItems());
                }
            }

        }

	    return menuItems;
    }


    @Override
    protected void handleUnknownStatus(boolean unknownStatus) {
        if (mDevice != null) {
            // Unknown status is passed on only when the device also allows status on the UI; with
            // no device the flag passes through unchanged.
            super.handleUnknownStatus(unknownStatus && mDevice.isSetStatusOnUI());
        } else {
            super.handleUnknownStatus(unknownStatus);
        }
    }

	@Override
	public void initializeParams(HashMap<String, String> params,
			String type, String id) {
		super.initializeParams(params, type, id);
        // The device is looked up through the application's IHMain by the "devid" param; when none
        // is found or validateDevice rejects it, the widget is marked unavailable with that id in
        // the message.
        mDevice = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain().findDeviceFromUniqueID(params.get("devid"));
        if (mDevice != null && validateDevice(mDevice)) {
			setDevice(mDevice);
		} else {
			unavailableWidget(R.StringIds.msg_dash_nodevice, params.get("devid"));
		}
	}

	/**
	 * Setup and a refresh run on each attach; setupWidget returns at once after the first full
	 * setup.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        setupWidget();
        updateWidget();
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the observer that setDevice added, so a detached view no longer receives device
		// updates.
		if (mDevice != null)
			mDevice.deleteObserver(this);
	}

    @Override
    public void onWidFocusGet() {
        super.onWidFocusGet();

        // Raises the count once per gain; a second gain without a loss changes nothing.
        if (this.mDevice != null && !this.focusGetNotified) {
            this.focusGetNotified = true;
            mDevice.getConnector().increaseFocusCount();
        }
    }

    @Override
    public void onWidFocusLost() {
        super.onWidFocusLost();

        if (this.mDevice != null && this.focusGetNotified) {
            this.focusGetNotified = false;
            mDevice.getConnector().decreaseFocusCount();
        }
    }

	/**
	 * device must not be null, because addObserver is called on it before the null check below.
	 */
	public void setDevice(IHDevice device) {
		this.mDevice = device;
		this.mDevice.addObserver(this);

        DashWidgetDef dashWidDef = getDashWidgetDef();
        if (dashWidDef != null && device != null) {
            // Example: device "Lamp" on connector "Hub" with instance "main" gives "Lamp
            // (Hub-main)". The hint is written and the activity flagged for saving only when this
            // differs from the stored cacheHint, so an unchanged name causes no save.
            String fullName = device.getName() +
                    " (" + this.mDevice.getConnector().getName() + "-" + this.mDevice.getConnector().getInstanceName() + ")";
            if (!fullName.equals(dashWidDef.cacheHint)) {
                DashboardActivity act = (DashboardActivity) this.activity;
                dashWidDef.cacheHint = fullName;
                act.setNeedsSave(true);
            }
        }

        setupWidget();

        // If focus arrived before a device was bound, the connector count is raised now.
        if (hasFocus) {
            onWidFocusGet();
        }
	}

    /**
     * Accepts every device in this class; initializeParams marks the widget unavailable when this
     * returns false.
     */
    public boolean validateDevice (IHDevice device) {
        return true;
    }

    @Override
	public void setupWidget() {

        if (mSetupDone) {
            // No need to do this multiple times
            return;
        }

        super.setupWidget();

        // Set the device name into the textview
        View tvName = this.findViewById(R.ViewIds.device_name);

        // Setup counts as done only when both the name view and a device exist, so a call made
        // before setDevice is repeated later.
        if (tvName != null && mDevice != null) {
            mSetupDone = true;
        }

        if (tvName != null) {
            if (tvName instanceof TextView) {
                // Demo mode and an unbound device both show the placeholder "Device".
                if (!isDemoMode) {
                    if (mDevice != null) {
                        ((TextView) tvName).setText(mDevice.getName());
                    } else {
                        ((TextView) tvName).setText("Device");
                    }
                } else {
                    ((TextView) tvName).setText("Device");
                }
            }
        }

        // Only the exact value "false" hides the name, and this method never makes a hidden name
        // visible again.
        if (mParams != null && mParams.get(PARAM_SHOWNAME) != null) {
            if (mParams.get(PARAM_SHOWNAME).equals("false")) {
                View subNameView = this.findViewById(R.ViewIds.device_name);
                if (subNameView != null) {
                    subNameView.setVisibility(View.GONE);
                }
            }
        }
	}

    public void updateWidget() {

        if (mDevice != null) {
            int level = mDevice.getBatteryLevel();
            // A level of -1 skips the indicator. Otherwise 10 or below shows empty, 11 to 25 one
            // bar, 26 to 50 two, 51 to 75 three, and anything higher full; for example 60 picks
            // battery_3_32.
            if (level != -1) {
                ImageView imView = (ImageView) findViewById(R.ViewIds.battery_level);
                imView.setVisibility(View.VISIBLE);
                if (level <= 10) {
                    imView.setImageResource(R.DrawableRes.battery_empty_32);
                } else if (level <= 25 && level > 10) {
                    imView.setImageResource(R.DrawableRes.battery_1_32);
                } else if (level <= 50 && level > 25) {
                    imView.setImageResource(R.DrawableRes.battery_2_32);
                } else if (level <= 75 && level > 50) {
                    imView.setImageResource(R.DrawableRes.battery_3_32);
                } else {
                    imView.setImageResource(R.DrawableRes.battery_4_32);
                }
            }
        }
    }
}
