/*
 * Builds a connector setup wizard from a JavaScript connector's configuration. onCreate reads
 * shortname and connid from the intent, creates the connector by reflection and loads any saved
 * parameters before calling the base onCreate, which then asks this class for pages through
 * createWizardStepViews. That call adds one empty ScrollView page per entry in the configuration's
 * "steps" list, and updateElements fills the displayed page through A_JSConnWizardStepBuilder on
 * every page change. connParams is the map shared by the step builders, the OAuth results and the
 * preference load and save; updatePrefs writes it under connid when the base class finalizes the
 * wizard.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.oauth2.OAuthTokens;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class A_JSConnConfWizardActivity extends BoxConfJSWizardActivity {

    private final String TAG = "IH_A_JSConnConfWizardActivity";

    /**
     * Connector parameters keyed by preference name; filled from saved preferences, from the step
     * builders and from OAuth results, and written back whole by updatePrefs.
     */
    public HashMap<String, Object> connParams = new HashMap<String, Object>();
    /**
     * Connector configuration from the script; it is null when the connector could not be created
     * or its configuration is missing, and updateElements then does nothing.
     */
    public HashMap<String, Object> hmJs = new HashMap<String, Object>();
    /**
     * Builder for the page on screen; its info message is handed to the next builder so a message
     * survives a page change.
     */
    private A_JSConnWizardStepBuilder curStep;
    private String infoMessage = null;

    GalnoNoApplication iha = null;
    A_IHConn_Javascript myConn = null;
    /**
     * Request codes that onActivityResult uses to tell an OAuth2 result from an OAuth1 result.
     */
    public static final int OAUTH2_REQID = 8469;
    public static final int OAUTH1_REQID = 8472;

    /**
     * Copies every entry of the preferences file named _connid into connParams, replacing values
     * under the same keys and leaving other keys as they are.
     */
    public static void loadConnParamsFromPrefs(Context context, String _connid, HashMap<String, Object> connParams) {

        Map<String, ?> tmpPrefs = context.getSharedPreferences(_connid,
                Context.MODE_PRIVATE).getAll();

        Set<String> keys = tmpPrefs.keySet();

        for (String key : keys ) {
            connParams.put(key, tmpPrefs.get(key));
        }
    }

    /**
     * Only String, Integer, Boolean, Float and Long values are written; any other value, including
     * null, is skipped. Keys are only put, so a key missing from the map keeps its old stored
     * value. commit writes synchronously before the prefs are marked dirty.
     */
    public static void saveConnParamsToPrefs(Context context, String _connid, HashMap<String, Object> connParams) {

        SharedPreferences.Editor e = context.getSharedPreferences(_connid, Context.MODE_PRIVATE).edit();

        Set<String> keys = connParams.keySet();

        for (String key : keys) {
            Object val = connParams.get(key);

            if (val instanceof String) {
                e.putString(key, (String) val);
            } else if (val instanceof Integer) {
                e.putInt(key, (Integer) val);
            } else if (val instanceof Boolean) {
                e.putBoolean(key, (Boolean) val);
            } else if (val instanceof Float) {
                e.putFloat(key, (Float) val);
            } else if (val instanceof Long) {
                e.putLong(key, (Long) val);
            }
        }

        e.commit();
        IHMain.setPrefsDirty(true, context);
    }

    protected void enableNextPrevButtons(boolean enabled) {
        Button btn_next = (Button) findViewById(ResourceIds.id.btn_action_next);
        Button btn_prev = (Button) findViewById(ResourceIds.id.btn_action_prev);

        btn_next.setEnabled(enabled);
        btn_prev.setEnabled(enabled);
    }

    /**
     * Left empty, so reaching the last page runs no extra check in this wizard.
     */
    protected void testAndConfirm() {
    }

    /**
     * connid here is the id that finalizeWizard set from getConnId in create mode, or the id from
     * the intent when editing.
     */
    protected void updatePrefs() {
        // SAVE CONNECTOR
        A_JSConnConfWizardActivity.saveConnParamsToPrefs(A_JSConnConfWizardActivity.this, connid, connParams);
    }

    /**
     * The id is the short name, an underscore and uniqueId, e.g. "abc" and "42" give "abc_42";
     * with no uniqueId, string concatenation gives "abc_null". onCreate recovers uniqueId by
     * taking the text after the first underscore.
     */
    protected String getConnId() {
        String connId = myConn.getShortName() + "_" + connParams.get("uniqueId");
        IHUtils.logDebug(TAG, "Returned ConnId is : " + connId);
        return myConn.getShortName() + "_" + connParams.get("uniqueId");
    }

    @Override
    protected int getWizardTitle() {
        return ResourceIds.string.pref_generic_wizard;
    }

    protected int[] getSteps() {
        return STEPS;
    }

    /**
     * Pages start empty; updateElements fills the one on screen.
     */
    public View dynamicLayout () {
        return new ScrollView(this);
    }

    /**
     * Each call throws away the page content and builds it again from the matching step, so going
     * back to a page rebuilds its fields from the current connParams.
     */
    protected void updateElements() {

        // The base onCreate still calls updateElements after createWizardStepViews has called
        // finish() on a missing configuration; returning here also skips the base update, which
        // would read an empty flipper.
        if (hmJs == null) {
            return;
        }
        super.updateElements();

        // Page index and step index match because createWizardStepViews added one page per step,
        // in list order.
        int step = flipper.getDisplayedChild();

        ScrollView view = (ScrollView) flipper.getCurrentView();
        view.removeAllViews();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) ;
        mainLayout.setLayoutParams(params);
        mainLayout.setPadding(5, 10, 5, 5);
        view.addView(mainLayout);

        if (hmJs.get("steps") != null) {
            ArrayList<Object> steps = (ArrayList<Object>) hmJs.get("steps");

            for (int i = 0 ; i < steps.size() ; i++) {
                HashMap<String, Object> oneStep = (HashMap<String, Object>)steps.get(i);

                // Only the step whose index equals the displayed page is built; the loop does
                // nothing for the others.
                if (i == step) {
                    if (curStep != null) {
                        infoMessage = curStep.getInfoMessage();
                    }
                    curStep = new A_JSConnWizardStepBuilder(this, mainLayout, oneStep, connParams, myConn);
                    curStep.setInfoMessage(infoMessage);
                    curStep.generateViews();
                }
            }
        }
    }

    /**
     * Number of entries in the configuration's "steps" list, which sets the number of wizard
     * pages.
     */
    public int getJsSteps() {
        ArrayList<Object> steps = (ArrayList<Object>) hmJs.get("steps");
        return steps.size();
    }

    public final int[] STEPS = {
            ResourceIds.layout.demo_step1
    };

    /**
     * Runs from the base onCreate, so myConn must already be set by this class's onCreate.
     */
    protected void createWizardStepViews() {
        hmJs = (myConn == null) ? null : myConn.getConfiguration();
        if (hmJs == null) {
            // The connector's script could not be found or loaded: tell the user and close
            Toast.makeText(this, ResourceIds.string.error_js_connector_load, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        int jsSteps = getJsSteps();

        for (int i=0 ; i < jsSteps ; i++) {
            ScrollView view = (ScrollView) dynamicLayout();
            flipper.addView(view);
        }
    }

    /**
     * On OAuth2 success the "response" extra is read as JSON into OAuthTokens; an access token is
     * required, the other tokens are copied only when present, and a simulated Next press moves
     * the wizard on. A cancelled result, missing data, a parse error or a missing access token all
     * end at the error toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OAUTH2_REQID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String retChain = data.getStringExtra("response");
                ObjectMapper mapper = IHUtils.createMapper();
                try {
                    OAuthTokens tokens = mapper.readValue(retChain, OAuthTokens.class);
                    if (tokens != null && tokens.access_token != null) {
                        connParams.put("access_token", tokens.access_token);
                        if (tokens.refresh_token != null) {
                            connParams.put("refresh_token", tokens.refresh_token);
                        }
                        if (tokens.expires_in != null) {
                            connParams.put("expires_in", tokens.expires_in);
                        }
                        if (tokens.restricted_access_token != null) {
                            connParams.put("restricted_access_token", tokens.restricted_access_token);
                        }
                        if (tokens.restricted_refresh_token != null) {
                            connParams.put("restricted_refresh_token", tokens.restricted_refresh_token);
                        }

                        Button btn_next = (Button) findViewById(ResourceIds.id.btn_action_next);
                        btn_next.performClick();

                        return;
                    }
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Could not finalize oauth2", e);
                }
            }

            Toast.makeText(this, ResourceIds.string.error_oauth_authorization, Toast.LENGTH_LONG).show();
        } else if (requestCode == OAUTH1_REQID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ObjectMapper mapper = IHUtils.createMapper();
                try {
                    Bundle extras = data.getExtras();
                    Set<String> keys = extras.keySet();

                    for (String key : keys ) {
                        IHUtils.logDebug(TAG, "Oauth1 Return : " + key);
                        connParams.put(key, extras.getString(key));                                         // Save Tokens

                    }

                    Button btn_next = (Button) findViewById(ResourceIds.id.btn_action_next);
                    btn_next.performClick();

                    return;
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Could not finalize oauth2", e);
                }
            }

            Toast.makeText(this, ResourceIds.string.error_oauth_authorization, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The connector is created before super.onCreate because the base onCreate calls
     * createWizardStepViews, which reads myConn. If the class lookup or constructor fails, myConn
     * stays null and the wizard shows the load error and closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        iha = (GalnoNoApplication) this.getApplicationContext();

        // READ CONNECTOR
        this.shortname = this.getIntent().getExtras().getString("shortname");
        this.connid = this.getIntent().getExtras().getString("connid");

        // GET CLASS
        try {
            Class<?> myConnClass = IHUtils.findConnectorClass(this, shortname);
            Constructor<?> ctor = myConnClass.getConstructor(IHMain.class);
            this.myConn = (A_IHConn_Javascript) ctor.newInstance(iha.getIhMain());

        } catch (Exception e) {
            //Log error
            IHUtils.logError(TAG, "Error building conn wizard", e);
        }

        // Only an existing connector has a connid; its activation defaults to true when never
        // saved.
        if (this.connid != null) {
            this.connectorEnabled = this.getSharedPreferences(connid, this.MODE_PRIVATE).getBoolean("pref_activated", true);
            // READ CONNECTOR PARAMS FROM PREFS
            A_JSConnConfWizardActivity.loadConnParamsFromPrefs(A_JSConnConfWizardActivity.this, connid, connParams);

            // Takes the text after the first underscore, e.g. connid "abc_42" gives uniqueId "42",
            // the inverse of getConnId.
            String uniqueId = this.connid.substring(this.connid.indexOf("_") + 1);
            connParams.put("uniqueId", uniqueId);
        }

        super.onCreate(savedInstanceState);
    }


}
