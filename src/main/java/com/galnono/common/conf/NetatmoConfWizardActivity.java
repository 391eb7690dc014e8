/*
 * Runs a two-step wizard that signs in to Netatmo with a login and password and lets the user pick
 * one of the discovered devices. In ConnTester's background step, testAndConfirm passes the
 * credentials and getScope() to IHConn_NetatmoBase.discoverNetatmo. The result fills the spinner,
 * sets the tokens and expiry, and puts the selected device into netatmoDev. netatmoDev provides
 * the connection id and the stored device id and name. updatePrefs writes the credentials, tokens
 * and scope under that id. A subclass can change the scope, steps and id prefix by overriding
 * getScope, getSteps and getConnId.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_NetatmoBase;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoDevices;

import java.util.Date;
import java.util.HashMap;

public class NetatmoConfWizardActivity extends BoxConfWizardActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "IH_NetatmoWizard";

    /*
    Steps :
    1. initial login/pass
    2. resulting ids
     */
    // Step specificities
    public static final int[] STEPS = {ResourceIds.LayoutIds.netatmo_step1, ResourceIds.LayoutIds.netatmo_step2};
    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected String getConnId() {
        if (netatmoDev != null) {
            return "NM_" + netatmoDev._id;
        } else return null;
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.StringIds.pref_netatmo_wizard;
    }

    private ProgressDialog waitDlg;

    /**
     * Keyed by the exact spinner label "station_name (_id)" and rebuilt on each discovery.
     */
    private HashMap<String, NetatmoDevice> foundStations = new HashMap<>();

    // Elements graphiques
    private EditText login, password;
    private Spinner names;
    private TextView location;

    private ArrayAdapter<CharSequence> adapterForSpinner;

    // State vars
    private String accessToken;
    private String refreshToken;
    /**
     * Absolute expiry time in epoch milliseconds; stays 0 until a discovery succeeds.
     */
    private long expireDate = 0;
    /**
     * Protected so subclass getConnId overrides can build their ids from it.
     */
    protected NetatmoDevice netatmoDev;

    /**
     * Sent to discovery and saved as netatmo_scope. The value "app_thermostat" also switches the
     * progress and not-found texts.
     */
    protected String getScope() {
        return "app_station";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupération des éléments graphiques
        login = (EditText) findViewById(ResourceIds.ViewIds.netatmo_wiz_login);
        password = (EditText) findViewById(ResourceIds.ViewIds.netatmo_wiz_password);
        names = ((Spinner)findViewById(ResourceIds.ViewIds.netatmo_wiz_names));
        adapterForSpinner = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        names.setAdapter(adapterForSpinner);
        names.setOnItemSelectedListener(this);
        location = (TextView) findViewById(ResourceIds.ViewIds.netatmo_wiz_location);

        // restore previous configuration
        if (connid!=null) {
            SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);
            login.setText(prefs.getString("netatmo_login", ""));
            password.setText(prefs.getString("netatmo_password", ""));
            // Tokens and device are not restored, so a new discovery is needed before updatePrefs
            // will save anything.
            connectorEnabled = prefs.getBoolean("pref_activated", true);

        }
    }

    @Override
    protected void testAndConfirm() {
        // The progress text is chosen by scope: thermostat wording for "app_thermostat", station
        // wording otherwise.
        waitDlg = ProgressDialog.show(this, "",  getResources().getString( getScope().equalsIgnoreCase("app_thermostat") ? ResourceIds.StringIds.pref_netatmotherm_discover_progress : ResourceIds.StringIds.pref_netatmo_discover_progress), false, true);
        ConnTester ct = new ConnTester();
        // The order (login, password) must match the arg0 indexes read in doInBackground.
        ct.launch(login.getText().toString(), password.getText().toString());
    }

    @Override
    protected void updatePrefs() {
        if (connid != null && netatmoDev != null) {
            SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("netatmo_login", login.getText().toString());
            editor.putString("netatmo_password", password.getText().toString());
            editor.putString("netatmo_accesstoken", accessToken);
            editor.putString("netatmo_refreshtoken", refreshToken);
            editor.putString("netatmo_deviceid", netatmoDev._id);
            editor.putString("netatmo_name", netatmoDev.station_name);
            editor.putString("netatmo_scope", getScope()); // app_thermostat for thermostats
            editor.putLong("netatmo_expiretime", expireDate);
            editor.putBoolean("pref_activated", connectorEnabled);
            if (createMode) editor.putString("pref_systemname", netatmoDev.station_name);
            editor.commit();

            // And tell preferences have been updated
            IHMain.setPrefsDirty(true, this);
        } else {IHUtils.logWarn(TAG, "Device ID or device not found"); }
    }

    public class ConnTester extends IHAsyncTask<Object, Void, NetatmoDevices> {
        @Override
        protected NetatmoDevices doInBackground(Object... arg0) {
            // Check login & pass
            NetatmoDevices result = IHConn_NetatmoBase.discoverNetatmo(((GalnoNoApplication)getApplicationContext()).getIhMain(), (String)arg0[0], (String)arg0[1], getScope());
            // May be null; onPostExecute treats null like an empty device list.
            return result;
        }

        @Override
        protected void onPostExecute(NetatmoDevices result) {
            if (waitDlg != null)
                try { waitDlg.dismiss(); } catch (Exception e) { IHUtils.logWarnWithError(TAG, "Error dismissing dialog", e); }
            adapterForSpinner.clear();
            foundStations.clear();
            // When nothing is found, a placeholder is shown and the location is cleared. Tokens
            // and netatmoDev keep their previous values.
            if (result == null || result.devices == null || result.devices.size() < 1) {
                adapterForSpinner.add(getResources().getString( getScope().equalsIgnoreCase("app_thermostat") ? ResourceIds.StringIds.pref_netatmotherm_discover_notfound : ResourceIds.StringIds.pref_netatmo_discover_notfound ));
                location.setText("");
            } else {
                accessToken = result.tokens.access_token;
                refreshToken = result.tokens.refresh_token;
                Date d = new Date();
                // expire_in is in seconds. For 10800 the expiry is now plus 10,800,000 ms; the
                // long literal keeps the multiplication from overflowing int.
                expireDate = d.getTime() + result.tokens.expire_in*1000L;

                for (NetatmoDevice station : result.devices) {
                    foundStations.put(station.station_name + " (" + station._id + ")", station);
                    adapterForSpinner.add(station.station_name + " (" + station._id + ")");
                }
                // The current selection is read directly, because the item-selected callback may
                // not fire if the selected position is unchanged.
                String selName = (String)names.getSelectedItem();
                if (selName != null) {
                    netatmoDev = foundStations.get(selName);
                    // Assumes every discovered device has a non-null place.
                    location.setText(netatmoDev.place.country);
                }
            }
        }
    }

    // Event specific to store choices
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String selName = parent.getItemAtPosition(pos).toString();
        // Picking the placeholder clears the location but keeps the previously chosen device.
        if (foundStations.get(selName) != null) {
            netatmoDev = foundStations.get(selName);
            location.setText(netatmoDev.place.country);
        } else location.setText("");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
