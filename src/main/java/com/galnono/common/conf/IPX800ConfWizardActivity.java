/*
 * Drives a three-step setup wizard for an IPX800-type connector whose id is built from the text
 * typed into the ip field. onCreate binds the input views and, when an inherited connid exists,
 * refills them from the SharedPreferences file of that name. Showing the second page starts a
 * ConnTester that only reports through an alert, while testAndConfirm starts one that writes its
 * result into foundName and keeps it in boxUniqueId. updatePrefs then writes the fields, the
 * spinner choice and the enabled flag back to the connid file and flags preferences as dirty
 * through IHMain.
 */
package com.galnono.common.conf;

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

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_IPX800;

import java.net.InetAddress;

public class IPX800ConfWizardActivity extends BoxConfWizardActivity {
    private static final String TAG = "IH_IPX800Wizard";

    /**
     * Page layouts in display order, returned by getSteps; updateElements treats the page at
     * zero-based index 1 as the test page.
     */
    public static final int[] STEPS = new int[] { R.layout.ipx800_step1, R.layout.ipx800_step2, R.layout.ipx800_step3 };

    private EditText login;
    private EditText password;
    private EditText ip;
    private EditText host;
    private Spinner extensions;
    private TextView foundName;
    ProgressDialog waitDlg;
    /**
     * Result of the last non-test ConnTester run that succeeded, i.e. the host name resolved for
     * the typed address; updatePrefs writes it as pref_systemname in create mode.
     */
    String boxUniqueId = null;

    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected int getWizardTitle() {
        return R.string.pref_ipx800_wizard;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        login = (EditText) findViewById(R.id.ipx800_wiz_login);
        password = (EditText) findViewById(R.id.ipx800_wiz_password);
        ip = (EditText) findViewById(R.id.ipx800_wiz_ip);
        host = (EditText) findViewById(R.id.ipx800_wiz_host);
        extensions = (Spinner) findViewById(R.id.ipx800_wiz_extensions);
        foundName = (TextView) findViewById(R.id.ipx800_found_name);

        // Only an existing connection is prefilled; keys missing from the file give empty text
        // fields and an enabled flag of true.
        if (connid != null) {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            ip.setText(prefs.getString("ipx800_ip", ""));
            host.setText(prefs.getString("ipx800_host", ""));
            login.setText(prefs.getString("ipx800_login", ""));
            password.setText(prefs.getString("ipx800_password", ""));
            // Selects the spinner item equal to the stored ipx800_extensions text, default "0";
            // with no match the selection stays unchanged, and if several items matched the last
            // one would stay selected.
            for(int i=0; i<extensions.getCount(); i++) {
                if (extensions.getItemAtPosition(i).equals(prefs.getString("ipx800_extensions", "0")))
                    extensions.setSelection(i);
            }
            connectorEnabled = prefs.getBoolean("pref_activated", true);

        }
    }

    @Override
    protected String getConnId() {
        // The id depends only on the ip text, so it is null until an address is typed; for example
        // the text box:80 gives X8_box:80, port included.
        if(ip == null || ip.getText() == null || ip.getText().toString().equals(""))
            return null;
        return "X8_"+ip.getText().toString();
    }

