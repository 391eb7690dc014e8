/*
 * Runs a three-step setup wizard for a v4 connector whose connection id comes from the string a
 * connection test returns rather than from the typed address. onCreate binds the fields, including
 * an API key and three extension spinners, and refills them from the connid preferences file when
 * one exists. Showing the second page launches an alert-only ConnTester, whereas testAndConfirm
 * launches one that writes the result into foundMac and boxUniqueId, which getConnId reads.
 * updatePrefs stores all fields plus the foundMac text under ipx800v4_* keys and marks preferences
 * dirty through IHMain.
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
import com.galnono.common.connectors.IHConn_IPX800v4;

public class IPX800v4ConfWizardActivity extends BoxConfWizardActivity {
    private static final String TAG = "IH_IPX800v4Wizard";

    /**
     * Page layouts in display order, returned by getSteps; the page at zero-based index 1 triggers
     * the alert-only test in updateElements.
     */
    public static final int[] STEPS = new int[] { R.layout.ipx800v4_step1, R.layout.ipx800v4_step2, R.layout.ipx800v4_step3 };

    private EditText login;
    private EditText password;
    private EditText ip;
    private EditText host;
    private EditText key;
    private Spinner extensionsX8R;
    private Spinner extensionsX24D;
    private Spinner extensionsXTHL;
    private TextView foundMac;
    ProgressDialog waitDlg;
    /**
     * Set from the last non-test ConnTester result and reset to null when that result is null;
     * getConnId requires it non-null before using the foundMac text.
     */
    String boxUniqueId = null;

    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected int getWizardTitle() {
        return R.string.pref_ipx800v4_wizard;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        login = (EditText) findViewById(R.id.ipx800v4_wiz_login);
        password = (EditText) findViewById(R.id.ipx800v4_wiz_password);
        ip = (EditText) findViewById(R.id.ipx800v4_wiz_ip);
        host = (EditText) findViewById(R.id.ipx800v4_wiz_host);
        key = (EditText) findViewById(R.id.ipx800v4_wiz_apikey);
        extensionsX8R = (Spinner) findViewById(R.id.ipx800v4_wiz_extensions_x8r);
        extensionsX24D = (Spinner) findViewById(R.id.ipx800v4_wiz_extensions_x24d);
        extensionsXTHL = (Spinner) findViewById(R.id.ipx800v4_wiz_extensions_xthl);
        foundMac = (TextView) findViewById(R.id.ipx800v4_found_mac);

        // Only an existing connection is prefilled; absent keys give empty text fields and an
        // enabled flag of true.
        if (connid != null) {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            ip.setText(prefs.getString("ipx800v4_ip", ""));
            host.setText(prefs.getString("ipx800v4_host", ""));
            login.setText(prefs.getString("ipx800v4_login", ""));
            password.setText(prefs.getString("ipx800v4_password", ""));
            key.setText(prefs.getString("ipx800v4_apikey", ""));
            // Each spinner is matched against its own stored key with default "0"; no match leaves
            // that spinner unchanged, and several matches would leave the last one selected.
            for(int i=0; i<extensionsX8R.getCount(); i++) {
                if (extensionsX8R.getItemAtPosition(i).equals(prefs.getString("ipx800v4_extensions_x8r", "0")))
                    extensionsX8R.setSelection(i);
            }
            for(int i=0; i<extensionsX24D.getCount(); i++) {
                if (extensionsX24D.getItemAtPosition(i).equals(prefs.getString("ipx800v4_extensions_x24d", "0")))
                    extensionsX24D.setSelection(i);
            }
            for(int i=0; i<extensionsXTHL.getCount(); i++) {
                if (extensionsXTHL.getItemAtPosition(i).equals(prefs.getString("ipx800v4_extensions_xthl", "0")))
                    extensionsXTHL.setSelection(i);
            }
            connectorEnabled = prefs.getBoolean("pref_activated", true);

        }
    }

    @Override
    protected String getConnId() {
        // Built from what foundMac displays after a successful test. A blank view or a failed test gives null.
        if(boxUniqueId == null || foundMac == null || foundMac.getText() == null || foundMac.getText().toString().equals(""))
            return null;
        // For example a test result of abc makes foundMac show abc, giving the id X4_abc.
        return "X4_" + foundMac.getText().toString();
    }

    /**
     * Only ip, login and password are tested; the host and key fields are saved by updatePrefs but
     * never passed to the test.
     */
    private void testConnection() {
        waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.msg_ipx800v4testconnection), false, true);
        ConnTester t = new ConnTester();
        t.launch(ip.getText().toString(), login.getText().toString(), password.getText().toString(), true);
    }

    @Override
    protected void updateElements() {
        super.updateElements();
        // Zero-based index 1 is the second page, so every visit reruns the alert-only test, which
        // leaves foundMac and boxUniqueId untouched.
        if(flipper.getDisplayedChild() + 1 == 2) {
            testConnection();
        }
    }

    /**
     * Commits synchronously to the connid file; when connid is null it returns before writing
     * anything or sending the dirty signal.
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
            edprefs.putString("ipx800v4_login", login.getText().toString());
            edprefs.putString("ipx800v4_password", password.getText().toString());
            edprefs.putString("ipx800v4_ip", ip.getText().toString());
            edprefs.putString("ipx800v4_host", host.getText().toString());
            edprefs.putString("ipx800v4_apikey", key.getText().toString());
            // Stores the text currently shown in foundMac, which a successful non-test run sets to
            // the test result.
            edprefs.putString("ipx800v4_mac", foundMac.getText().toString());
            // A spinner with no selection returns null here, and the resulting exception is logged
            // and shown as a toast by the catch while the dirty signal below still runs.
            edprefs.putString("ipx800v4_extensions_x8r", extensionsX8R.getSelectedItem().toString());
            edprefs.putString("ipx800v4_extensions_x24d", extensionsX24D.getSelectedItem().toString());
            edprefs.putString("ipx800v4_extensions_xthl", extensionsXTHL.getSelectedItem().toString());
            edprefs.putBoolean("pref_activated", connectorEnabled);
            // Only a newly created connection gets pref_systemname, taken from boxUniqueId.
            if(createMode)
                edprefs.putString("pref_systemname", boxUniqueId);
            edprefs.commit();
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Could not update prefs for connid : "+connid, e);
            Toast toast = Toast.makeText(this, "Error updating IPX800 V4 ID", Toast.LENGTH_LONG);
            toast.show();
        }
        // Send signal
        IHMain.setPrefsDirty(true, this);
    }

    /**
     * Background test whose fourth parameter chooses between an alert and updating foundMac and
     * boxUniqueId; the string from IHConn_IPX800v4.testConnection is passed through unchanged, and
     * onPostExecute treats null as failure.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, String> {
        private boolean isTest = false;
        protected String doInBackground(Object... params) {
            String ip = (String) params[0];
            String login = (String) params[1];
            String password = (String) params[2];
            // Saved for onPostExecute, which receives only the result string.
            isTest = (Boolean) params[3];

            return IHConn_IPX800v4.testConnection(ip, login, password);
        }

        protected void onPostExecute(final String boxUniqueId) {
            // dismiss the progress dialog after receiving data from API
            try {
                // Any exception from dismiss is ignored so the result is still reported.
                waitDlg.dismiss();
            } catch (Exception e1) {}

            if(isTest) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IPX800v4ConfWizardActivity.this);
                if(boxUniqueId == null) {
                    builder.setIcon(R.drawable.ic_block_black_48dp);
                    builder.setTitle(R.string.error);
                    builder.setMessage(IPX800v4ConfWizardActivity.this.getString(R.string.msg_ipx800v4connissue, "4.00.25"));
                } else {
                    builder.setIcon(R.drawable.ic_info_outline_black_48dp);
                    builder.setTitle(R.string.info);
                    // On success the returned string is appended to the message after a single
                    // space.
                    builder.setMessage(IPX800v4ConfWizardActivity.this.getResources().getString(R.string.msg_ipx800v4connok) + " " + boxUniqueId);
                }

                // Not cancelable, so only the Close button dismisses the alert.
                builder.setCancelable(false);
                builder.setNeutralButton(IPX800v4ConfWizardActivity.this.getResources().getString(R.string.menu_close),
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
                // On failure foundMac holds the message text, and getConnId then returns null.
                if(boxUniqueId == null) {
                    // Cleared so that an earlier success cannot keep getConnId returning an id
                    // after a later failure.
                    IPX800v4ConfWizardActivity.this.boxUniqueId = null;
                    foundMac.setText(IPX800v4ConfWizardActivity.this.getString(R.string.msg_ipx800v4connissue, "4.00.25"));
                    foundMac.setTypeface(null, Typeface.ITALIC);
                } else {
                    foundMac.setText(boxUniqueId);
                    foundMac.setTypeface(null, Typeface.NORMAL);
                    IPX800v4ConfWizardActivity.this.boxUniqueId = boxUniqueId;
                }

            }
        }
    }

    @Override
    protected void testAndConfirm() {
        // Same request as testConnection with the flag false, so the outcome updates foundMac and
        // boxUniqueId instead of showing an alert.
        waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.msg_ipx800v4testconnection), false, true);
        ConnTester t = new ConnTester();
        t.launch(ip.getText().toString(), login.getText().toString(), password.getText().toString(), false);
    }

}
