/*
 * Configures a Ucontrol connector through a two-page wizard, reusing the Vera UI6 wizard flow and
 * supplying its own pages, title and connector short name. When the base wizard asks for
 * validation, testSystemValidityAndFinish shows a blocking progress dialog and starts
 * ValidityTester. ValidityTester asks a connector built for the entered server for user data off
 * the UI thread. Its onPostExecute then does one of two things: it records the connector and
 * finishes with RESULT_OK, or it shows an error whose OK button finishes with RESULT_CANCELED.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_Ucontrol;

public class UcontrolConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "IH_UcontrolWizard";

    /**
     * Layout ids of the wizard pages in display order, handed to the base class through getSteps.
     */
    public static final int[] STEPS = {
            ResourceIds.LayoutIds.ucontrol_step1,
            ResourceIds.LayoutIds.ucontrol_step2,
    };

    @Override
    protected String getConnShortName() {
        // A connector is built here only to read its short name; it is not connected or kept.
        IHConn_Ucontrol conn = new IHConn_Ucontrol(((GalnoNoApplication)getApplicationContext()).getIhMain());
        return conn.getShortName();
    }

    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.StringIds.pref_ucontrol_wizard;
    }

    /**
     * Runs the server check in the background and hands any ConnectorException back as its result
     * instead of throwing it, so the failure can be reported on the UI thread.
     */
    public class ValidityTester extends IHAsyncTask<Object, Void, ConnectorException> {
        @Override
        protected ConnectorException doInBackground(Object... args) {
            String server = (String)args[0];

            IHConn_Ucontrol connector = new IHConn_Ucontrol(
                    ((GalnoNoApplication)getApplicationContext()).getIhMain(), server);

            try {
                // Fetching user data serves as the test of the server; success returns null, and
                // any ConnectorException becomes the task result.
                connector.getUserData2(true);
                return null;
            } catch (ConnectorException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(ConnectorException error) {
            // Dismissal is guarded so that a failure there cannot skip the result handling below.
            if (waitDlg != null) {
                try {
                    waitDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error != null) {
                // Clear the prefs as it was not configured in the end
                if (createMode) {
                    SharedPreferences prefs = UcontrolConfWizardActivity.this.getSharedPreferences(connid, Context.MODE_PRIVATE);
                    if (prefs != null) {
                        prefs.edit().clear().commit();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(UcontrolConfWizardActivity.this);
                builder.setIcon(ResourceIds.DrawableIds.ic_block_black_48dp)
                        .setTitle(ResourceIds.StringIds.error)
                        .setMessage(error.getConnectorError().errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The activity finishes only after the user acknowledges the
                                // error, since the dialog cannot be cancelled.
                                UcontrolConfWizardActivity.this.setResult(RESULT_CANCELED);
                                UcontrolConfWizardActivity.this.finish();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                // It worked - make sure we remember the connector
                if (createMode)
                    PrefsCommon.addConnectorToPrefs(UcontrolConfWizardActivity.this, connid, false);
                UcontrolConfWizardActivity.this.setResult(RESULT_OK);
                UcontrolConfWizardActivity.this.finish();
            }
        }
    }

    @Override
    protected boolean testSystemValidityAndFinish(String server, boolean doLog) {
        // The dialog is not cancelable, so the user waits until ValidityTester dismisses it.
        waitDlg = ProgressDialog.show(this, "",
                getResources().getString(ResourceIds.StringIds.pref_validation_progress), false, false);

        new ValidityTester().launch(server);
        // Returns false immediately because the outcome is only known later, in onPostExecute,
        // which ends the activity itself.
        return false;
    }
}
