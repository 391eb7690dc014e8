/*
 * Drives a three-page setup wizard for an eedomus connector, keyed by the box serial rather than
 * an address. Stored login, password and IP are restored from the inherited connid's preferences
 * file. ConnTester sends only login and password and gets back an EedomusDiscovered carrying the
 * serial and possibly a local IP. The second-page test shows a dialog and fills in the IP field,
 * while testAndConfirm records the serial in boxName and boxUniqueId. getConnId and updatePrefs
 * build the connector id and the saved serial from that field.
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
import android.widget.TextView;

import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_eedomus;
import com.galnono.common.connectors.eedomus.EedomusDiscovered;

public class EedomusConfWizardActivity extends BoxConfWizardActivity {

	private static final String TAG = "IH_EEdomusWizard";
	
	public static final int STEPS[] = {
		LayoutIds.eedomus_step1,
		LayoutIds.eedomus_step3,
		LayoutIds.eedomus_step4
	};
	
	private EditText login;
	private EditText password;
	private EditText ip;
	private TextView boxName;
	ProgressDialog waitDlg;
	/**
	 * Serial from the last successful label-mode test; while it is null, getConnId also returns
	 * null.
	 */
	String boxUniqueId = null;
			
	@Override
	protected int[] getSteps() {
		return STEPS;
	}

	@Override
	protected int getWizardTitle() {
		return StringIds.pref_eedomus_wizard;
	}

	@Override
	protected String getConnId() {
		// The id follows the serial, so serial "12345" gives "EE_12345".
		if (boxUniqueId != null)
			return "EE_"+boxUniqueId;
		else
			return null;
	}

	@Override
   	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
		login = (EditText) findViewById(ViewIds.eedomus_wiz_login);
		password = (EditText) findViewById(ViewIds.eedomus_wiz_password);
		ip = (EditText) findViewById(ViewIds.eedomus_wiz_ip);
		boxName = (TextView) findViewById(ViewIds.eedomus_wiz_serial);
		// Only the form fields are restored; boxUniqueId stays null here and is set only by a
		// label-mode test.
		if (connid != null) {
			SharedPreferences prefs = getSharedPreferences(connid, Activity.MODE_PRIVATE);
			login.setText(prefs.getString("eedomus_login", ""));
			password.setText(prefs.getString("eedomus_password", ""));
			ip.setText(prefs.getString("eedomus_ip", ""));
			connectorEnabled = prefs.getBoolean("pref_activated", true);
		}
	}
	
	/**
	 * Label-mode check: its result fills boxName and boxUniqueId instead of opening a dialog.
	 */
	protected void testAndConfirm() {
		waitDlg = ProgressDialog.show(this, "", getResources().getString(StringIds.msg_eedomustestconnection), false, true);
		new ConnTester().launch(login.getText().toString(), password.getText().toString(), false);
	}
    
    protected void updateElements() {
    	super.updateElements();
    	// Index 1 of the zero-based flipper is the second page, which triggers a dialog-mode test.
    	if ((flipper.getDisplayedChild()+1) == 2) {
    		testConnection();
    	}
	}

	/**
     * Tests the connection and shows the result in a dialog.
     */
    private void testConnection() {
    	waitDlg = ProgressDialog.show(this, "", getResources().getString(StringIds.msg_eedomustestconnection), false, true);
    	new ConnTester().launch(login.getText().toString(), password.getText().toString(), true);
    }

    protected void updatePrefs() {
    	// Without a connector id nothing is written; the dirty flag below is still raised.
    	if (connid == null) {
    		IHUtils.logWarn(TAG, "boxUniqueId not found");
    	}
    	else {
	    	SharedPreferences prefs = getSharedPreferences(connid, Activity.MODE_PRIVATE);
	    	Editor editor = prefs.edit();
	    	editor.putString("eedomus_login", login.getText().toString());
	    	editor.putString("eedomus_password", password.getText().toString());
	    	editor.putString("eedomus_ip", ip.getText().toString());
	    	// Saves the serial found by the last label-mode test.
	    	editor.putString("eedomus_serial", boxUniqueId);
	    	editor.putBoolean("pref_activated", connectorEnabled);
	    	if (createMode)
	    		editor.putString("pref_systemname", boxUniqueId);
	    	editor.commit();
    	}
    	
		IHMain.setPrefsDirty(true, this);
	}

    
    /**
     * Runs the login check off the UI thread; params are login, password and the Boolean mode
     * flag, and a null result means failure.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, EedomusDiscovered> {
		private boolean isTest = false;
    	
    	@Override
		protected EedomusDiscovered doInBackground(Object ... params) {
			String paramLogin = (String) params[0];
			String paramPassword = (String) params[1];
			// Stored for onPostExecute, which reads it after this method returns.
			isTest = (Boolean) params[2];
			return IHConn_eedomus.testConnectionAndGetName(paramLogin, paramPassword);
		}
		
    	@Override
		protected void onPostExecute(EedomusDiscovered ret) {
    		try { waitDlg.dismiss(); } catch (Exception e) { }
    		if (isTest) { // We're only testing parameters
	     		AlertDialog.Builder builder = new AlertDialog.Builder(EedomusConfWizardActivity.this);
	           	if (ret == null) {
		           	builder.setIcon(DrawableRes.ic_block_black_48dp);
		           	builder.setTitle(StringIds.error);
		           	builder.setMessage(StringIds.msg_eedomusconnissue);
	           	}
	           	else {
	           		builder.setIcon(DrawableRes.ic_info_outline_black_48dp);
	           		builder.setTitle(StringIds.info);
			    	builder.setMessage(getResources().getString(StringIds.msg_eedomusconnok)+ret.serial);
			    	// Only the dialog-mode test copies the reported local IP into the address
			    	// field; the IP typed by the user is never sent to the check.
			    	if (ret.local_ip != null)
			    		ip.setText(ret.local_ip);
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
		        } catch (Exception e) { }
    		}
    		else { // We're in wizard process
				if (ret == null) {
	  	        	boxName.setText(StringIds.msg_eedomusconnissue);
	  	        	boxName.setTypeface(null, Typeface.ITALIC);
	  	        }
				else {
					boxName.setText(ret.serial);
					boxName.setTypeface(null, Typeface.NORMAL);
					// Setting the serial here also changes what getConnId returns.
					boxUniqueId = ret.serial;
				}
    		}
    	}
    }
}
