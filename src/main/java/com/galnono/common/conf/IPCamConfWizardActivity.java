/*
 * Runs a three-step wizard for an IP camera connection. onCreate fills the fields from the
 * connection's preferences when editing one. updatePrefs writes every field back under connid with
 * the same keys. getConnId keeps an existing id or makes a random "IC_" one.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;

import java.util.Random;

public class IPCamConfWizardActivity extends BoxConfWizardActivity {
    private final static String TAG = "IH_IPCamWizard";
    /**
     * Layouts for the three wizard pages, in flipper order.
     */
    public static final int[] STEPS = new int[]{LayoutIds.ipcam_step1, LayoutIds.ipcam_step2, LayoutIds.ipcam_step3};
    private EditText login;
    private EditText password;
    private EditText streamUrl;
    private EditText remoteStreamUrl;private EditText remoteImageUrl;
    private EditText imageUrl;
    private EditText ipcamName;
    
    @Override
    protected int getWizardTitle() {
        return StringIds.pref_ipcam_wizard;
    }

    @Override
    protected String getConnId() {
        // An existing connection keeps its id, so editing overwrites the same preferences file.
        if (connid != null) {
            return connid;
        }
        else {
            Random generator = new Random();
            // nextInt(999) returns 0 to 998, so new ids run from IC_0 to IC_998, and each call
            // draws a new number.
            int r = generator.nextInt(999);
            return "IC_" + r;
        }
    }

    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected void testAndConfirm() {
        new ConnTester().launch(login.getText().toString(), password.getText().toString(), imageUrl.getText().toString());
    }

    @Override
    protected void updatePrefs() {
        // Without an id there is no preferences file to write to.
        if (connid == null) {
            IHUtils.logWarn(TAG, "Device ID not found");
            return;
        }

        SharedPreferences settings = getSharedPreferences(connid, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // These keys match those read in onCreate, so reopening the wizard shows the saved values.
        ed.putString("ipcam_login", login.getText().toString());
        ed.putString("ipcam_password", password.getText().toString());
        ed.putString("ipcam_streamurl", streamUrl.getText().toString());
        ed.putString("ipcam_remotestreamurl", remoteStreamUrl.getText().toString());
        ed.putString("ipcam_imageurl", imageUrl.getText().toString());
        ed.putString("ipcam_remoteimageurl", remoteImageUrl.getText().toString());
        // The display name uses the same pref_systemname key as the Hue wizard.
        ed.putString("pref_systemname", ipcamName.getText().toString());
        ed.putBoolean("pref_activated", connectorEnabled);
        ed.commit();
        IHMain.setPrefsDirty(true, this);
    }

    public class ConnTester extends IHAsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            return  true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
            } else {           
            }
        }
    }

    @Override
    public void onCreate(Bundle savedValues){
        super.onCreate(savedValues);

        // Get reference to UI elements.
        login = ((EditText)findViewById(ViewIds.ipcam_wiz_login));
        password = ((EditText)findViewById(ViewIds.ipcam_wiz_password));
        streamUrl = ((EditText)findViewById(ViewIds.ipcam_wiz_streamurl));
        remoteStreamUrl = ((EditText)findViewById(ViewIds.ipcam_wiz_remotestreamurl));
        imageUrl = ((EditText)findViewById(ViewIds.ipcam_wiz_imageurl));
        remoteImageUrl = ((EditText)findViewById(ViewIds.ipcam_wiz_remoteimageurl));
        ipcamName = ((EditText)findViewById(ViewIds.ipcam_wiz_ipcamname));

        // Default values
        if (connid != null) {
            // Missing keys give empty fields, and the connection counts as active unless it was
            // stored otherwise.
            SharedPreferences cSettings = getSharedPreferences(connid, Context.MODE_PRIVATE);
            login.setText(cSettings.getString("ipcam_login", ""));
            password.setText(cSettings.getString("ipcam_password", ""));
            streamUrl.setText(cSettings.getString("ipcam_streamurl", ""));
            remoteStreamUrl.setText(cSettings.getString("ipcam_remotestreamurl", ""));
            imageUrl.setText(cSettings.getString("ipcam_imageurl", ""));
            remoteImageUrl.setText(cSettings.getString("ipcam_remoteimageurl", ""));
            ipcamName.setText(cSettings.getString("pref_systemname", ""));
            connectorEnabled = cSettings.getBoolean("pref_activated", true);
        }
    }
}
