/*
 * A dashboard widget that groups several devices on one tile, kept in mDevices and mSensors, and
 * adds three configuration menu entries: associated devices, a custom name and a show-name toggle.
 * The name and toggle entries write into the widget definition's params under PARAM_NAME and
 * PARAM_SHOWNAME, then call saveAndReloadDashDefs so the change is persisted and the dashboard
 * rebuilt. Focus callbacks pass on to the connector focus count of every device in mDevices, and a
 * flag keeps each increase paired with one decrease. configure and updateWidget have empty bodies
 * in this class.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.IconMultiChoiceItem;

import java.util.ArrayList;
import java.util.List;

public class IHDashCompositeWidget extends IHDashWidget
{
    private static final String TAG = "IH_DashCompositeWidget";

	/**
	 * Keys into the widget definition's params map; PARAM_SHOWNAME holds the string "true" or
	 * "false".
	 */
	protected final static String PARAM_LISTDEVS = "devs";
    protected final static String PARAM_LISTSENS = "sens";
    protected final static String PARAM_NAME = "name";
    protected final static String PARAM_SHOWNAME = "showname";

	protected String mName = "Composite";
	
	/**
	 * mDevices is the list whose connectors receive focus count changes in onWidFocusGet and
	 * onWidFocusLost.
	 */
	protected ArrayList<IHDevice> mDevices = new ArrayList<IHDevice>();
    protected ArrayList<IHDevice> mSensors = new ArrayList<IHDevice>();

    // Whether the connectors of the devices have been told that this widget has focus
    private boolean focusGetNotified = false;

    public IHDashCompositeWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Starts from the base widget's items and appends three entries, so these always follow
        // the inherited ones in the menu.
        List<DialogItem> menuItems = super.getConfigurationMenuItems();
        menuItems.add(new IconItem() {
            @Override
            public boolean onClick(final IHDevActivity activity, View v) {
                // The associated-devices entry only calls configure, which does nothing in this
                // class.
                configure();
                return true;
            }

            @Override
            public int getIconResource() {
                return android.R.drawable.ic_menu_more;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.StringIds.menu_associateddevices);
            }
        });
        menuItems.add(new IconItem() {
            @Override
            public boolean onClick(final IHDevActivity activity, View v) {
				// The dialog starts from the current mName; the new value is read only when the
				// dialog closes.
				CustomNameDialog customNaming = new CustomNameDialog(activity, mName);
				IHUtils.logDebug(TAG, "mName = " + mName);
				customNaming.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						CustomNameDialog dial = (CustomNameDialog) dialog;
						// The listener runs on every dismissal, so whatever getNewName returns at
						// that moment is stored, then the dashboards are saved and reloaded.
						setDashWidgetParam(PARAM_NAME, dial.getNewName());
						saveAndReloadDashDefs();
					}
				});
				customNaming.show();
				return true;
            }

            @Override
            public int getIconResource() {
                return android.R.drawable.ic_menu_edit;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.StringIds.menu_setcustomname);
            }
        });
		menuItems.add(new IconMultiChoiceItem() {
            @Override
            public boolean onClick(final IHDevActivity activity, View v) {
				// Writes the inverse of the current state: a shown name (checked) stores "false",
				// a hidden one stores "true".
				boolean checked = isChecked(activity, v);
				setDashWidgetParam(PARAM_SHOWNAME, checked ? "false" : "true");
				saveAndReloadDashDefs();

                return true;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.StringIds.menu_showname);
            }

            @Override
            public boolean isChecked(Context context, View v) {
                // A missing definition, a missing key or any value other than "false" all count as
                // checked, so names show by default.
                DashWidgetDef widdef = getDashWidgetDef();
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
        return menuItems;
    }

    /**
     * Called from the associated-devices menu item; its body is empty here.
     */
    public void configure() {

    }


    @Override
    public void onWidFocusGet() {
        super.onWidFocusGet();
        // The flag stops repeated focus events from counting twice: two gains followed by one loss
        // raise each connector by 1 and then lower it by 1. With an empty list nothing is counted
        // and the flag stays false.
        if (mDevices != null && mDevices.size() > 0
                && !this.focusGetNotified) {
            this.focusGetNotified = true;
            for (IHDevice device : mDevices) {
                device.getConnector().increaseFocusCount();
            }
        }
    }

    @Override
    public void onWidFocusLost() {
        super.onWidFocusLost();
        // Lowers the counts only after a matching raise, so each connector returns to the value it
        // had before focus.
        if (mDevices != null && mDevices.size() > 0
                && this.focusGetNotified) {
            this.focusGetNotified = false;
            for (IHDevice device : mDevices) {
                device.getConnector().decreaseFocusCount();
            }
        }
    }

    /**
     * Nothing to refresh in this class.
     */
    @Override
    public void updateWidget() {

    }

}
