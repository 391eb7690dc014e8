/*
 * Runs a three-step wizard that sets up a connector from an address, host, login, password and two
 * counter types, identified by a connid of WZC_ followed by the IP text. ConnTester checks the
 * connection in the background and, on success, resolves the address to a hostname that becomes
 * boxUniqueId. Reaching the second step runs the test in dialog mode, while testAndConfirm runs it
 * in the mode that writes the result into foundName. updatePrefs writes every field, maps each
 * spinner position to the ecodev_countertype_values array, and on creation uses boxUniqueId as the
 * system name.
 */
package com.galnono.common.conf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_WizzConso;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.net.InetAddress;

public class WizzConsoConfWizardActivity extends BoxConfWizardActivity {
	private static final String TAG = "IH_EcoDevWizard";
	
	/**
	 * One layout per step; the connection test runs when the second is shown.
	 */
	public static final int STEPS[] = {R.layout.wizzconso_step1, R.layout.wizzconso_step2, R.layout.wizzconso_step3};
	
	private EditText ip, login, password, host;
	private Spinner counter1, counter2;
	private TextView foundName;
	ProgressDialog waitDlg;	
	/**
	 * Hostname from the last successful test; null until then, and a later failed test does not
	 * clear it.
	 */
	String boxUniqueId = null;
	
   @Override
   protected String getConnId() {
      // Null until the IP field holds text; otherwise the IP text prefixed by WZC_.
      if (this.ip != null 
            && this.ip.getText() != null
            && !this.ip.getText().toString().equals("")) {
      			return "WZC_" + this.ip.getText().toString();
      }
      else
         return null;
   }
   
   /*
    * (non-Javadoc)
    * @see com.galnono.common.conf.BoxConfWizardActivity#getSteps()
    */
   @Override
   protected int[] getSteps() {
      return STEPS;
   }
   
   /*
    * (non-Javadoc)
    * @see com.galnono.common.conf.BoxConfWizardActivity#getWizardTitle()
    */
   @Override
   protected int getWizardTitle() {
      return R.string.pref_wizzconso_wizard;
   }
   
   /*
    * (non-Javadoc)
    * @see com.galnono.common.conf.BoxConfWizardActivity#onCreate(android.os.Bundle)
    */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.login = (EditText) findViewById(R.id.ecodev_wiz_login);
		this.password = (EditText) findViewById(R.id.ecodev_wiz_password);
		this.ip = (EditText) findViewById(R.id.ecodev_wiz_ip);
		this.host = (EditText) findViewById(R.id.ecodev_wiz_host);
		this.counter1 = (Spinner) findViewById(R.id.ecodev_wiz_counter1);
		this.counter2 = (Spinner) findViewById(R.id.ecodev_wiz_counter2);
		this.foundName = (TextView) findViewById(R.id.ecodev_found_name);
		
