/*
 * Dialog that lets the user choose, for one connector, between the app-wide main SSID and the
 * connector's own SSID. onCreate fills the radio group and text field from the connector's
 * preferences file and shows the main SSID from default preferences in the first option's label. A
 * button copies the SSID of the current Wi-Fi connection into the field. On OK, submit writes
 * USE_OWN_SSID, plus LOCAL_SSID when the own SSID is chosen, to the connector's file and marks
 * prefs dirty.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;

public class ChooseConnectorSSIDDialog extends AlertDialog {

    private static final String TAG = "IH_ChooseConnectorSSIDDialog";

    private Activity activity = null;
    /**
     * Name of the connector's SharedPreferences file, read in onCreate and written by submit.
     */
    private String connectorId = null;

    public ChooseConnectorSSIDDialog(Activity activity, String connectorId) {
        super(activity);
        this.activity = activity;
        this.connectorId = connectorId;
    }

    /**
     * Reads views from the dialog, so it is only valid after onCreate has inflated them.
     */
    private void submit() {
        EditText selSSID = (EditText) findViewById(ResourceIds.ViewIds.ssid_text);
        RadioGroup ssidOptions = (RadioGroup) findViewById(ResourceIds.ViewIds.ssid_options);

        SharedPreferences boxPrefs = activity.getSharedPreferences(connectorId, Context.MODE_PRIVATE);
        SharedPreferences.Editor localSSIDEd = boxPrefs.edit();
        if (ssidOptions.getCheckedRadioButtonId() == ResourceIds.ViewIds.ssid_connector) {
            localSSIDEd.putBoolean("USE_OWN_SSID", true);
            localSSIDEd.putString("LOCAL_SSID", selSSID.getText().toString());
        } else {
            // Choosing the main SSID clears only the flag; a LOCAL_SSID stored earlier stays in
            // the file.
            localSSIDEd.putBoolean("USE_OWN_SSID", false);
        }
        
        IHMain.setPrefsDirty(true, activity);
        
        localSSIDEd.commit();
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Title, buttons and view are set before super.onCreate, which builds the dialog from
        // them; views are looked up only after that call.
        setIcon(ResourceIds.DrawableRes.ic_network_wifi_black_48dp);
        setCancelable(true);
        setTitle(ResourceIds.StringIds.pref_general_localssid_title);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submit();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        // Create dialog XML
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 10 dp side padding converted to pixels for the current screen density.
        int n10dp = (int)IHUtils.dpToPixels(10, getContext());
        setView(inflater.inflate(ResourceIds.LayoutIds.dialog_chooseconnectorssid, null), n10dp, 0, n10dp, 0);

        super.onCreate(savedInstanceState);

        final EditText ssidText = (EditText) findViewById(ResourceIds.ViewIds.ssid_text);
        final RadioButton selMainSSID = (RadioButton) findViewById(ResourceIds.ViewIds.ssid_main);
        final RadioGroup ssidOptions = (RadioGroup) findViewById(ResourceIds.ViewIds.ssid_options);
        final Button getCurrentSSID = ((Button) findViewById(ResourceIds.ViewIds.get_current_ssid));

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences boxPrefs = activity.getSharedPreferences(connectorId, Context.MODE_PRIVATE);

        selMainSSID.setText(activity.getString(ResourceIds.StringIds.menu_usecommonssid, sharedPrefs.getString("LOCAL_SSID", "")));
        // Own SSID defaults to off, so a fresh connector starts on the main option with the field
        // and button disabled.
        boolean useOwnSSID = boxPrefs.getBoolean("USE_OWN_SSID", false);
        if (useOwnSSID) {
            ssidOptions.check(ResourceIds.ViewIds.ssid_connector);
            ssidText.setEnabled(true);
            getCurrentSSID.setEnabled(true);
        }else {
            ssidOptions.check(ResourceIds.ViewIds.ssid_main);
            ssidText.setEnabled(false);
            getCurrentSSID.setEnabled(false);
        }
        // The field is filled even when disabled, so switching to the connector option shows the
        // last stored value.
        ssidText.setText(boxPrefs.getString("LOCAL_SSID", ""));

        // For newer Android versions, requires permissions to access SSID
        getCurrentSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 26, reading the SSID needs fine location permission; without it, the
                // permission is requested and this tap returns, so the user must tap again after
                // granting it.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1984);
                        return;
                    }
                }

                String cssid;

                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getSSID wraps a UTF-8 name in double quotes, e.g. a quoted Home becomes Home;
                // each quote is removed only if present.
                cssid = wifiInfo.getSSID();
                if (null != cssid && cssid.length() > 0) {
                    if (cssid.charAt(0) == '"') {
                        cssid = cssid.substring(1);
                    }
                    if (cssid.charAt(cssid.length() - 1) == '"') {
                        cssid = cssid.substring(0, cssid.length() - 1);
                    }
                }
                // An empty result keeps whatever the user had typed.
                if (cssid != null && !cssid.equalsIgnoreCase(""))
                    ssidText.setText(cssid);
            }
        });

        // Keeps the field and button usable only while the connector's own SSID is selected.
        ssidOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == ResourceIds.ViewIds.ssid_connector) {
                    ssidText.setEnabled(true);
                    getCurrentSSID.setEnabled(true);
                }else {
                    ssidText.setEnabled(false);
                    getCurrentSSID.setEnabled(false);
                }
            }
        });
    }
}
