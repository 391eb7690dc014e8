/*
 * Dialog for editing the app-wide LOCAL_SSID kept in default preferences;
 * ChooseConnectorSSIDDialog offers this value as the main SSID. onCreate loads the current value
 * into a text field and wires a button that copies the SSID of the connected Wi-Fi network. OK
 * calls submit, which marks prefs dirty and commits the field text.
 */
package com.galnono.common.conf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;

public class ChooseMainSSIDDialog extends AlertDialog {

    private static final String TAG = "IH_ChooseMainSSIDDialog";

    private Activity activity;

    public ChooseMainSSIDDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Stores the field text as typed, an empty string included, under the same key name that
     * connectors use in their own files.
     */
    private void submit() {
        EditText selSSID = (EditText) findViewById(ResourceIds.ViewIds.ssid_text);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        
        IHMain.setPrefsDirty(true, activity);
        
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString("LOCAL_SSID", selSSID.getText().toString());
        ed.commit();
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything the dialog is built from is set before super.onCreate; the text field exists
        // only after that call.
        setIcon(ResourceIds.DrawableRes.ic_network_wifi_black_48dp);
        setCancelable(true);
        setTitle(ResourceIds.StringIds.pref_general_localssid_title);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submit();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        // Create dialog XML
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int n10dp = (int)IHUtils.dpToPixels(10, getContext());
        setView(inflater.inflate(ResourceIds.LayoutIds.dialog_choosemainssid, null), n10dp, 0, n10dp, 0);

        super.onCreate(savedInstanceState);

        final EditText ssidText = (EditText) findViewById(ResourceIds.ViewIds.ssid_text);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        ssidText.setText(sharedPrefs.getString("LOCAL_SSID", ""));

        ((Button) findViewById(ResourceIds.ViewIds.get_current_ssid)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On API 26 and later, a missing fine location permission is requested and the tap
                // ends there; the user must tap again once it is granted.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1984);
                        return;
                    }
                }

                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String cssid = wifiInfo.getSSID();
                // Surrounding double quotes from getSSID are removed one side at a time, e.g. a
                // quoted Office becomes Office.
                if (cssid.length() > 0 && cssid.charAt(0) == '"') {
                    cssid = cssid.substring(1);
                }
                if (cssid.length() > 0 && cssid.charAt(cssid.length() - 1) == '"') {
                    cssid = cssid.substring(0, cssid.length() - 1);
                }
                // Only a non-empty SSID replaces the field.
                if (cssid != null && !cssid.equalsIgnoreCase("")) {
                    ssidText.setText(cssid);
                }
            }
        });
    }
}
