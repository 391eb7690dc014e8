/*
 * Runs a two-step wizard that discovers controllers, lets the user pick one by its PK_Device in a
 * spinner, and saves the login, address, name and session identity to the connector's
 * SharedPreferences. testAndConfirm shows a progress dialog and starts ConnTester with the login
 * and password. Its background step either logs in and uses remote discovery, or runs local
 * discovery when the login is empty. onPostExecute then rebuilds foundBoxes, foundBoxesDetails and
 * the spinner adapter, and onItemSelected fills the IP, name and forward server from those maps.
 * updatePrefs reads the same fields plus the identity pair kept by the latest discovery run.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_VeraUI6;
import com.galnono.common.connectors.vera.DiscoverResponseUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitDetailsUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitUI6;
import com.galnono.common.connectors.vera.VeraUserAuthUI6;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.HashMap;

public class VeraUI6ConfWizardActivity extends BoxConfWizardActivity implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "IH_VeraUI6Wizard";
	/**
	 * Layouts shown by the base wizard, one per step in this order; returned from getSteps.
	 */
	public static final int STEPS[] = { R.layout.veraui6_step1, R.layout.veraui6_step2 };

	ProgressDialog waitDlg;
	private EditText login, password;
	private Spinner serial;
	private TextView name;
	private EditText ip;
	/**
	 * Discovered units keyed by PK_Device, the same string added to the spinner adapter, so a
	 * spinner item maps back to its unit.
	 */
	private HashMap<String, DiscoveredUnitUI6> foundBoxes = new HashMap<String, DiscoveredUnitUI6>();
	/**
	 * Filled only by discovery with a login. Its InternalIP wins over the one in foundBoxes.
	 * Like foundBoxes it is rebuilt on every run, so entries from earlier runs do not stay.
	 */
	private HashMap<String, DiscoveredUnitDetailsUI6> foundBoxesDetails = new HashMap<String, DiscoveredUnitDetailsUI6>();
	/**
	 * Server_Device of the selected unit, saved as vera_deviceserver; set to an empty string
	 * whenever no known unit is selected.
	 */
	private String fwdServer;
	private ArrayAdapter<CharSequence> adapterForSpinner;
	/**
	 * Identity and signature from the last login, set by the background task and cleared by a
	 * local discovery; stored only when both are present and a unit is selected.
	 */
	private String veraIdentity = null;
	private String veraIdentitySign = null;
	/**
	 * String resource id of the last failure, or 0 for none; written by the background task and
	 * shown as a dialog only when the discovery result is empty.
	 */
	private int errorMessage = 0;

	protected String getConnShortName() {
		IHConn_VeraUI6 conn = new IHConn_VeraUI6(((GalnoNoApplication) getApplicationContext()).getIhMain());
		return conn.getShortName();
	}

	@Override
	protected String getConnId() {
		IHConn_VeraUI6 conn = new IHConn_VeraUI6(((GalnoNoApplication) getApplicationContext()).getIhMain());

		// A selected serial takes priority over the typed IP, e.g. serial 12345 gives the short
		// name followed by _12345.
		if (this.serial != null && this.serial.getSelectedItem() != null) {
			return this.getConnShortName() + "_" + this.serial.getSelectedItem().toString();
		} else if (this.ip.getText() != null) {
			return this.getConnShortName() + "_" + this.ip.getText().toString();
		}

		return null;
	}

	@Override
	protected int[] getSteps() {
		return STEPS;
	}

	@Override
	protected int getWizardTitle() {
		return R.string.pref_vera_wizard;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.login = (EditText) findViewById(R.id.vera_wiz_login);
		this.password = (EditText) findViewById(R.id.vera_wiz_password);
		this.serial = (Spinner) findViewById(R.id.vera_wiz_serial);
		// The adapter starts empty and is filled only by a discovery run, so no unit can be
		// selected before one finishes.
		this.adapterForSpinner = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		this.adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.serial.setAdapter(this.adapterForSpinner);
		this.serial.setOnItemSelectedListener(this);
		this.ip = (EditText) findViewById(R.id.vera_wiz_ip);
		this.name = (TextView) findViewById(R.id.vera_wiz_name);

		// When connid is present, the saved login and password prefill the form and the enabled
		// flag is restored, defaulting to true.
		if (this.connid != null) {
			SharedPreferences prefs = getSharedPreferences(this.connid, MODE_PRIVATE);
			this.connectorEnabled = prefs.getBoolean("pref_activated", true);
			this.login.setText(prefs.getString("vera_login", ""));
			this.password.setText(prefs.getString("vera_password", ""));
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// The item text is the PK_Device key; the not-found placeholder added after a failed
		// discovery has no entry, so it takes the else branch and clears the fields.
		if (this.foundBoxes.get(parent.getItemAtPosition(position).toString()) != null) {
			// An IP from the logged-in details lookup wins over the InternalIP from the discovery
			// list.
			if (this.foundBoxesDetails.get(parent.getItemAtPosition(position).toString()) != null)
				this.ip.setText(this.foundBoxesDetails.get(parent.getItemAtPosition(position).toString()).InternalIP);
			else
				this.ip.setText(this.foundBoxes.get(parent.getItemAtPosition(position).toString()).InternalIP);

			// With no Name, the PK_Device is shown as the display name.
			if (this.foundBoxes.get(parent.getItemAtPosition(position).toString()).Name != null)
				this.name.setText(this.foundBoxes.get(parent.getItemAtPosition(position).toString()).Name);
			else
				this.name.setText(this.foundBoxes.get(parent.getItemAtPosition(position).toString()).PK_Device);

			this.fwdServer = this.foundBoxes.get(parent.getItemAtPosition(position).toString()).Server_Device;
		} else {
			this.ip.setText("");
			this.name.setText("");
			this.fwdServer = "";
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		this.ip.setText("");
		this.name.setText("");
		this.fwdServer = "";
	}

	@Override
	protected void testAndConfirm() {
		// Cancelable progress dialog with no fixed progress; ConnTester.onPostExecute dismisses
		// it.
		this.waitDlg = ProgressDialog.show(this, "", this.getResources().getString(R.string.pref_vera_discover_progress), false, true);

		ConnTester cT = new ConnTester();
		// The login chooses the discovery path: an empty login means local discovery with no
		// authentication.
		cT.launch(this.login.getText().toString(), this.password.getText().toString());
	}

	@Override
	protected void updatePrefs() {
		// save the prefs
		if (this.connid != null) {
			SharedPreferences.Editor editor = getSharedPreferences(this.connid, MODE_PRIVATE).edit();
			editor.putString("vera_login", this.login.getText().toString());
			editor.putString("vera_password", this.password.getText().toString());
			// With no selection, the literal "unknown" is stored as the device key.
			if (this.serial != null && this.serial.getSelectedItem() != null)
				editor.putString("vera_PKDevice", this.serial.getSelectedItem().toString());
			else
				editor.putString("vera_PKDevice", "unknown");
			editor.putString("vera_deviceserver", this.fwdServer);
			if (this.ip.getText() != null)
				editor.putString("vera_ip", this.ip.getText().toString());
			if (this.name.getText() != null)
				editor.putString("vera_name", this.name.getText().toString());
			// Identity, signature and relay server are written only after a logged-in discovery
			// with a unit selected; otherwise the values already stored under these keys stay
			// untouched.
			if ((this.veraIdentitySign != null) && (this.veraIdentity != null) && (this.serial != null && this.serial.getSelectedItem() != null)) {
				editor.putString("vera_identity", this.veraIdentity);
				editor.putString("vera_identitysign", this.veraIdentitySign);

				// The selected unit may have no details entry, making unitDetails null; the
				// exception is logged and the other prefs are still committed.
				try {
					DiscoveredUnitDetailsUI6 unitDetails = this.foundBoxesDetails.get(this.serial.getSelectedItem().toString());
					editor.putString("vera_relayserver", unitDetails.Server_Relay);
				} catch (Exception e) {
					IHUtils.logWarnWithError(TAG, "Failed saving the relay server", e);
				}

			}
			editor.putBoolean("pref_activated", this.connectorEnabled);
			// Only on creation is the system name taken from the displayed unit name.
			if (this.createMode == true)
				editor.putString("pref_systemname", this.name.getText().toString());
			editor.commit();

			// Called after the commit, so the dirty flag refers to values already written.
			IHMain.setPrefsDirty(true, this);
		} else {
			IHUtils.logWarn(TAG, "Vera serial not found");
		}
	}

	/**
	 * Background discovery; params are the login and password strings, in that order. Details go
	 * into its own map and reach the activity only in onPostExecute, on the UI thread.
	 */
	public class ConnTester extends IHAsyncTask<Object, Void, DiscoverResponseUI6> {
		private final HashMap<String, DiscoveredUnitDetailsUI6> fetchedDetails = new HashMap<String, DiscoveredUnitDetailsUI6>();

		@Override
		protected DiscoverResponseUI6 doInBackground(Object... params) {
			String login = (String) params[0];
			String password = (String) params[1];

			// Reset first so a message from an earlier run is not shown again.
			VeraUI6ConfWizardActivity.this.errorMessage = 0;
			VeraUserAuthUI6 userAuth = null;
			DiscoverResponseUI6 result = null;
			// With login credentials, discovery goes through the remote service
			if (login.length() > 0) {
				userAuth = IHConn_VeraUI6.getUserAuth(login, password);
				// A failed login stops before discovery with the login/password error.
				if (userAuth == null) {
					IHUtils.logWarn(TAG, "Error logging in before the UI6 discovery");
					VeraUI6ConfWizardActivity.this.errorMessage = R.string.error_vera_loginpass;
					return null;
				} else {
					VeraUI6ConfWizardActivity.this.veraIdentity = userAuth.Identity;
					VeraUI6ConfWizardActivity.this.veraIdentitySign = userAuth.IdentitySignature;
				}

				result = IHConn_VeraUI6.discoverVeraRemote(userAuth);
				if (result == null)
					VeraUI6ConfWizardActivity.this.errorMessage = R.string.error_vera_remotediscoverfailed;
			} else {
				// Clearing the pair keeps updatePrefs from storing identity values left by an
				// earlier logged-in run.
				VeraUI6ConfWizardActivity.this.veraIdentity = null;
				VeraUI6ConfWizardActivity.this.veraIdentitySign = null;
				result = IHConn_VeraUI6.discoverVera(null);
				if (result == null)
					VeraUI6ConfWizardActivity.this.errorMessage = R.string.error_vera_localdiscoverfailed;
			}

			// If the login credentials are provided, then try to fetch more information such as the IP for each device
			if (login.length() > 0 && (result != null) && (result.Devices != null)) {
				// Open a session on each device's server to read its details
				for (DiscoveredUnitUI6 unit : result.Devices) {
					String mmsAuth = IHConn_VeraUI6.getMMSSession(unit.Server_Device, VeraUI6ConfWizardActivity.this.veraIdentity, VeraUI6ConfWizardActivity.this.veraIdentitySign);
					// Any unit whose session cannot be opened, or whose session string is not
					// exactly 38 characters long, ends the whole run with a null result, even if
					// earlier units succeeded.
					if ((mmsAuth == null) || (mmsAuth.length() != 38)) {
						IHUtils.logWarn(TAG, "Error getting MMSSession for getting box details");
						VeraUI6ConfWizardActivity.this.errorMessage = R.string.error_vera_authsessionerror;
						return null;
					}

					DiscoveredUnitDetailsUI6 unitDetails = IHConn_VeraUI6.getVeraDetails(unit.Server_Device, unit.PK_Device, mmsAuth);
					// Units whose details can't be read are skipped; their IP comes from the
					// discovery list.
					if (unitDetails != null) {
						this.fetchedDetails.put(unit.PK_Device, unitDetails);
					}
				}

				// If a logged-in run fetched details for no unit at all, the discovery counts as
				// failed; no new error message is set here, so the dialog appears only if an
				// earlier step set one.
				if (this.fetchedDetails.size() <= 0) // No details could be fetched
					return null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(DiscoverResponseUI6 result) {

			// Dismiss errors are printed and do not stop the handling of the result.
			if (VeraUI6ConfWizardActivity.this.waitDlg != null) {
				try {
					VeraUI6ConfWizardActivity.this.waitDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Rebuilt on every run, along with foundBoxesDetails.
			VeraUI6ConfWizardActivity.this.adapterForSpinner.clear();
			VeraUI6ConfWizardActivity.this.foundBoxes.clear();
			VeraUI6ConfWizardActivity.this.foundBoxesDetails.clear();
			// The task's details, even from a run that ended with null, replace the activity's
			// map.
			VeraUI6ConfWizardActivity.this.foundBoxesDetails.putAll(this.fetchedDetails);

			if (result != null && result.Devices != null && result.Devices.size() >= 1) {
				for (DiscoveredUnitUI6 unit : result.Devices) {
					VeraUI6ConfWizardActivity.this.foundBoxes.put(unit.PK_Device, unit);
					VeraUI6ConfWizardActivity.this.adapterForSpinner.add(unit.PK_Device);
				}

				// Fills the fields for the item now shown, using the same order as onItemSelected:
				// detail IP first, then Name or else PK_Device.
				String currentSelection = (String) VeraUI6ConfWizardActivity.this.serial.getSelectedItem();
				if (currentSelection != null) {
					if (VeraUI6ConfWizardActivity.this.foundBoxesDetails.get(currentSelection) != null) {
						VeraUI6ConfWizardActivity.this.ip.setText(VeraUI6ConfWizardActivity.this.foundBoxesDetails.get(currentSelection).InternalIP);
					} else {
						VeraUI6ConfWizardActivity.this.ip.setText(VeraUI6ConfWizardActivity.this.foundBoxes.get(currentSelection).InternalIP);
					}
					if (VeraUI6ConfWizardActivity.this.foundBoxes.get(currentSelection).Name != null) {
						VeraUI6ConfWizardActivity.this.name.setText(VeraUI6ConfWizardActivity.this.foundBoxes.get(currentSelection).Name);
					} else {
						VeraUI6ConfWizardActivity.this.name.setText(VeraUI6ConfWizardActivity.this.foundBoxes.get(currentSelection).PK_Device);
					}
					VeraUI6ConfWizardActivity.this.fwdServer = VeraUI6ConfWizardActivity.this.foundBoxes.get(currentSelection).Server_Device;
				}
			} else {
				// Placeholder with no foundBoxes entry, so selecting it clears the fields.
				VeraUI6ConfWizardActivity.this.adapterForSpinner.add(VeraUI6ConfWizardActivity.this.getResources().getString(R.string.pref_vera_discover_notfound));
				VeraUI6ConfWizardActivity.this.ip.setText("");
				VeraUI6ConfWizardActivity.this.name.setText("");
				VeraUI6ConfWizardActivity.this.fwdServer = "";

				// The dialog appears only when a failure set a message; an empty discovery with no
				// message just shows the placeholder.
				if (VeraUI6ConfWizardActivity.this.errorMessage > 0) {
					AlertDialog.Builder d = new AlertDialog.Builder(VeraUI6ConfWizardActivity.this);
					d.setIcon(R.drawable.ic_block_black_48dp).setTitle(R.string.error).setMessage(VeraUI6ConfWizardActivity.this.errorMessage).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// Showing may throw; the failure is logged rather than passed on.
					try {
						d.create().show();
					} catch (Exception e) {
						e.printStackTrace();
						IHUtils.logErrorMessage(TAG, "Could not show popup");
					}
				}
			}
		}

	}

}
