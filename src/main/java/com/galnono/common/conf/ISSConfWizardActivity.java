/*
 * Runs a two-step setup wizard for an ISS connection described by a local host, a remote host and
 * credentials. onCreate binds the fields and, for an existing connid, refills them from that
 * preferences file. testAndConfirm starts a ConnTester that builds an IHConn_ISS in the background
 * and then shows either the system id or an error in systemFound, keeping a valid id in
 * boxUniqueId for getConnId. updatePrefs writes the fields and that id under iss_* keys and marks
 * preferences dirty through IHMain.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_ISS;
import com.galnono.common.connectors.iss.SystemInfo;

public class ISSConfWizardActivity extends BoxConfWizardActivity {
    private static final String TAG = "IH_ISSWizard";


    public static final int[] STEPS = new int[] { R.layout.iss_step1, R.layout.iss_step2 };

    private EditText localhost;
    private EditText remotehost;

    private EditText login;
    private EditText password;
    private TextView systemFound;
    private ProgressDialog waitDlg;

    /**
     * Last system id reported by a successful test; it forms the connid and is saved as iss_id
     * and, in create mode, as pref_systemname.
     */
    private String boxUniqueId = null;

    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected int getWizardTitle() {
        return R.string.pref_iss_wizard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localhost = (EditText) findViewById(R.id.iss_wiz_localhost);
        remotehost = (EditText) findViewById(R.id.iss_wiz_remotehost);
        login = (EditText) findViewById(R.id.iss_wiz_login);
        password = (EditText) findViewById(R.id.iss_wiz_password);
        systemFound = (TextView) findViewById(R.id.iss_conn_message);
        // Only an existing connection is prefilled; absent keys give empty fields and an enabled
        // flag of true.
        if (connid != null) {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            localhost.setText(prefs.getString("iss_localhost", ""));
            remotehost.setText(prefs.getString("iss_remotehost", ""));
            login.setText(prefs.getString("iss_login", ""));
            password.setText(prefs.getString("iss_password", ""));
            connectorEnabled = prefs.getBoolean("pref_activated", true);
        }
    }

    @Override
    protected String getConnId() {
        // Null or empty gives no id; for example a system id of 42 yields ISS_42.
        if(boxUniqueId == null || boxUniqueId.equals(""))
            return null;
        return "ISS_"+boxUniqueId;
    }

    @Override
    protected void testAndConfirm() {
        waitDlg = ProgressDialog.show(this, "", getResources().getString(R.string.msg_isstestconnection), false, true);
        ConnTester t = new ConnTester();
        // Parameter order must match the casts in doInBackground: local host, remote host, login,
        // password.
        t.launch(localhost.getText().toString(),
                remotehost.getText().toString(),
                login.getText().toString(),
                password.getText().toString());
    }

    /**
     * With no connid it returns before writing or signalling; otherwise it commits synchronously
     * and then marks preferences dirty.
     */
    @Override
    protected void updatePrefs() {
        // Save config
        if(connid == null) {
            IHUtils.logWarn(TAG, "boxUniqueId not found");
            return;
        } else {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            Editor edprefs = prefs.edit();
            edprefs.putString("iss_localhost", localhost.getText().toString());
            edprefs.putString("iss_remotehost", remotehost.getText().toString());
            edprefs.putString("iss_login", login.getText().toString());
            edprefs.putString("iss_password", password.getText().toString());
            edprefs.putString("iss_id", boxUniqueId);
            edprefs.putBoolean("pref_activated", connectorEnabled);
            if(createMode)
                edprefs.putString("pref_systemname", boxUniqueId);
            edprefs.commit();
        }
        // Send signal
        IHMain.setPrefsDirty(true, this);
    }

    public class ConnTester extends IHAsyncTask<Object, Void, SystemInfo> {
        protected SystemInfo doInBackground(Object... params) {
            String localhost = (String) params[0];
            String remotehost = (String) params[1];
            String login = (String) params[2];
            String password = (String) params[3];
            // Assumes the application object is an GalnoNoApplication. A fresh connector is
            // built for each test.
            GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
            IHConn_ISS conn = new IHConn_ISS(app.getIhMain());
            return conn.testConnection(localhost, remotehost, login, password);
        }

        protected void onPostExecute(final SystemInfo info) {
            // dismiss the progress dialog after receiving data from API
            try {
                waitDlg.dismiss();
            } catch (Exception e1) {}
            // A null result, a null id and an empty id are all shown as a connection issue, and
            // boxUniqueId is only assigned on the success branch.
            if(info == null || info.id == null || info.id.equalsIgnoreCase(""))
            {
                systemFound.setText(R.string.msg_issconnissue);
                systemFound.setTypeface(null, Typeface.ITALIC);
            } else {
                systemFound.setText(info.id);
                systemFound.setTypeface(null, Typeface.NORMAL);
                boxUniqueId = String.valueOf(info.id);
            }
        }

    }
}
