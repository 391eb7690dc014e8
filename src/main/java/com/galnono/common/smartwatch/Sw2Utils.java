package com.galnono.common.smartwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.IHUtils;
import com.galnono.common.widgets.WidgetManager;

import java.util.ArrayList;

/**
 * Builds, loads and stores the SmartWatch2 screen lists, kept as JSON under the preference key
 * "sw2_screenlist".
 */
public final class Sw2Utils {
	private static final String TAG = "IH_Sw2Utils";

	/**
	 * Generates a new and fresh SmartWatch2 configuration
	 * 
	 * @param currentContext context whose application holds the IHMain
	 */
	public static void autoSw2Configuration(Context currentContext) {
		IHMain ihm = ((GalnoNoApplication)(currentContext.getApplicationContext())).getIhMain();

		// The first group with devices reuses and renames the main list. Later groups are inserted
		// before the last entry. Example: groups A, B and C give lists [B, C, A].
		boolean firstUsed = false;

		Sw2Utils.initializeMandatoryLists(ihm);

		/* Load all devices from a given group */
		Sw2List sw2list;
		for (IHGroup group : ihm.getGroupsToDisplay()) {
			if (group.getDevices(false).size() > 0) {
				// Check if we're filling in the first screen
				if (firstUsed) {
					sw2list = new Sw2List();
					sw2list.name = group.getName();
					ihm.sw2lists.add(ihm.sw2lists.size() - 1, sw2list);
				} else {
					sw2list = ihm.sw2lists.get(0);
					sw2list.name = group.getName();
					firstUsed = true;
				}

				// Sort devices to add devices that have a SW2 definition
				for (IHDevice dev : group.getDevices(false)) {
					if (WidgetManager.getSmartWatchListWidget(dev) != null) {
						// A device is added only if the licence allows the list to grow by one.
						if (LicenseManager.getInstance().isAllowed(sw2list.devices.size() + 1)) {
							sw2list.devices.add(dev.getUniqueId());
						}
					} // End of Smartwatch2 item exists
				} // End of sorting devices
			} // End of group exists
		} // End of group search loop
	} // End of autoSw2Configuration function

	/**
	 * Leaves exactly one list, named from sw2_list_main.
	 */
	public static void initializeMandatoryLists(IHMain ihm) {
		ihm.sw2lists.clear();
		Sw2List sw2list;
		// Main screen
		sw2list = new Sw2List();
		sw2list.name = ihm.getContext().getString(StringIds.sw2_list_main);
		ihm.sw2lists.add(sw2list);
	} // End of initializeMandatoryLists function

	/**
	 * Loads SmartWatch2 definitions from preferences
	 * 
	 * @param ihm parent IHMain
	 */
	@SuppressWarnings("unchecked")
	public static void loadSw2Defs(IHMain ihm) {
		String jsonIn;
		ArrayList<Sw2List> lists;

		ihm.sw2lists.clear();
		// A missing key yields "[]". That parses to no lists and triggers autoconfiguration below.
		jsonIn = PreferenceManager.getDefaultSharedPreferences(ihm.getContext()).getString("sw2_screenlist", "[]");

		ObjectMapper mapper = IHUtils.createMapper();
		try {
			lists = mapper.readValue(jsonIn, new TypeReference<ArrayList<Sw2List>>() {
			});
		} catch (Exception e) {
			IHUtils.logError(TAG, "Could not read swlists", e);
			lists = new ArrayList<Sw2List>();
		}

		if (lists.size() == 0) {
			autoSw2Configuration(ihm.getContext());
			saveSw2Defs(ihm);
		} else {
			// With no stored list, memory is reset to the main list and that state is saved. The
			// loaded lists are then appended as stored.
			if (lists.size() < 1) {
				initializeMandatoryLists(ihm);
				saveSw2Defs(ihm);
			}
			for (Sw2List sw2list : lists) {
				// Drops devices from the end until isAllowed accepts the remaining count.
				while (!LicenseManager.getInstance().isAllowed(sw2list.devices.size())) {
					sw2list.devices.remove(sw2list.devices.size() - 1);
				}
				ihm.sw2lists.add(sw2list);
			}
		} // End of there are lists defined
	} // End of loadSw2Defs function

	/**
	 * Stores the SmartWatch2 definitions to shared preferences
	 * 
	 * @param ihm parent IHMain
	 */
	public static void saveSw2Defs(IHMain ihm) {
		try {
			ObjectMapper mapper = IHUtils.createMapper();
			String jsonOut = mapper.writeValueAsString(ihm.sw2lists);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ihm.getContext()).edit();
			editor.putString("sw2_screenlist", jsonOut);
			// Writes synchronously. Serialisation or write failures are logged, not thrown.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logErrorMessage(TAG, "Error writing sw2 definition json");
		}
	} // End of saveSw2Defs function
} // End of Sw2Utils class
