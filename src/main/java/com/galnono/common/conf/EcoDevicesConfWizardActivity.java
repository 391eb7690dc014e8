/*
 * Drives a three-page setup wizard for an EcoDevices connector. It fills the form from the
 * SharedPreferences file named by the inherited connid, checks the entered address and credentials
 * on a background ConnTester, and writes the form back to that same file in updatePrefs. Reaching
 * the second page starts a test whose result appears in a dialog. testAndConfirm runs the same
 * check but puts the resolved host name into the found-name label and the boxUniqueId field, which
 * updatePrefs saves as the system name in create mode.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.ResourceIds.ArrayRes;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_XEcoDevices;

import java.net.InetAddress;

public class EcoDevicesConfWizardActivity extends BoxConfWizardActivity {

	private static final String TAG = "IH_EcoDevWizard";
	
	/**
	 * Layouts of the wizard pages in display order; updateElements treats the second entry as the
	 * page that triggers a connection test.
	 */
	public static final int STEPS[] = {
		LayoutIds.ecodev_step1,
		LayoutIds.ecodev_step2,
		LayoutIds.ecodev_step3
	};
	
	private EditText login;
	private EditText password;
	private EditText ip;
	private EditText host;
	private Spinner counter1;
	private Spinner counter2;
	private TextView foundName;
	ProgressDialog waitDlg;
	/**
	 * Host name resolved by the last successful label-mode test; it stays null until then.
	 */
	String boxUniqueId = null;
			
	@Override
	protected int[] getSteps() {
		return STEPS;
	}

	@Override
	protected int getWizardTitle() {
		return StringIds.pref_ecodev_wizard;
	}

	@Override
	protected String getConnId() {
		if (ip != null && ip.getText() != null && !ip.getText().toString().equals(""))
			return "XE_"+ip.getText().toString();
		else
			return null;
	}

	@Override
   	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
		login = (EditText) findViewById(ViewIds.ecodev_wiz_login);
		password = (EditText) findViewById(ViewIds.ecodev_wiz_password);
		ip = (EditText) findViewById(ViewIds.ecodev_wiz_ip);
		host = (EditText) findViewById(ViewIds.ecodev_wiz_host);
		counter1 = (Spinner) findViewById(ViewIds.ecodev_wiz_counter1);
		counter2 = (Spinner) findViewById(ViewIds.ecodev_wiz_counter2);
		foundName = (TextView) findViewById(ViewIds.ecodev_found_name);
		// Only an existing connector has stored values to restore; stored strings default to empty
		// and counter types to "0".
		if (connid != null) {
			SharedPreferences prefs = getSharedPreferences(connid, Activity.MODE_PRIVATE);
			ip.setText(prefs.getString("ecodev_ip", ""));
			host.setText(prefs.getString("ecodev_host", ""));
			login.setText(prefs.getString("ecodev_login", ""));
			password.setText(prefs.getString("ecodev_password", ""));
			// Selects the spinner entry whose value in the counter-type values array equals the
			// stored value; if several match, the last one wins, and with no match the spinner
			// keeps its default selection.
			for (int i=0;i<counter1.getCount();i++) {
				if (getResources().getStringArray(ArrayRes.ecodev_countertype_values)[i].equals(prefs.getString("ecodev_countertype1", "0")))
					counter1.setSelection(i);
			}
			for (int i=0;i<counter2.getCount();i++) {
				if (getResources().getStringArray(ArrayRes.ecodev_countertype_values)[i].equals(prefs.getString("ecodev_countertype2", "0")))
					counter2.setSelection(i);
			}
			connectorEnabled = prefs.getBoolean("pref_activated", true);
		}
	}
	
	/**
	 * Runs the check in label mode (last flag false), so the result lands in foundName and
	 * boxUniqueId rather than in a dialog.
	 */
	protected void testAndConfirm() {
		waitDlg = ProgressDialog.show(this, "", getResources().getString(StringIds.msg_ecodevtestconnection), false, true);
		new ConnTester().launch(ip.getText().toString(), login.getText().toString(), password.getText().toString(), false);
	}
    
    protected void updateElements() {
    	super.updateElements();
    	// getDisplayedChild is zero-based, so a value of 1 means the second page is shown and a
    	// dialog-mode test starts.
    	if ((flipper.getDisplayedChild()+1) == 2) {
    		testConnection();
    	}
	}

	
	/**
     * Tests the connection and shows the result in a dialog.
     */
    private void testConnection() {
    	waitDlg = ProgressDialog.show(this, "", getResources().getString(StringIds.msg_ecodevtestconnection), false, true);
    	new ConnTester().launch(ip.getText().toString(), login.getText().toString(), password.getText().toString(), true);
    }

    
    protected void updatePrefs() {
    	// Without a connector id there is no preferences file to write, so only a warning is
    	// logged; the dirty flag below is raised in both branches.
    	if (connid == null) {
    		IHUtils.logWarn("EcoDevWizard", "boxUniqueId not found");
    	}
    	else {
    		try {
		    	SharedPreferences prefs = getSharedPreferences(connid, Activity.MODE_PRIVATE);
		    	Editor editor = prefs.edit();
		    	editor.putString("ecodev_login", login.getText().toString());
		    	editor.putString("ecodev_password", password.getText().toString());
		    	editor.putString("ecodev_ip", ip.getText().toString());
		    	editor.putString("ecodev_host", host.getText().toString());
		    	// The spinners hold positions, not stored values: the selected position indexes
		    	// the counter-type values array, and that value is what gets saved.
		    	editor.putString("ecodev_countertype1", getResources().getStringArray(ArrayRes.ecodev_countertype_values)[counter1.getSelectedItemPosition()]);
		    	editor.putString("ecodev_countertype2", getResources().getStringArray(ArrayRes.ecodev_countertype_values)[counter2.getSelectedItemPosition()]);
		    	editor.putBoolean("pref_activated", connectorEnabled);
		    	if (createMode)
		    		editor.putString("pref_systemname", boxUniqueId);
		    	// commit writes before returning, so the values are stored by the time the dirty
		    	// flag is raised.
		    	editor.commit();
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    			IHUtils.logError(TAG, "Could not update prefs for connid : "+connid, e);
    			Toast.makeText(this, "Error updating EcoDevices ID", Toast.LENGTH_LONG).show();
    		}
	    	
    	}
    	
		IHMain.setPrefsDirty(true, this);
	}

    
    /**
     * Checks ip, login and password (params 0 to 2, with params 3 the Boolean mode flag) off the
     * UI thread and returns the host name on success or null on failure.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, String> {
    	
		private boolean isTest = false;
    	
    	@Override
		protected String doInBackground(Object ... params) {
    		String paramIp = (String) params[0];
			String paramLogin = (String) params[1];
			String paramPassword = (String) params[2];
			// The mode flag is stored here and read in onPostExecute, which runs after this method
			// returns.
			isTest = (Boolean) params[3];
			if (IHConn_XEcoDevices.testConnection(paramIp, paramLogin, paramPassword)) {
				try {
					InetAddress inetAddress;
					if (paramIp.contains(":")) {
						inetAddress = InetAddress.getByName(paramIp.substring(0, paramIp.indexOf(":")));
					}
					else {
						inetAddress = InetAddress.getByName(paramIp);
					}
					// getHostName does a reverse lookup and falls back to the address text when no
					// name is found.
					String boxUniqueId = inetAddress.getHostName();
					return boxUniqueId;
				}
				catch (Exception e) {
					IHUtils.logError("EcoDevWizard", "Name not found", e);
				}
			}
			return null;
		}
		
    	@Override
		protected void onPostExecute(String boxUniqueId) {
    		// Dismiss failures are swallowed so the result is still shown.
    		try { waitDlg.dismiss(); } catch (Exception e) { }
    		if (isTest) { // We're only testing parameters
	     		AlertDialog.Builder builder = new AlertDialog.Builder(EcoDevicesConfWizardActivity.this);
	           	if (boxUniqueId == null) {
		           	builder.setIcon(DrawableRes.ic_block_black_48dp);
		           	builder.setTitle(StringIds.error);
		           	builder.setMessage(getString(StringIds.msg_ecodevconnissue, "1.04.60"));
	           	}
	           	else {
	           		builder.setIcon(DrawableRes.ic_info_outline_black_48dp);
	           		builder.setTitle(StringIds.info);
			    	// The resolved name is appended directly to the success text.
			    	builder.setMessage(getResources().getString(StringIds.msg_ecodevconnok)+boxUniqueId);
	           	}
		        builder.setCancelable(false);
		        builder.setNeutralButton(getResources().getString(StringIds.menu_close),
		    	        new android.content.DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int id) {
		    	                dialog.dismiss();
		    	            }
		    	        });
	
		        AlertDialog alert = builder.create();
		        try {
		        	alert.show();
		        } catch (Exception e) { e.printStackTrace(); }
    		}
    		else { // We're in wizard process
				if (boxUniqueId == null) {
	  	        	// On failure the label shows the error text in italics and boxUniqueId keeps
	  	        	// its previous value.
	  	        	foundName.setText(getString(StringIds.msg_ecodevconnissue, "1.04.60"));
	  	        	foundName.setTypeface(null, Typeface.ITALIC);
	  	        }
				else {
					foundName.setText(boxUniqueId);
					foundName.setTypeface(null, Typeface.NORMAL);
					// Qualified because the parameter named boxUniqueId shadows the activity
					// field.
					EcoDevicesConfWizardActivity.this.boxUniqueId = boxUniqueId;
				}
    		}
    	}
    }
}