		// When connid is present, stored values prefill the form.
		if (this.connid != null) {
			SharedPreferences prefs = getSharedPreferences(this.connid, MODE_PRIVATE);
			this.ip.setText(prefs.getString("wizzconso_ip", ""));
			this.host.setText(prefs.getString("wizzconso_host", ""));
			this.login.setText(prefs.getString("wizzconso_login", ""));
			this.password.setText(prefs.getString("wizzconso_password", ""));

			// Selects the position whose entry in ecodev_countertype_values equals the stored
			// type, default "0"; the spinner entries and this array must share order and length,
			// and with no match the selection stays unchanged.
			for (int i = 0; i < this.counter1.getCount(); i++) {
				if (this.getResources().getStringArray(R.array.ecodev_countertype_values)[i].equals(prefs.getString("wizzconso_countertype1", "0"))) {
					this.counter1.setSelection(i);
				}
			}			

			for (int i = 0; i < this.counter2.getCount(); i++) {
				if (this.getResources().getStringArray(R.array.ecodev_countertype_values)[i].equals(prefs.getString("wizzconso_countertype2", "0"))) {
					this.counter2.setSelection(i);
				}
			}			

			
			this.connectorEnabled = prefs.getBoolean("pref_activated", true);
		}
	}
		
	/*
	 * Runs a connection test when the second step is displayed
	 */
	@Override
	protected void updateElements() {
		super.updateElements();
      // getDisplayedChild counts from zero, so this matches the second step.
      if ((this.flipper.getDisplayedChild() + 1) == 2) {
      	this.testConnection();
      }
   }
	
	/*
	 * Update the configuration profile 
	 */
	@Override
	protected void updatePrefs() {
		// Without a connid nothing is saved and the dirty flag is not set.
		if (this.connid == null) {
			IHUtils.logWarn("EcoDevWizard", "boxUniqueId not found");
			return;
		}
		
		// save the prefs
		try {
			SharedPreferences.Editor editor = getSharedPreferences(this.connid, MODE_PRIVATE).edit();
			editor.putString("wizzconso_login", this.login.getText().toString());
			editor.putString("wizzconso_password", this.password.getText().toString());
			editor.putString("wizzconso_ip", this.ip.getText().toString());
			editor.putString("wizzconso_host", this.host.getText().toString());
			
			// The selected position indexes the values array, so the two must line up one to one.
			String countertype1 = this.getResources().getStringArray(R.array.ecodev_countertype_values)[this.counter1.getSelectedItemPosition()];
			editor.putString("wizzconso_countertype1", countertype1);
			
			String countertype2 = this.getResources().getStringArray(R.array.ecodev_countertype_values)[this.counter2.getSelectedItemPosition()];
			editor.putString("wizzconso_countertype2", countertype2);
			
			editor.putBoolean("pref_activated", this.connectorEnabled);
			// boxUniqueId is set only by a successful test; without one, the stored system name is
			// left as it was.
			if (this.createMode == true && boxUniqueId != null) editor.putString("pref_systemname", boxUniqueId); // In create mode, sets the pref name to meaningful value	
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logError(TAG, "Could not update prefs for connid : " + this.connid, e);
			// A failure before commit leaves nothing written, yet the dirty flag below is still
			// set.
			Toast.makeText(this, "Error updating EcoDevices ID", Toast.LENGTH_LONG).show();
		}
		
		IHMain.setPrefsDirty(true, this);
	}
	
	@Override
	protected void testAndConfirm() {
		waitDlg = ProgressDialog.show(this, "", this.getResources().getString(R.string.msg_ecodevtestconnection), false, true);
		
		ConnTester cT = new ConnTester();
		// The fourth argument false sends the result to foundName instead of a dialog.
		cT.launch(this.ip.getText().toString(), 
				  this.login.getText().toString(), 
				  this.password.getText().toString(),
				  false);
	}

	/**
	 * Run a connection test
	 */
	private void testConnection() {
		waitDlg = ProgressDialog.show(this, "", this.getResources().getString(R.string.msg_ecodevtestconnection), false, true);
		
		ConnTester cT = new ConnTester();
		// The fourth argument true selects the dialog mode.
		cT.launch(this.ip.getText().toString(), 
				  this.login.getText().toString(), 
				  this.password.getText().toString(),
				  true);
	}
	
	/*
	 * Test the connection and display a popup result
	 * Update the "unique ID" field (empty initially)
	 */
	public class ConnTester extends IHAsyncTask<Object, Void, String> {
		/**
		 * Picks how the result is shown, a dialog when true and the foundName field when false;
		 * read from the fourth parameter.
		 */
		private boolean isTest = false;
		@Override
		protected String doInBackground(Object... params) {
			final String host;
			final String login;
			final String password;
			
			host = (String) params[0];
			login = (String) params[1];
			password = (String) params[2];
			this.isTest = (Boolean) params[3];
			
			// The host is resolved only after a passing test; a failed test or a failed lookup
			// returns null.
			if (IHConn_WizzConso.testConnection(host, login, password) == true) {
				try {
					String hostnameFull = null;
					InetAddress addr;
					// Drops a port suffix before the lookup, e.g. box:8080 becomes box.
					if (host.contains(":")) 
						addr = InetAddress.getByName(host.substring(0, host.indexOf(":")));
					else
						addr = InetAddress.getByName(host);
					// getHostName may do a reverse lookup and returns the address text when no
					// name is found, so a reachable numeric IP still gives a non-null result.
					hostnameFull = addr.getHostName();
					return hostnameFull;
				} catch (Exception e) {
					IHUtils.logError("EcoDevWizard", "Name not found", e);
				}
			} 
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String hostname) {
			try {
				// Dismiss failures are ignored.
				waitDlg.dismiss();
			} catch (Exception e) {};

			if (this.isTest == true) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WizzConsoConfWizardActivity.this);
				if (hostname == null) {
					builder.setIcon(R.drawable.ic_block_black_48dp);
					builder.setTitle(R.string.error);
					builder.setMessage(getString(R.string.msg_ecodevconnissue, "1.04.60"));
				} else {
					builder.setIcon(R.drawable.ic_info_outline_black_48dp);
					builder.setTitle(R.string.info);
					builder.setMessage(getResources().getString(R.string.msg_ecodevconnok) + hostname);
					// Only a success updates boxUniqueId, which updatePrefs later uses as the
					// system name.
					boxUniqueId = hostname;
				}
				
				// Not cancelable, so the Close button is the only way to leave the dialog.
				builder.setCancelable(false);
				builder.setNeutralButton(getResources().getString(R.string.menu_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
	
				try {
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (hostname == null) {
					foundName.setText(getString(R.string.msg_ecodevconnissue, "1.04.60"));
					// Italic marks a failure and normal type a found hostname.
					foundName.setTypeface(null, Typeface.ITALIC);
				} else {
					foundName.setText(hostname);
					foundName.setTypeface(null, Typeface.NORMAL);
					boxUniqueId = hostname;
				}
			}
		}
	}	
}
