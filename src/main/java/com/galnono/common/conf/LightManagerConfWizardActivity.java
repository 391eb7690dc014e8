/*
 * Drives the setup wizard for a LightManager box connection on top of BoxConfWizardActivity.
 * onCreate binds the address, host, login and password fields and, when the base class supplies a
 * connid, refills them from that connection's private preferences. testAndConfirm shows a progress
 * dialog and starts ConnTester, which tests the connection off the UI thread and reverse-resolves
 * the host. onPostExecute shows the resolved name and keeps it in boxUniqueId. updatePrefs later
 * writes the fields back under connid, using boxUniqueId as the system name only when a new
 * connection is created.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_LightManager;

import java.net.InetAddress;

public class LightManagerConfWizardActivity extends BoxConfWizardActivity {
    private static final String TAG = "IH_LMWizard";


    // Step specificities
    public static final int[] STEPS = {ResourceIds.LayoutIds.lightmanager_step1, ResourceIds.LayoutIds.lightmanager_step2};
    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected String getConnId() {
        if (ip != null && ip.getText() != null && !ip.getText().toString().equals("") && ! ip.getText().toString().contains("/")) {
            return "LM_" + ip.getText().toString();
        } else {
            return null;
        }
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.StringIds.pref_lightmanager_wizard;
    }

    private EditText login, password, ip, host;
    private TextView foundName;

    // State vars
    String boxUniqueId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get elements
        login = ((EditText)findViewById(ResourceIds.ViewIds.lightmanager_wiz_login));
        password = ((EditText)findViewById(ResourceIds.ViewIds.lightmanager_wiz_password));
        ip = ((EditText)findViewById(ResourceIds.ViewIds.lightmanager_wiz_ip));
        host = ((EditText)findViewById(ResourceIds.ViewIds.lightmanager_wiz_host));
        foundName = ((TextView)findViewById(ResourceIds.ViewIds.lightmanager_found_name));

        // restore previous configuration
        if (connid!=null) {
            // These keys must match the ones written in updatePrefs; activation defaults to true
            // when nothing was saved yet.
            SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);
            ip.setText(prefs.getString("lightmanager_ip", ""));
            host.setText(prefs.getString("lightmanager_host", ""));
            login.setText(prefs.getString("lightmanager_login", ""));
            password.setText(prefs.getString("lightmanager_password", ""));
            connectorEnabled = prefs.getBoolean("pref_activated", true);
        }
    }


    /**
     * Shared between testAndConfirm, which shows it, and ConnTester.onPostExecute, which dismisses
     * it.
     */
    ProgressDialog waitDlg;

    @Override
    protected void testAndConfirm() {
        waitDlg = ProgressDialog.show(LightManagerConfWizardActivity.this, "", getResources().getString(ResourceIds.StringIds.msg_lightmanagertestconnection), false, true);
        ConnTester ct = new ConnTester();
        // The argument order (address, login, password) must match the arg0 indexes read in
        // doInBackground.
        ct.launch(ip.getText().toString(), login.getText().toString(), password.getText().toString());
        return;
    }


    /**
     * Returns the host name for a working connection, or null when the test or the lookup fails.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... arg0) {
            String login = (String) arg0[1];
            String password = (String) arg0[2];

            // Checks
            String ip = (String) arg0[0];
            // The name lookup runs only after the connection test passes.
            boolean checkready = IHConn_LightManager.testConnection(ip, login, password);
            if (checkready) {
                try {
                    InetAddress inetAddress;
                    // Extraction de l'hote du port (si précisé)
                    if (ip.contains(":")) {
                        ip = ip.substring(0, ip.indexOf(":"));
                        inetAddress = InetAddress.getByName(ip);
                    } else {
                        inetAddress = InetAddress.getByName(ip);
                    }
                    // Et de reverse-résoudre son IP
                    String name = inetAddress.getHostName();
                    // getHostName does a reverse lookup and, per InetAddress, falls back to the
                    // textual address when no name is found.
                    return name;
                } catch (Exception e) {
                    // A lookup failure is logged and then treated like a failed connection test.
                    IHUtils.logError(TAG, "Name not found", e);
                }
            }
            // The caller gets the same null for a failed test and for an unresolvable host.
            return null;
        }

        @Override
        protected void onPostExecute(String list) {
            try {
                // Dismiss errors are swallowed so the result is still displayed.
                waitDlg.dismiss();
            } catch (Exception e) {
            }
            // On failure an italic error message is shown and boxUniqueId keeps its previous
            // value.
            if (list == null) {
                foundName.setText(ResourceIds.StringIds.msg_lightmanagerconnissue);
                foundName.setTypeface(null, Typeface.ITALIC);
            } else {
                foundName.setText(list);
                foundName.setTypeface(null, Typeface.NORMAL);
                boxUniqueId = list;
            }
        }
    }


    @Override
    protected void updatePrefs() {
        // Without a connection id nothing is saved; only a warning is logged.
        if (connid == null) {
            IHUtils.logWarn(TAG, "boxUniqueId not found");
        } else {
            SharedPreferences prefs = this.getSharedPreferences(connid, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lightmanager_login", login.getText().toString());
            editor.putString("lightmanager_password", password.getText().toString());
            editor.putString("lightmanager_ip", ip.getText().toString());
            editor.putString("lightmanager_host", host.getText().toString());
            editor.putBoolean("pref_activated", connectorEnabled);
            // Only a newly created connection gets a system name, so editing never renames it. The
            // name is null if no test succeeded.
            if (createMode) editor.putString("pref_systemname", boxUniqueId);
            // Commits synchronously before the prefs are flagged dirty, so anything reloading them
            // sees the new values.
            editor.commit();

            // And tell preferences have been updated
            IHMain.setPrefsDirty(true, this);
        }
    }
}
