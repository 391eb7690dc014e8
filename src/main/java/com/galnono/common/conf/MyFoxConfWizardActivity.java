/*
 * Runs a two-step wizard that links a Myfox account and picks one of its sites as a connection.
 * Step one launches MyFoxLoginActivity for a result; a returned "response" string is kept in
 * tokenStr and unlocks Next. testAndConfirm then runs ConnTester, which passes tokenStr to
 * IHConn_MyFox.discoverMyfox in the background. The results fill the spinner, and the returned
 * tokens and expiry are kept. The site chosen in the spinner (myfoxSite) yields the connection id
 * "MF_" plus its site id. updatePrefs stores the tokens, the site fields and a JSON copy of the
 * site under that id.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_MyFox;
import com.galnono.common.connectors.myfox.MyFoxLoginActivity;
import com.galnono.common.connectors.myfox.MyFoxSite;
import com.galnono.common.connectors.myfox.MyFoxSitesPayload;

import java.util.Date;
import java.util.HashMap;

public class MyFoxConfWizardActivity extends BoxConfWizardActivity  implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "IH_MyFoxWizard";

    // Step specificities
    public static final int[] STEPS = {ResourceIds.LayoutIds.myfox_step1, ResourceIds.LayoutIds.myfox_step2};
    @Override
    protected int[] getSteps() {
        return STEPS;
    }

    @Override
    protected String getConnId() {
        // Null until a site has been picked from a successful discovery.
        if (myfoxSite != null) {
            return "MF_" + myfoxSite.siteId;
        } else return null;
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.StringIds.pref_myfox_wizard;
    }

    private ProgressDialog waitDlg;

    /**
     * Keyed by the exact spinner label "label (siteId)", so lookups from the spinner hit the same
     * entry. Two sites with the same label and id would collapse into one. Rebuilt on each
     * discovery.
     */
    private HashMap<String, MyFoxSite> foundSites = new HashMap<>();

    // Elements graphiques
    private Spinner names;
    private Button authorizeBut;

    private ArrayAdapter<CharSequence> adapterForSpinner;

    // State vars
    private String accessToken;
    private String refreshToken;
    /**
     * Raw login response passed to discovery. accessToken and refreshToken are only filled from
     * the discovery result.
     */
    private String tokenStr;
    /**
     * Absolute expiry time in epoch milliseconds; stays 0 until a discovery succeeds.
     */
    private long expireDate = 0;
    private MyFoxSite myfoxSite;

    /**
     * Must match the request code checked in onActivityResult.
     */
    private static final int MYFOX_REQID = 1234;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupération des éléments graphiques
        names = ((Spinner)findViewById(ResourceIds.ViewIds.myfox_wiz_names));
        adapterForSpinner = new ArrayAdapter<CharSequence>(this, ResourceIds.LayoutIds.simple_spinner_item_bigger);
        adapterForSpinner.setDropDownViewResource(ResourceIds.LayoutIds.simple_spinner_dropdown_item_bigger);
        names.setAdapter(adapterForSpinner);
        names.setOnItemSelectedListener(this);

        // restore previous configuration
        if (connid != null) {
            SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);
            // Only the activation flag is restored; tokens and site are not. Editing therefore
            // needs a new authorization and discovery before updatePrefs can save.
            connectorEnabled = prefs.getBoolean("pref_activated", true);
        }

        authorizeBut = (Button)findViewById(ResourceIds.ViewIds.but_authorize);
        authorizeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFoxConfWizardActivity.this, MyFoxLoginActivity.class);
                // The outcome comes back through onActivityResult with MYFOX_REQID.
                startActivityForResult(intent, MYFOX_REQID);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == MYFOX_REQID) {
            // A cancelled login, a missing intent or a missing "response" extra all fall through
            // to the error toast.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                tokenStr = intent.getStringExtra("response");
                if (tokenStr != null) {
                    next.setEnabled(true);
                    // Disabling the button after success stops a second login from replacing
                    // tokenStr.
                    authorizeBut.setEnabled(false);
                    authorizeBut.setText(ResourceIds.StringIds.authorize_ok);
                    return;
                }
            }
            Toast.makeText(MyFoxConfWizardActivity.this, ResourceIds.StringIds.error_myfox_authorization, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void updateElements() {
        super.updateElements();
        // On the first step Next stays disabled until discovery has set accessToken. A successful
        // login enables it directly, but a later refresh before discovery disables it again.
        if (isFirstDisplayed() && accessToken == null) {
            next.setEnabled(false);
        }
    }

    @Override
    protected void testAndConfirm() {
        // The last argument makes the dialog cancelable by the user.
        waitDlg = ProgressDialog.show(this, "",  getResources().getString(ResourceIds.StringIds.pref_myfox_discover_progress), false, true);
        ConnTester ct = new ConnTester();
        ct.launch();
    }

    @Override
    protected void updatePrefs() {
        if (connid != null && myfoxSite != null) {
            SharedPreferences prefs = getSharedPreferences(connid, Context.MODE_PRIVATE);
            ObjectMapper mapper = IHUtils.createMapper();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("myfox_accesstoken", accessToken);
            editor.putString("myfox_refreshtoken", refreshToken);
            editor.putString("myfox_siteid", myfoxSite.siteId);
            editor.putString("myfox_name", myfoxSite.label);
            editor.putLong("myfox_expiretime", expireDate);
            editor.putBoolean("pref_activated", connectorEnabled);
            try {
                // If serialization fails, the method returns before commit. None of the edits
                // above are saved and the prefs are not flagged dirty.
                editor.putString("myfox_site", mapper.writeValueAsString(myfoxSite));
            } catch (Exception e) {
                IHUtils.logError(TAG, "Could not serialize myfix site", e);
                return;
            }
            // Only a new connection is named after the site label.
            if (createMode) editor.putString("pref_systemname", myfoxSite.label);
            editor.commit();

            // And tell preferences have been updated
            IHMain.setPrefsDirty(true, this);
        } else {IHUtils.logWarn(TAG, "Site ID or device not found"); }
    }

    public class ConnTester extends IHAsyncTask<Object, Void, MyFoxSitesPayload> {

        @Override
        protected MyFoxSitesPayload doInBackground(Object... arg0) {
            MyFoxSitesPayload result;
            try {
                // Exceptions become a payload carrying the message. If the message is null,
                // errormsg stays null and the empty-items branch below reports the error instead.
                result = IHConn_MyFox.discoverMyfox(tokenStr);
            } catch (Exception e) {
                result = new MyFoxSitesPayload();
                result.errormsg = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(MyFoxSitesPayload payload) {
            if (waitDlg != null)
                try { waitDlg.dismiss(); } catch (Exception e) { IHUtils.logWarnWithError(TAG, "Error dismissing dialog", e); }
            // Old entries are cleared before each result, so a failed discovery leaves only the
            // placeholder.
            adapterForSpinner.clear();
            foundSites.clear();
            String errorMsg = null;
            // Each of the three failure cases adds one placeholder entry. The placeholder is not a
            // foundSites key, so myfoxSite keeps any earlier value.
            if (payload == null) {
                adapterForSpinner.add(getResources().getString(ResourceIds.StringIds.pref_myfox_discover_notfound));
                errorMsg = "Error : could not decode sites list from Myfox API";
            } else {
                if (payload.errormsg != null) {
                    adapterForSpinner.add(getResources().getString(ResourceIds.StringIds.pref_myfox_discover_notfound));
                    errorMsg = payload.errormsg;
                } else {
                    if (payload.items == null || payload.items.size() < 1) {
                        adapterForSpinner.add(getResources().getString(ResourceIds.StringIds.pref_myfox_discover_notfound));
                        errorMsg = "Error : No site associated to your Myfox account";
                    } else {
                        // Tokens are read only when sites were found, and payload.tokens is used
                        // without a null check.
                        accessToken = payload.tokens.access_token;
                        refreshToken = payload.tokens.refresh_token;
                        Date d = new Date();
                        // expires_in is in seconds. For 3600 the expiry is now plus 3,600,000 ms;
                        // the long literal keeps the multiplication from overflowing int.
                        expireDate = d.getTime() + payload.tokens.expires_in * 1000L;

                        for (MyFoxSite site : payload.items) {
                            foundSites.put(site.label + " (" + site.siteId + ")", site);
                            adapterForSpinner.add(site.label + " (" + site.siteId + ")");
                        }
                        // The current spinner selection is read directly, because the
                        // item-selected callback may not fire if the selected position is
                        // unchanged.
                        String selName = (String) names.getSelectedItem();
                        if (selName != null) myfoxSite = foundSites.get(selName);
                        // Success returns here, so the error dialog below is built only for the
                        // three failure cases.
                        return; // No problem
                    }
                }
            }
            if (errorMsg != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyFoxConfWizardActivity.this);
                alertDialogBuilder.setTitle(ResourceIds.StringIds.error);
                alertDialogBuilder.setIcon(ResourceIds.DrawableRes.ic_error_outline_black_48dp);
                alertDialogBuilder.setMessage(errorMsg);
                alertDialogBuilder.setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }


    // Event specific to store choices
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String selName = parent.getItemAtPosition(pos).toString();
        // Labels that are not in foundSites, such as the not-found placeholder, leave the previous
        // site selected.
        if (foundSites.get(selName) != null) {
            myfoxSite = foundSites.get(selName);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
