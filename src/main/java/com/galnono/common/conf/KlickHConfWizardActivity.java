package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;

import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_klickH;

/**
 * Configures a KlickH connector by reusing the parent wizard flow with its own two step layouts,
 * title and short name. Validation replaces the parent's check: it shows a non-cancelable progress
 * dialog, runs ValidityTester in the background to fetch user data from the entered URL, and
 * closes the wizard from onPostExecute. On failure, a connector being created has its preference
 * file cleared and an error dialog ends the wizard as cancelled. On success, a new connector is
 * registered and the wizard ends with RESULT_OK.
 */
public class KlickHConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "IH_KlickHWizard";
	
	public static final int[] STEPS = {
		R.layout.klickh_step1,
		R.layout.klickh_step2	
	};
	
	@Override
	protected int getWizardTitle() {
		return R.string.pref_klickh_wizard;
	}

	@Override
	protected int[] getSteps() {
		return STEPS;
	}

	@Override
	protected String getConnShortName() {
		GalnoNoApplication ihApp = (GalnoNoApplication) getApplicationContext();
		// An instance built only to read its short name.
		IHConn_klickH dummyInstance = new IHConn_klickH(ihApp.getIhMain());
		return dummyInstance.getShortName();
	}

	@Override
	protected boolean testSystemValidityAndFinish(String url, boolean needLogin) {
		waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.pref_validation_progress), false, false);
		ValidityTester tester = new ValidityTester();
		tester.launch(url);
		// Returns false at once; the real result is delivered later through setResult and finish
		// in onPostExecute.
		return false;
	}
	
	public class ValidityTester extends IHAsyncTask<Object, Void, ConnectorException> {

		@Override
		protected ConnectorException doInBackground(Object... params) {
			String url = (String) params[0];
			
			GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
			IHConn_klickH connector = new IHConn_klickH(app.getIhMain(), url);
			

			try
			{
				// Fetching user data serves as the connection test; the argument's meaning is left
				// to the connector.
				connector.getUserData2(true);
			}
			catch (ConnectorException e)
			{
				// Any error, stop
				return e;
			}
			// null means the test passed.
			return null;
		}
		
		@Override
		protected void onPostExecute(ConnectorException result) {
			if (waitDlg != null)
				try {
					// A dismiss failure is only printed, so it cannot stop the result handling
					// below.
					waitDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (result != null) {
				
				if (createMode)
				{
					// Wipes the connector's preference file so a failed creation leaves no
					// settings behind.
					SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);
					if (prefs != null)
						prefs.edit().clear().commit();
				}				
				AlertDialog.Builder build = new AlertDialog.Builder(KlickHConfWizardActivity.this);
				build.setIcon(R.drawable.ic_block_black_48dp).setTitle(R.string.error)
						.setMessage(result.getConnectorError().errorMessage).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								setResult(RESULT_CANCELED);
								finish();
							}
						});
				build.create().show();
			}
			else {
				// All good, close wizard
				if (createMode)
				{
					// Registering happens only when creating; an edited connector is already
					// listed.
					PrefsCommon.addConnectorToPrefs(KlickHConfWizardActivity.this, connid, false);
				}
				setResult(RESULT_OK);
				finish();
			}
		}
	}

}
