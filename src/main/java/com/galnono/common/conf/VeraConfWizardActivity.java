/*
 * Sets up a Vera connector through a wizard in which the user enters a login and discovery looks
 * up the units tied to it. The chosen unit's serial, IP address, name and forwarding server are
 * saved in a per-unit preferences file. testAndConfirm starts ConnTester, which runs discoverUnit
 * off the UI thread and then refills the serial spinner and the foundBoxes map together. The
 * spinner selection drives the IP, name and fwdServer fields through onItemSelected, and getConnId
 * derives the preferences name from the selected serial. finalizeWizard refuses to finish when no
 * usable unit is chosen, and updatePrefs writes the fields back once connid is known.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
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
import com.galnono.common.connectors.IHConn_Vera;
import com.galnono.common.connectors.vera.DiscoverResponse;
import com.galnono.common.connectors.vera.DiscoveredUnit;

import java.util.HashMap;

public class VeraConfWizardActivity extends BoxConfWizardActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "IH_VeraWizard";

    protected EditText ip;
    private TextView name;
    protected EditText login;
    protected EditText password;
    protected Spinner serial;
    /**
     * Forwarding server of the selected unit, copied from its active_server and stored as
     * vera_fwserver; reset to an empty string whenever no known unit is selected.
     */
    private String fwdServer;
    private ArrayAdapter<CharSequence> adapterForSpinner;
    // Map serial numbers to discovered units
    private HashMap<String, DiscoveredUnit> foundBoxes = new HashMap<String, DiscoveredUnit>();

    public static final int[] STEPS = {
            ResourceIds.LayoutIds.vera_step1,
            ResourceIds.LayoutIds.vera_step2,
    };
    /**
     * Progress dialog shown by testAndConfirm and dismissed by ConnTester when discovery ends.
     */
    ProgressDialog waitDlg;

    @Override
    protected String getConnId() {
        // The ID is the connector short name joined by an underscore to the selected serial; for
        // example, serial 35012345 gives "<short name>_35012345". With no spinner selection, the
        // IP text is used instead. Whatever string the spinner holds is used, including the
        // not-found message.
        String baseId = getConnShortName();
        if (serial != null && (serial.getSelectedItem() != null)) {
            IHUtils.logDebug(TAG, "The ID is : " + baseId + "_" + serial.getSelectedItem().toString());
            return baseId + "_" + serial.getSelectedItem().toString();
        } else if (ip.getText() != null) {
            IHUtils.logDebug(TAG, "The ID is2 : " + baseId + "_" + ip.getText().toString());
            return baseId + "_" + ip.getText().toString();
        }

        return null;
    }

    protected String getConnShortName() {
        IHConn_Vera conn = new IHConn_Vera(((GalnoNoApplication)getApplicationContext()).getIhMain());
        return conn.getShortName();
    }

    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.StringIds.pref_vera_wizard;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        login = (EditText)findViewById(ResourceIds.ViewIds.vera_wiz_login);
        password = (EditText)findViewById(ResourceIds.ViewIds.vera_wiz_password);
        serial = (Spinner)findViewById(ResourceIds.ViewIds.vera_wiz_serial);
        adapterForSpinner = new ArrayAdapter<CharSequence>(this, ResourceIds.LayoutIds.simple_spinner_item_bigger);
        adapterForSpinner.setDropDownViewResource(ResourceIds.LayoutIds.simple_spinner_dropdown_item_bigger);
        serial.setAdapter(adapterForSpinner);
        serial.setOnItemSelectedListener(this);
        ip = (EditText)findViewById(ResourceIds.ViewIds.vera_wiz_ip);
        name = (TextView)findViewById(ResourceIds.ViewIds.vera_wiz_name);

        // When an existing connector is being edited, only the enabled flag (default true) and the
        // credentials are restored; serial, IP and name are filled again by discovery.
        if (connid != null) {
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            connectorEnabled = prefs.getBoolean("pref_activated", true);
            login.setText(prefs.getString("vera_login", ""));
            password.setText(prefs.getString("vera_password", ""));
        }
    }

    /**
     * Discovers the units for a login in the background and then, on the UI thread, rebuilds the
     * spinner and the unit fields from the result.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, DiscoverResponse> {
        @Override
        protected DiscoverResponse doInBackground(Object... args) {
            String login = (String)args[0];
            return discoverUnit(login);
        }

        @Override
        protected void onPostExecute(DiscoverResponse units) {
            if (waitDlg != null) {
                try {
                    waitDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clean adapter
            adapterForSpinner.clear();
            // The spinner and the map are cleared and refilled together so that every serial shown
            // resolves in foundBoxes. A serial reported twice appears twice in the spinner but
            // maps to the last unit with that serial.
            foundBoxes.clear();
            if (units != null && units.units.size() >= 1) {
                for (DiscoveredUnit unit : units.units) {
                    foundBoxes.put(unit.serialNumber, unit);
                    adapterForSpinner.add(unit.serialNumber);
                }
                // Fill the fields from the selected unit
                String cserial = (String)serial.getSelectedItem();
                if (cserial != null) {
                    ip.setText(foundBoxes.get(cserial).ipAddress);
                    name.setText(foundBoxes.get(cserial).name);
                    fwdServer = foundBoxes.get(cserial).active_server;
                }
            } else {
                // With no units found, the spinner holds only a not-found message; that message is
                // not a key of foundBoxes, so the fields stay empty.
                adapterForSpinner.add(getResources().getString(ResourceIds.StringIds.pref_vera_discover_notfound));
                ip.setText("");
                name.setText("");
                fwdServer = "";
            }
        }

    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        // Looks up the selected text as a serial; anything not in foundBoxes, such as the
        // not-found message, clears the unit fields.
        String item = parent.getItemAtPosition(pos).toString();
        if (foundBoxes.get(item) != null) {
            ip.setText(foundBoxes.get(item).ipAddress);
            name.setText(foundBoxes.get(item).name);
            fwdServer = foundBoxes.get(item).active_server;
        }
        else {
            ip.setText("");
            name.setText("");
            fwdServer = "";
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ip.setText("");
        name.setText("");
        fwdServer = "";
    }

    @Override
    protected boolean finalizeWizard() {
        // Blocks finishing when the selected entry is not numeric and no IP was typed. For
        // example, the not-found message selected with an empty IP returns false, while a numeric
        // serial such as 35012345 passes even with an empty IP.
        if ((serial != null) && (serial.getSelectedItem() != null) &&
                (!IHUtils.isInteger(serial.getSelectedItem().toString()))
                && (ip.getText() != null) && (ip.getText().length() <= 0))
            return false;
        return super.finalizeWizard();
    }

    /**
     * Overridable hook: ConnTester reaches discovery only through this method.
     */
    protected DiscoverResponse discoverUnit(String login) {
        return IHConn_Vera.discoverVera(login);
    }

    @Override
    protected void testAndConfirm() {
        // The final true makes this dialog cancelable, so the user can dismiss it while discovery
        // runs.
        waitDlg = ProgressDialog.show(this, "",
                getResources().getString(ResourceIds.StringIds.pref_vera_discover_progress), false, true);
        // The login text is passed as the only task argument and read back as args[0] in
        // doInBackground.
        new ConnTester().launch(login.getText().toString());
    }

    @Override
    protected void updatePrefs() {
        // Without a connection ID nothing is saved; only a warning is logged.
        if (connid == null) {
            IHUtils.logWarn(TAG, "Vera serial not found");
        } else {
            // store all preferences in the selected id
            SharedPreferences prefs = getSharedPreferences(connid, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("vera_login", login.getText().toString());
            editor.putString("vera_password", password.getText().toString());
            if ((serial != null) && (serial.getSelectedItem() != null)) {
                editor.putString("vera_serial", serial.getSelectedItem().toString());
            } else {
                // A missing spinner selection is stored as the literal serial "unknown".
                editor.putString("vera_serial", "unknown");
            }
            editor.putString("vera_fwserver", fwdServer);
            if (ip.getText() != null)
                editor.putString("vera_ip", ip.getText().toString());
            if (name.getText() != null)
                editor.putString("vera_name", name.getText().toString());
            editor.putBoolean("pref_activated", connectorEnabled);
            // The system name is set from the unit name only when creating, so an edit never
            // overwrites a name already stored.
            if (createMode) {
                // Use the unit name as the system name
                editor.putString("pref_systemname", name.getText().toString());
            }
            // commit writes synchronously, so the values are stored before the prefs are flagged
            // as changed.
            editor.commit();
            // Mark the prefs as changed
            IHMain.setPrefsDirty(true, this);
        }
    }
}
