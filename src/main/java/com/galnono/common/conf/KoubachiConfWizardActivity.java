package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_Koubachi;
import com.galnono.common.connectors.koubachi.KoubachiUser;

/**
 * Setup wizard for a Koubachi connector that checks a login and password before saving them.
 * testAndConfirm runs ConnTester in the background; when it finds a user with a positive id, it
 * stores that id and its credentials, and they in turn set the connector id "KO_" + id used by
 * updatePrefs. When connid is already set, onCreate preloads the saved login, password and enabled
 * flag. updatePrefs writes everything to the preference file named by connid and marks the global
 * preferences dirty.
 */
public class KoubachiConfWizardActivity extends BoxConfWizardActivity {
	private static final String TAG = "IH_KoubachiWizard";
	
	public static final int[] STEPS = {
		R.layout.koubachi_step1,
		R.layout.koubachi_step2	
	};
	
	private EditText login, password;
	private TextView userFound;
	
	private ProgressDialog waitDlg;

	private String boxUniqueId = null;
	private String creds = null;
	
	@Override
	protected int getWizardTitle() {
		return R.string.pref_koubachi_wizard;
	}

	@Override
	protected int[] getSteps() {
		return STEPS;
	}
	
	@Override
	protected String getConnId() {
		// Null until a test succeeds, e.g. user id 42 gives "KO_42".
		if (boxUniqueId != null && !boxUniqueId.equals(""))
			return "KO_" + boxUniqueId;
		else
			return null;
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		login = (EditText) findViewById(R.id.koubachi_wiz_login);
		password = (EditText) findViewById(R.id.koubachi_wiz_password);
		userFound = (TextView) findViewById(R.id.koubachi_conn_message); 
		
		if (connid != null)
		{
			SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);
			login.setText(prefs.getString("koubachi_login", ""));
			password.setText(prefs.getString("koubachi_password", ""));
			
			// A connector without the key counts as enabled.
			connectorEnabled = prefs.getBoolean("pref_activated", true);
		}
	}

	/**
	 * Async class to test connection
	 *
	 */
	public class ConnTester extends IHAsyncTask<Object, Void, KoubachiUser> {

		
		@Override
		protected KoubachiUser doInBackground(Object... params) {
			String login = (String) params[0];
			String password = (String) params[1];
			
			KoubachiUser user = IHConn_Koubachi.testConnection(login, password);
			return user;
			
		}
		
		@Override
		protected void onPostExecute(KoubachiUser result) {
			try
			{
				waitDlg.dismiss();
			}
			catch (Exception e) { }
			
			// An id of 0 or less counts as a failed login, the same as a null result.
			if (result != null && result.getId() > 0)
			{
				// Shows the id with the first name in brackets, e.g. 42 followed by the name.
				userFound.setText(result.getId() + " (" + result.getFirstName() + ")");
				userFound.setTypeface(null, Typeface.NORMAL);
				
				// Only a successful test updates these, so a later failed test keeps values from
				// an earlier success.
				creds = result.getCreds();
				boxUniqueId = String.valueOf(result.getId());
			}
			else
			{
				userFound.setText(R.string.msg_koubachiconnissue);
				userFound.setTypeface(null, Typeface.ITALIC);
			}
		}
	}
	@Override
	protected void testAndConfirm() {
		// The last argument makes the progress dialog cancelable by the user.
		waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.msg_koubachitestconnection), false, true);
		ConnTester tester = new ConnTester();
		tester.launch(login.getText().toString(), password.getText().toString());
	}

	@Override
	protected void updatePrefs() {
		// Without a connector id nothing is written.
		if (connid == null)
		{
			IHUtils.logWarn(TAG, "boxUniqueId not found");
			return;
		}
		
		SharedPreferences sharedPref = getSharedPreferences(connid, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPref.edit();
		
		ed.putString("koubachi_login", login.getText().toString());
		ed.putString("koubachi_password", password.getText().toString());

		ed.putString("koubachi_creds", creds);
		ed.putString("koubachi_id", boxUniqueId);
		
		ed.putBoolean("pref_activated", connectorEnabled);			
		// pref_systemname is written only on creation, so later edits keep the original name.
		if (createMode)				// Only on conn creation, no change afterwards
			ed.putString("pref_systemname", boxUniqueId);
		
		ed.commit();
		
		// Marks the preferences dirty so the change is picked up.
		IHMain.setPrefsDirty(true, this);
	}
}
