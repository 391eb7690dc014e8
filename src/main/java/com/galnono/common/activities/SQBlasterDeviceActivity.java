/*
 * Shows a remote-control screen for one device whose unique id arrives in the devid extra. Each
 * command in the device's SQDevice data whose key code has an entry in KEY_VIEW_IDS gets that
 * button's click listener, built with the command's ir_data. Commands with unmapped codes are kept
 * by name in otherCommands and offered from the options menu as a list dialog. Buttons that no
 * command claimed are hidden.
 */
package com.galnono.common.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galnono.common.AppLog;
import com.galnono.common.LayoutResIds;
import com.galnono.common.MenuResIds;
import com.galnono.common.StringResIds;
import com.galnono.common.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.sqblaster.SQCommandInfo;
import com.galnono.common.connectors.sqblaster.SQDevice;
import com.galnono.common.devices.DevAVDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQBlasterDeviceActivity extends BaseActivity {
	
	/**
	 * List of keycode / view id association.
	 */
	private static final Map<String, Integer> KEY_VIEW_IDS = Collections.unmodifiableMap(new SQKeyViewIds());
	
	/**
	 * The connected device.
	 */
	DevAVDevice device;
	
	/**
	 * The device key.
	 */
	String deviceKey;
	
	/**
	 * Commands that couldn't be assigned to a view.
	 */
	LinkedHashMap<String, SQCommandInfo> otherCommands = new LinkedHashMap<String, SQCommandInfo>();

	/**
	 * Key codes that have been assigned to a view.
	 */
    private ArrayList<String> assignedKeys = new ArrayList<String>();
	
	/**
	 * Activity creation.
	 */
	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IHMain main = ((GalnoNoApplication)getApplicationContext()).getIhMain();

		Bundle extras = getIntent().getExtras();
		String deviceId = extras.getString("devid");
		int resIcon = extras.getInt("iconresource");
		
		try {
			// Any failure in the lookup or the cast leaves device null, and the activity then sets
			// no layout and wires nothing.
			device = (DevAVDevice) main.findDeviceFromUniqueID(deviceId);
		} catch (Exception e) {
			e.printStackTrace();
			device = null;
		}
		
		if(device != null) {
			SQDevice custom = (SQDevice)device.getCustomData();
			deviceKey = custom.key;
			
	        setTitle(device.getName());
            // getActionBar() exists only from API 14, hence the version check; a missing
            // iconresource extra reads as 0.
            if(android.os.Build.VERSION.SDK_INT >= 14)
                getActionBar().setIcon(resIcon);
            setContentView(LayoutResIds.activity_sqblaster_device);
			
			for(SQCommandInfo sci : custom.sqcommandinfos) {
				// A mapped key code whose view is absent from the layout is neither wired nor put
				// in otherCommands.
				if(KEY_VIEW_IDS.containsKey(sci.SQKeyCode)) {
					View vKey = findViewById(KEY_VIEW_IDS.get(sci.SQKeyCode));
					if(vKey != null) {
						AppLog.info("IH_SQBlasterDeviceActivity", "Assigning key "+ sci.command_name+ " ("+ sci.SQKeyCode+ ")");
						String strKey = sci.ir_data;
						vKey.setOnClickListener(new SQKeyClickListener(this, strKey));
						
						assignedKeys.add(sci.SQKeyCode);
					}
				} else {
					// Keyed by command name in a LinkedHashMap, so the menu lists commands in
					// device order, and a later command with the same name replaces an earlier
					// one.
					otherCommands.put(sci.command_name, sci);
				}
			}
			

			// Hide the unused keys
            for(String key: KEY_VIEW_IDS.keySet()) {
                if(!assignedKeys.contains(key)) {
                	AppLog.trace("IH_SQBlasterDeviceActivity", "hiding "+ key);
                    // INVISIBLE rather than GONE keeps each hidden button's space, so the
                    // remaining keys stay where the layout places them.
                    findViewById(KEY_VIEW_IDS.get(key)).setVisibility(View.INVISIBLE);
                }
            }


		}			
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuResIds.activity_sqblaster_device, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean ret = false;
		if (id == ViewIds.menu_othercommands) {
			
			// The array is filled in the map's insertion order, and the dialog and the choice
			// listener get that same array. An empty map gives a dialog with no items, only the
			// close button.
			final String[] choices = new String[otherCommands.size()];
			
			int i = 0;
			for(String key : otherCommands.keySet()) {
				choices[i] = key;
				i++;
			}
			
            AlertDialog.Builder choicesDialogBuilder = new AlertDialog.Builder(this);
            choicesDialogBuilder.setTitle(StringResIds.menu_chooseaction);
            choicesDialogBuilder.setIcon(android.R.drawable.ic_menu_more);
            choicesDialogBuilder.setItems(choices, new SQCommandChoiceListener(this, choices));
            choicesDialogBuilder.setNeutralButton(StringResIds.menu_close, new SQDialogCloseListener(this));
            choicesDialogBuilder.create().show();
            
            ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
