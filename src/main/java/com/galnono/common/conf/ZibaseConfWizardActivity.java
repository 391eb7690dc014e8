/*
 * Collects ZiBase cloud credentials over three wizard pages, identifies the box and stores the
 * settings in a preferences file named after the connector id. Reaching the second page runs a
 * connection test, whose dialog reports the device and may fill in the local IP. testAndConfirm
 * runs the same ConnTester without the test flag, so the found device becomes boxUniqueId, which
 * getConnId turns into the connector id. updatePrefs writes the form under that id, and onCreate
 * reads it back for an existing connector.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.connectors.zibase.ZiBaseDiscovered;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class ZibaseConfWizardActivity extends BoxConfWizardActivity {
    private static final String TAG = "IH_ZiBaseWizard";

    public static final int STEPS[] = {R.layout.zibase_step1, R.layout.zibase_step2, R.layout.zibase_step3};
    /**
     * Progress dialog shown by both launch methods and dismissed in ConnTester.onPostExecute.
     */
    ProgressDialog waitDlg;
    // ZiBase stuff
    String boxUniqueId = null;
    private EditText login, password, ip;
    private Spinner server;
    private TextView boxName;
    private CheckBox isMulti;

    @Override
    protected int[] getSteps() { return STEPS; }

    @Override
    protected int getWizardTitle() { return R.string.pref_zibase_wizard; }

    @Override
    protected String getConnId() { return (boxUniqueId != null) ? "ZB_" + boxUniqueId : null; }

    @Override
    protected void updatePrefs() {
        // Without a connector id there is no preferences file to write, so the method only logs a
        // warning.
        if (connid == null) {
            IHUtils.logWarn(TAG, "boxUniqueId not found");
            return;
        }

        SharedPreferences settings = getSharedPreferences(connid, MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        prefs.putString("zibase_login", login.getText().toString());
        prefs.putString("zibase_password", password.getText().toString());
        prefs.putString("zibase_server", server.getSelectedItem().toString());
        prefs.putString("zibase_ip", ip.getText().toString());
        prefs.putString("zibase_device", boxUniqueId);
        // A checked multi-box checkbox is stored as local port 8083, otherwise as 80. onCreate
        // restores the checkbox by testing for 8083.
        prefs.putString("zibase_localport", isMulti.isChecked() ? "8083" : "80");
        prefs.putBoolean("pref_activated", connectorEnabled);

        // The system name defaults to the device id only for a new connector, so an existing
        // connector keeps its stored name.
        if (createMode)
            prefs.putString("pref_systemname", boxUniqueId);

        prefs.commit();

        IHMain.setPrefsDirty(true, this);
    }

    public void onCreate(Bundle b) {
        super.onCreate(b);

        login = (EditText) findViewById(R.id.zibase_wiz_login);
        password = (EditText) findViewById(R.id.zibase_wiz_password);
        server = (Spinner) findViewById(R.id.zibase_wiz_server);
        ip = (EditText) findViewById(R.id.zibase_wiz_ip);
        boxName = (TextView) findViewById(R.id.zibase_wiz_name);
        isMulti = (CheckBox) findViewById(R.id.zibase_wiz_ismulti);

        // For an existing connector the form is refilled from its preferences file, and a missing
        // pref_activated counts as enabled.
        if (connid != null) {
            SharedPreferences settings = getSharedPreferences(connid, MODE_PRIVATE);
            login.setText(settings.getString("zibase_login", ""));
            password.setText(settings.getString("zibase_password", ""));
            connectorEnabled = settings.getBoolean("pref_activated", true);
            // Any stored port other than 8083, including the default 80, leaves the checkbox
            // unchecked.
            isMulti.setChecked(settings.getString("zibase_localport", "80").equals("8083"));
            setServerSpinValue(settings.getString("zibase_server", ""));
            ip.setText(settings.getString("zibase_ip", ""));
        }

        isMulti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean cb) {
                // Checking the box forces the server to zibase2.net. Unchecking it leaves the
                // server as it is.
                if (cb)
                    setServerSpinValue("zibase2.net");

            }
        });
    }

    @Override
    protected void updateElements() {
        super.updateElements();

        // getDisplayedChild is zero-based, so this fires while the second page is shown, for
        // example after moving from page 1 to page 2. It fires again each time updateElements runs
        // on that page.
        if (flipper.getDisplayedChild() + 1 == 2)
            testConnection();
    }

    private void setServerSpinValue(String value) {
        // Selects the entry equal to value. With no match the selection is left unchanged, and
        // with duplicates the last match wins.
        for (int i = 0; i < server.getCount(); i++) {
            if (server.getItemAtPosition(i).equals(value))
                server.setSelection(i);

        }
    }

    private void testConnection() {
        // The user may cancel this dialog, but the task keeps running and its result dialog still
        // appears.
        waitDlg = ProgressDialog.show(this, "",
                getResources().getString(R.string.msg_zibasetestconnection), false, true);

   /* Create an Test object and send request */
        new ConnTester().launch(login.getText().toString(), password.getText().toString(), server
                .getSelectedItem().toString(), true);
    }

    @SuppressWarnings("deprecation")
    protected void testAndConfirm() {
        waitDlg = ProgressDialog.show(this, "",
                getResources().getString(R.string.msg_zibasetestconnection), false, true);

   /* Create an Test object and send request */
        new ConnTester().launch(login.getText().toString(), password.getText().toString(), server
                .getSelectedItem().toString(), false);
    }

    /**
     * Runs the cloud check in the background. Its params are login, password, server and the test
     * flag, in that order.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, ZiBaseDiscovered> {
        private boolean isTest = false;
 
        protected ZiBaseDiscovered doInBackground(Object... params) {
            String login = (String) params[0];
            String password = (String) params[1];
            String server = (String) params[2];

            // Kept in a field because onPostExecute needs it to choose between the dialog and the
            // box-name update.
            isTest = (Boolean) params[3];

            ZiBaseDiscovered zb = IHConn_ZiBase.testConnectionAndGetName2(login, password, server);
            // The local IP lookup runs only for test runs, and only when the cloud check found a
            // box.
            if ((zb != null) && (isTest))
                zb.ipadr = IHConn_ZiBase.tryGetLocalIp(zb);

            return zb;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(ZiBaseDiscovered zb) {
            try {
                waitDlg.dismiss();
            } catch (Exception e) {
            }

            if (isTest) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ZibaseConfWizardActivity.this);
                if (zb == null) {
                    builder.setIcon(R.drawable.ic_block_black_48dp);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.msg_zibaseconnissue);
                } else {
                    builder.setIcon(R.drawable.ic_info_outline_black_48dp);
                    builder.setTitle(R.string.info);
                    builder.setMessage(ZibaseConfWizardActivity.this.getResources().getString(R.string.msg_zibaseconnok) + zb.device);
                    // The IP field is overwritten only when the lookup returned an address.
                    if (zb.ipadr != null)
                        ip.setText(zb.ipadr);


                }
                builder.setCancelable(false);
                builder.setNeutralButton(getResources().getString(R.string.menu_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception e) {
                }
            } else {
                if (zb != null) {
                    // On success the device id is shown in normal type and stored as boxUniqueId,
                    // which getConnId then uses.
                    boxName.setText(zb.device);
                    boxName.setTypeface(null, Typeface.NORMAL);
                    boxUniqueId = zb.device;
                } else {
                    // On failure the error text is shown in italics and boxUniqueId keeps its
                    // previous value.
                    boxName.setText(R.string.msg_zibaseconnissue);
                    boxName.setTypeface(null, Typeface.ITALIC);
                }
            }
        }

    }

}
