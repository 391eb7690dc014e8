/*
 * Runs a two-step wizard that connects to a Hue bridge. Step 1 shows a notice, and once it is
 * acknowledged a background discovery fills the spinner with "id (address)" labels that map to
 * bridges in foundBridges. Picking a label sets hueBridge. Step 2 keeps asking that bridge for a
 * new user until one is returned or the progress dialog is cancelled. updatePrefs then writes the
 * bridge id, address and username into the preferences file named by connid.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.hue.HUEBridge;
import com.galnono.common.connectors.hue.HUEBridges;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class HUEConfWizardActivity extends BoxConfWizardActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "IH_HUEWizard";
    /**
     * Layouts in flipper order: child 0 is step 1 (notice and bridge choice) and child 1 is step 2
     * (user creation).
     */
    public static final int[] STEPS = new int[]{LayoutIds.hue_step1, LayoutIds.hue_step2};
    private Spinner bridges;
    private ArrayAdapter<CharSequence> adapterForSpinner;
    private HUEBridge hueBridge;
    private TextView hueID;
    private TextView hueIP;
    private TextView hueUser;

    /**
     * Keys are the exact spinner labels, so a selected label finds its bridge directly: a bridge
     * with id X at address Y is stored under "X (Y)".
     */
    private HashMap<String, HUEBridge> foundBridges = new HashMap<String, HUEBridge>();
    private String username;
    private ProgressDialog waitDlg;
    /**
     * Volatile because the UI thread sets it from the cancel listener while the UserCreator loop
     * reads it on a background thread.
     */
    private volatile boolean stopUserCreationPolling = false;

    
    @Override
    protected int getWizardTitle() {
        return StringIds.pref_hue_wizard;
    }

    @Override
    protected String getConnId() {
        if (hueBridge != null) {
            // The id is "HU_" plus the bridge id, the same form HUEPrefsFragment compares against,
            // case-insensitively, when it refreshes the address. It stays null until a bridge has
            // been chosen.
            return "HU_" + hueBridge.id;
        }
        else {
            return null;
        }
    }

    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected void updateElements() {
        super.updateElements();
        // The flipper child index is 0-based and steps are 1-based, so child 1 is step 2.
        int step = flipper.getDisplayedChild() + 1;

        if (step == 1) {
            showMessage();
        }
        else if (step == 2) {
            // User creation starts again on every entry into step 2, so going back and forward
            // makes a fresh polling run.
            createUser();
        }
    }

    @Override
    protected void updatePrefs() {
        // Nothing is saved without both an id and a chosen bridge, because every stored value
        // comes from them.
        if (connid == null || hueBridge == null) {
            IHUtils.logWarn(TAG, "Bridge ID or bridge not found");
            return;
        }

        SharedPreferences settings = getSharedPreferences(connid, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("hue_id", hueBridge.id);
        ed.putString("hue_ip", hueBridge.internalipaddress);
        ed.putString("hue_username", username);
        ed.putBoolean("pref_activated", connectorEnabled);
        // Only a new connection gets a display name, so a name already set on an existing
        // connection is kept; a bridge without a name falls back to its id.
        if (createMode) ed.putString("pref_systemname", hueBridge.name != null ? hueBridge.name : hueBridge.id);
        ed.commit();
        IHMain.setPrefsDirty(true, this);
    }
    
    private void showMessage() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setIcon(ResourceIds.DrawableRes.ic_error_outline_black_48dp)
                .setTitle(StringIds.important)
                .setMessage(StringIds.msg_hue_wizard1)
        .setCancelable(false)
        .setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discovery starts only after this OK button, because setCancelable(false)
                        // gives no other way out of the notice.
                        findBridge();
                        dialog.cancel();
                    }
                });

        dlgAlert.create().show();
    }

    @SuppressWarnings("unchecked")
    protected void findBridge() {
        // Old labels and map entries are dropped so a rerun does not mix old results with new
        // ones.
        adapterForSpinner.clear();
        foundBridges.clear();
        // The dialog is cancelable but has no cancel listener, so cancelling it hides it while
        // discovery still runs and fills the spinner.
        waitDlg = ProgressDialog.show(this, "", getResources().getString(StringIds.pref_hue_discover_progress), false, true);

        new ConnTester().launch();
    }

    protected void createUser() {
        // The fields are emptied so the previous bridge's values do not show while the new user is
        // being created.
        hueID.setText("");
        hueUser.setText("");
        hueIP.setText("");
        waitDlg = ProgressDialog.show(this, "", getResources().getString(StringIds.pref_hue_createuser_progress), false, true);
        // Cancelling stops the polling loop, flips back to step 1 and calls updateElements, which
        // shows the notice and runs discovery again.
        waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopUserCreationPolling = true;
                flipper.showPrevious();
                updateElements();
            }
        });
        
        // The flag is reset before launching, because a cancellation or success from an earlier
        // run leaves it true and would end the new loop at once.
        stopUserCreationPolling = false;
        
        String devicetype = UUID.randomUUID().toString();
        // With no bridge chosen no task starts, and the progress dialog stays up until the user
        // cancels it.
        if (hueBridge != null) {
        	new UserCreator().launch(devicetype);
        }
    }

    // Called when a bridge is selected.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String bridge = parent.getItemAtPosition(pos).toString();

        // The "not found" placeholder has no map entry, so choosing it leaves hueBridge as it was.
        if (foundBridges.get(bridge) != null)
            hueBridge = foundBridges.get(bridge);
    }

    // Called when nothing else gets selected.
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void testAndConfirm() {
    }
    
    /**
     * Runs bridge discovery in the background and, back on the UI thread, rebuilds the spinner and
     * the label map together.
     */
    public class ConnTester extends IHAsyncTask<Object, Void, HUEBridges> {
        @Override
        protected HUEBridges doInBackground(Object... params) {
            return IHConn_HUE.discoverBridge();
        }

        @Override
        protected void onPostExecute(HUEBridges result) {
            if (waitDlg != null) {
                try {
                    waitDlg.dismiss();
                } catch (Exception ex) {
                    IHUtils.logWarnWithError(TAG, "Error dismissing dialog", ex);
                }
            }

            adapterForSpinner.clear();
            foundBridges.clear();
            // An empty or null result leaves a single placeholder label, and hueBridge keeps its
            // previous value.
            if (result == null || result.size() < 1) {
                adapterForSpinner.add(getResources().getString(StringIds.pref_hue_discover_notfound));
                return;
            } else {
                Iterator<HUEBridge> itr = result.iterator();
                while(itr.hasNext()){
                    HUEBridge aBridge = itr.next();
                    // The same label string is used as the map key and the spinner entry, which is
                    // what lets onItemSelected find the bridge.
                    foundBridges.put(aBridge.id + " (" + aBridge.internalipaddress + ")", aBridge);
                    adapterForSpinner.add(aBridge.id + " (" + aBridge.internalipaddress + ")");
                }

                // The current selection is read directly, so hueBridge matches the shown entry
                // without waiting for a selection event after the refill.
                String bridge = (String) bridges.getSelectedItem();
                if (bridge != null)
                    hueBridge = foundBridges.get(bridge);
            }
        }
    }

    public class UserCreator extends IHAsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            String username = null;
            // Each failed attempt waits 500 ms before the next one, so about 20 requests go out in
            // 10 seconds plus the request time. The loop ends on the first non-null username or
            // when the dialog is cancelled.
            while (!stopUserCreationPolling) {
                username = IHConn_HUE.createUser(hueBridge.internalipaddress);

                if (username != null) {
                    // Setting the flag ends the loop, and it stays true until createUser resets
                    // it.
                    stopUserCreationPolling = true;                                            
                } else {
                    // Wait for a bit we will try again
                    try {
                        // An interruption only cuts the wait short; the loop then checks the flag
                        // again.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // Null when the run was cancelled before any username came back.
            return username;
        }

        @Override
        protected void onPostExecute(String result) {
            if (waitDlg != null) {
                try {
                    waitDlg.dismiss();
                } catch (Exception ex) {
                    IHUtils.logWarnWithError(TAG, "Error dismissing dialog", ex);
                }
            }

            // The username is kept in the field that updatePrefs later saves.
            username = result;
            hueID.setText(hueBridge.id);
            hueUser.setText(username);
            hueIP.setText(hueBridge.internalipaddress);
        }
    }

    @Override
    public void onCreate(Bundle savedValues){
        super.onCreate(savedValues);

        // Get reference to UI elements.
        bridges = (Spinner)findViewById(ViewIds.hue_wiz_bridges);
        hueID = ((TextView)findViewById(ViewIds.hue_wiz_serial));
        hueIP = ((TextView)findViewById(ViewIds.hue_wiz_ip));
        hueUser = ((TextView)findViewById(ViewIds.hue_wiz_user));

        // Create an ArrayAdapter for the spinner
        adapterForSpinner = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bridges.setAdapter(adapterForSpinner);
        // Selection events update hueBridge through onItemSelected.
        bridges.setOnItemSelectedListener(this);

        // Default values
        if (connid != null) {
            // When editing, only the activation flag is reloaded; the bridge and its user come
            // from a new discovery and user creation.
            SharedPreferences cSettings = getSharedPreferences(connid, Context.MODE_PRIVATE);
            connectorEnabled = cSettings.getBoolean("pref_activated", true);
        }
    }
}