    private void testConnection() {
        waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.msg_ipx800testconnection), false, true);
        ConnTester t = new ConnTester();
        t.launch(ip.getText().toString(), login.getText().toString(), password.getText().toString(), true);
    }

    @Override
    protected void updateElements() {
        super.updateElements();
        // getDisplayedChild is zero-based, so this fires on every visit to the second page, and
        // that test only shows an alert without touching foundName or boxUniqueId.
        if(flipper.getDisplayedChild() + 1 == 2) {
            testConnection();
        }
    }

    /**
     * Writes every field under ipx800_* keys in the connid preferences file and commits
     * synchronously; with no connid it returns before writing and before the dirty signal.
     */
    @Override
    protected void updatePrefs() {
        // Save config
        if(connid == null) {
            IHUtils.logWarn(TAG, "boxUniqueId not found");
            return;
        } else try {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            Editor edprefs = prefs.edit();
            edprefs.putString("ipx800_login", login.getText().toString());
            edprefs.putString("ipx800_password", password.getText().toString());
            edprefs.putString("ipx800_ip", ip.getText().toString());
            edprefs.putString("ipx800_host", host.getText().toString());
            // getSelectedItem returns null when the spinner has no selection; the resulting
            // exception lands in the catch, which logs and shows a toast, and the dirty signal
            // below still runs.
            edprefs.putString("ipx800_extensions", extensions.getSelectedItem().toString());
            edprefs.putBoolean("pref_activated", connectorEnabled);
            // pref_systemname is written only while creating, so editing an existing connection
            // keeps whatever name is already stored.
            if(createMode)
                edprefs.putString("pref_systemname", boxUniqueId);
            edprefs.commit();
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Could not update prefs for connid : "+connid, e);
            Toast toast = Toast.makeText(this, "Error updating IPX800 ID", Toast.LENGTH_LONG);
            toast.show();
        }
        // Send signal
        IHMain.setPrefsDirty(true, this);
    }

    /**
     * Background test shared by both wizard paths; it expects ip, login, password and a Boolean
     * flag in that order, as both launch calls supply them, and the flag picks alert-only
     * reporting or updating foundName and boxUniqueId.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, String> {
        private boolean isTest = false;
        protected String doInBackground(Object... params) {
            String ip = (String) params[0];
            String login = (String) params[1];
            String password = (String) params[2];
            // Kept in a field because onPostExecute receives only the result and needs the flag to
            // choose how to report.
            isTest = (Boolean) params[3];

            if(IHConn_IPX800.testConnection(ip, login, password)){
                // Try to get name from DNS...
                try {
                    // A trailing port is cut off before resolving, e.g. box:80 is looked up as
                    // box; getHostName gives back the textual address when no name is found, so a
                    // successful test still yields a non-null string.
                    if(ip.contains(":"))
                        return InetAddress.getByName(ip.substring(0, ip.indexOf(":"))).getHostName();
                    else
                        return InetAddress.getByName(ip).getHostName();
                } catch (Exception e) {
                    // A resolution failure is logged and falls through to null, which
                    // onPostExecute reports the same way as a failed connection test.
                    IHUtils.logError(TAG, "Name not found", e);
                }
            }
            return null;
        }

        protected void onPostExecute(final String boxUniqueId) {
            // dismiss the progress dialog after receiving data from API
            try {
                // Any exception from dismiss is ignored so the result below is still reported.
                waitDlg.dismiss();
            } catch (Exception e1) {}

            if(isTest) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IPX800ConfWizardActivity.this);
                if(boxUniqueId == null) {
                    builder.setIcon(R.drawable.ic_block_black_48dp);
                    builder.setTitle(R.string.error);
                    builder.setMessage(IPX800ConfWizardActivity.this.getString(R.string.msg_ipx800connissue, "3.05.00"));
                } else {
                    builder.setIcon(R.drawable.ic_info_outline_black_48dp);
                    builder.setTitle(R.string.info);
                    builder.setMessage(IPX800ConfWizardActivity.this.getResources().getString(R.string.msg_ipx800connok) + boxUniqueId);
                }

                // Not cancelable, so only the Close button dismisses the alert.
                builder.setCancelable(false);
                builder.setNeutralButton(IPX800ConfWizardActivity.this.getResources().getString(R.string.menu_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {}
            } else {
                if(boxUniqueId == null){
                    foundName.setText(IPX800ConfWizardActivity.this.getString(R.string.msg_ipx800connissue, "3.05.00"));
                    foundName.setTypeface(null, Typeface.ITALIC);
                } else {
                    foundName.setText(boxUniqueId);
                    foundName.setTypeface(null, Typeface.NORMAL);
                    // Only the success branch assigns the field that updatePrefs later uses for
                    // pref_systemname.
                    IPX800ConfWizardActivity.this.boxUniqueId = boxUniqueId;
                }

            }
        }
    }

    @Override
    protected void testAndConfirm() {
        // Same request as testConnection but with the flag false, so the outcome goes to foundName
        // and boxUniqueId instead of an alert.
        waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.msg_ipx800testconnection), false, true);
        ConnTester t = new ConnTester();
        t.launch(ip.getText().toString(), login.getText().toString(), password.getText().toString(), false);
    }

}
