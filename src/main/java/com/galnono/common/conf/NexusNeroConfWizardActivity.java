/*
 * Sets up a NexusNero connector through the Vera UI6 wizard, supplying its title, two step layouts
 * and short name, and replaces the final check with an asynchronous one.
 * testSystemValidityAndFinish shows a blocking progress dialog and starts ValidityTester. Its
 * background step tries a user-data request against the given address. Its UI step closes the
 * dialog, then either reports the error and cancels, or registers the connector and returns
 * RESULT_OK. The inherited waitDlg, createMode and connid carry the dialog and the connector being
 * saved between these steps.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;

import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_NexusNero;

/**
 * NexusNero Connector setup wizard
 */
public class NexusNeroConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "IH_NexusNeroWizard";

    /**
     * Layouts shown in order, one per wizard step.
     */
    public static final int[] STEPS = {R.LayoutIds.nexusnero_step1, R.LayoutIds.nexusnero_step2};

    /**
     * Get the wizard's title
     */
    @Override
    protected int getWizardTitle() {
        return R.StringIds.pref_nexusnero_wizard;
    }

    /**
     * Get the layouts of the steps of this connector's wizard.
     */
    @Override
    protected int[] getSteps() {
        return STEPS;
    }


    @Override
    protected String getConnShortName() {
        // This connector is built only to read its short name and is given no address.
        IHConn_NexusNero conn = new IHConn_NexusNero(((GalnoNoApplication) this.getApplicationContext()).getIhMain());
        return conn.getShortName();
    }

    /**
     * Returns false at once; the real outcome arrives later in ValidityTester.onPostExecute, which
     * sets the result and finishes the activity itself.
     */
    @Override
    protected boolean testSystemValidityAndFinish(String connAddr, boolean showDialog) {
        // Show progress
        waitDlg = ProgressDialog.show(this,
                "", this.getResources().getString(R.StringIds.pref_validation_progress), false, false);

        // Call the validator thread
        new ValidityTester().launch(connAddr);

        return false;
    }

    /**
     * Thread that validates the nexusnero system settings.
     */
    public class ValidityTester extends IHAsyncTask<Object, Void, ConnectorException> {
        @Override
        protected ConnectorException doInBackground(Object... param) {
            // Stays null on success, so a null result means the address answered the user-data
            // request.
            ConnectorException result = null;
            String connAddr = (String) param[0];

            // Bound to the address under test, unlike the one built for the short name.
            IHConn_NexusNero testConn = new IHConn_NexusNero(((GalnoNoApplication) getApplicationContext()).getIhMain(), connAddr);
            try {
                testConn.getUserData2(true);
            } catch (ConnectorException e) {
                // Caught and returned instead of thrown, so the failure reaches onPostExecute on
                // the UI thread.
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConnectorException error) {

            if (waitDlg != null) {
                // Dismissal errors are only printed, so the result handling below still runs.
                try {
                    waitDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // In case of errors "on connection", just display a popup signaling it
            if (error != null) {
                // Clear the preferences we just saved up (in create mode)
                if (createMode) {
                    // In create mode the settings file named by connid is emptied, so a failed new
                    // system leaves no saved values behind.
                    SharedPreferences sharedPreferences = getSharedPreferences(connid, MODE_PRIVATE);
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().clear().commit();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(NexusNeroConfWizardActivity.this);
                // Not cancelable: the only way out is OK, which returns RESULT_CANCELED and closes
                // the wizard.
                builder.setIcon(R.DrawableRes.ic_block_black_48dp)
                        .setTitle(R.StringIds.error)
                        .setMessage(error.getConnectorError().errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                AlertDialog addUserDlg = builder.create();
                addUserDlg.show();

            } else {
                if (createMode) {
                    // If in create mode, we have to add the connector to the list if valid.
                    PrefsCommon.addConnectorToPrefs(NexusNeroConfWizardActivity.this, connid, false);
                }
                // Only a successful test returns RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
