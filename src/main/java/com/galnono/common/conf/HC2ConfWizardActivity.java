/*
 * Configures an HC2 box connector across two step layouts. It loads saved fields for an existing
 * connector, tests the entered address and credentials in the background, and saves everything
 * back to SharedPreferences named after connid. ConnTester fills foundSerial with either the
 * serial number or a problem message. Only a successful test sets boxUniqueId, which getConnId
 * turns into "HC_" plus the serial. updatePrefs writes the fields and marks the prefs dirty
 * through IHMain.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_HC2;
import com.galnono.common.connectors.hc2.HC2SettingInfo;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class HC2ConfWizardActivity extends BoxConfWizardActivity {

    private static final String TAG = "IH_HC2Wizard";
    public static final int[] STEPS = new int[ ] {
            ResourceIds.LayoutIds.hc2_step1,
            ResourceIds.LayoutIds.hc2_step2
    };

    ProgressDialog waitDlg;
    private EditText ip, host, login, password;
    private TextView foundSerial;
    String boxUniqueId = null;

    @Override
    protected String getConnId() {
        // The id stays null until a test succeeds; for example, serial "ABC" gives "HC_ABC".
        if (boxUniqueId != null) {
            return "HC_" + boxUniqueId;
        }
        return null;
    }

    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.StringIds.pref_hc2_wizard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ip = (EditText)findViewById(ResourceIds.ViewIds.hc2_wiz_ip);
        host = (EditText)findViewById(ResourceIds.ViewIds.hc2_wiz_host);
        login = (EditText)findViewById(ResourceIds.ViewIds.hc2_wiz_login);
        password = (EditText)findViewById(ResourceIds.ViewIds.hc2_wiz_password);
        foundSerial = (TextView)findViewById(ResourceIds.ViewIds.hc2_found_serial);

        // connid is inherited. When it is null, the fields stay empty and connectorEnabled keeps
        // its existing value.
        if (connid != null) {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            ip.setText(prefs.getString("hc2_ip", ""));
            host.setText(prefs.getString("hc2_host", ""));
            login.setText(prefs.getString("hc2_login", ""));
            password.setText(prefs.getString("hc2_password", ""));
            connectorEnabled = prefs.getBoolean("pref_activated", true);
        }
    }

    protected void testAndConfirm() {
        // The progress dialog is cancelable (the last argument is true). The test receives only
        // ip, login and password; host is not passed.
        waitDlg = ProgressDialog.show(this, "", getResources().getString(ResourceIds.StringIds.msg_hc2testconnection), false, true);
        new ConnTester().launch(ip.getText().toString(), login.getText().toString(), password.getText().toString());
    }

    protected void updatePrefs() {

        // Without a connid there is no preferences file to write, so the method returns after a
        // warning.
        if (connid == null) {
            IHUtils.logWarn(TAG, "boxUniqueId not found");
            return;
        }

        try {
            SharedPreferences.Editor editor = getSharedPreferences(connid, MODE_PRIVATE).edit();
            editor.putString("hc2_ip", ip.getText().toString());
            editor.putString("hc2_host", host.getText().toString());
            editor.putString("hc2_login", login.getText().toString());
            editor.putString("hc2_password", password.getText().toString());
            // The serial key stores whatever foundSerial currently shows.
            editor.putString("hc2_serial", foundSerial.getText().toString());
            editor.putBoolean("pref_activated", connectorEnabled);
            // pref_systemname is written only when creating a connector, so an edit keeps the
            // existing name.
            if (createMode)
                editor.putString("pref_systemname", boxUniqueId);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Could not update prefs for connid : " + connid, e);
            Toast.makeText(this, "Error updating Fibaro ID", Toast.LENGTH_LONG).show();
        }

        // This runs whether or not the write above succeeded.
        IHMain.setPrefsDirty(true, this);
    }

    public class ConnTester extends IHAsyncTask<Object, Void, HC2SettingInfo> {
        @Override
        protected HC2SettingInfo doInBackground(Object... params) {
            return IHConn_HC2.testConnectionAndGetName((String)params[0], (String)params[1], (String)params[2]);
        }

        @Override
        protected void onPostExecute(HC2SettingInfo info) {
            try {
                // Any exception from dismissing is ignored, so the result below is still shown.
                waitDlg.dismiss();
            } catch (Exception e) {}
            // The checks run in order: auth error, then a missing serial (which includes a null
            // info), then the firmware version. For example, softVersion "4.120" passes and "3.60"
            // gets the version message. Only the last branch sets boxUniqueId, so a failed test
            // leaves any earlier value in place.
            if (info != null && info.authError) {
                foundSerial.setText(getString(ResourceIds.StringIds.msg_hc2authissue));
                foundSerial.setTypeface(null, Typeface.ITALIC);
            } else if (info == null || info.serialNumber == null || info.serialNumber.equalsIgnoreCase("")) {
                foundSerial.setText(getString((ResourceIds.StringIds.msg_hc2connissue)));
                foundSerial.setTypeface(null, Typeface.ITALIC);
            } else if (info.softVersion == null || !info.softVersion.startsWith("4.")) {
                foundSerial.setText(getString(ResourceIds.StringIds.msg_hc2verissue));
                foundSerial.setTypeface(null, Typeface.ITALIC);
            } else {
                foundSerial.setText(info.serialNumber);
                foundSerial.setTypeface(null, Typeface.NORMAL);
                boxUniqueId = info.serialNumber;
            }
        }
    }
}
