/*
 * Checks a ZNXT serial before the wizard closes. testSystemValidityAndFinish shows a progress
 * dialog and starts ValidityTester, which probes the system in the background through a connector
 * built from the serial. On success the activity finishes with RESULT_OK, registering the
 * connector in create mode. On failure a new connector's settings file is cleared, and an error
 * dialog ends the activity with RESULT_CANCELED.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.AdapterView;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_ZNXT;
import com.galnono.common.R;

@SuppressWarnings("deprecation")
public class ZNXTConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Layouts of the two wizard pages, handed to the base wizard through getSteps.
     */
    public static final int STEPS[] = {R.layout.znxt_step1, R.layout.znxt_step2};
    private static final String TAG = "IH_ZNXTWizard";

    @Override
    protected int[] getSteps() { return STEPS; }

    @Override
    protected int getWizardTitle() { return R.string.pref_znxt_wizard; }

    @Override
    protected String getConnShortName() {
        // A connector is created here only to read its short name, and no serial is supplied.
        return (new IHConn_ZNXT(((GalnoNoApplication) getApplicationContext()).getIhMain())).getShortName();
    }

    @Override
    protected boolean testSystemValidityAndFinish(String serial, boolean check) {
        // The dialog is not cancelable, so it stays up until ValidityTester's onPostExecute
        // dismisses it.
        waitDlg = ProgressDialog.show(this, "",
                getResources().getString(R.string.pref_validation_progress), false, false);
        new ValidityTester().launch(serial);
        // Returns false at once, because finishing happens later from ValidityTester depending on
        // the probe.
        return false;
    }

    public class ValidityTester extends IHAsyncTask<Object, Void, ConnectorException> {

        protected ConnectorException doInBackground(Object... params) {
            ConnectorException o = null;
            String serial = (String) params[0];
            IHConn_ZNXT znxt = new IHConn_ZNXT(((GalnoNoApplication) getApplicationContext()).getIhMain(), serial);

            // The getUserData2 call is the probe. Its ConnectorException becomes the task result,
            // so null means success.
            try { znxt.getUserData2(true); }
            catch (ConnectorException ce) { o = ce; }

            return o;
        }

        @Override
        protected void onPostExecute(ConnectorException o) {
            if(waitDlg != null) { try { waitDlg.dismiss(); } catch (Exception e) { e.printStackTrace(); } }

            if(o == null) {
                // Only in create mode is the connector added to the stored connector list.
                if(createMode) { PrefsCommon.addConnectorToPrefs(ZNXTConfWizardActivity.this, connid, false); }
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (createMode) {
                    // Clearing the settings file named by connid keeps a failed new connector from
                    // leaving saved values behind.
                    SharedPreferences settings = ZNXTConfWizardActivity.this.getSharedPreferences(connid, MODE_PRIVATE);
                    if (settings != null) { settings.edit().clear().commit(); }
                }

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ZNXTConfWizardActivity.this);
                builder.setIcon(R.drawable.ic_block_black_48dp)
                        .setTitle(R.string.error)
                        .setMessage(o.getConnectorError().errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("deprecation")
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // The activity ends with RESULT_CANCELED only after the
                                        // user dismisses the error dialog.
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                    }
                                });
                // on déclenche
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }


}
