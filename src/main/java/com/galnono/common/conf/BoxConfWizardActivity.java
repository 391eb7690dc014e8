/*
 * Drives a multi-page setup wizard for one connector. onCreate reads connid and shortname from the
 * launching intent, where a missing connid means create mode. It inflates one ViewFlipper page per
 * layout id from getSteps and wires the Prev, Next and Cancel buttons. Next moves forward and
 * calls testAndConfirm on reaching the last page; pressed there, it runs finalizeWizard, which
 * validates the id, registers it in create mode, checks the licence limits, then calls updatePrefs
 * and testSystemValidityAndFinish. updateElements must follow every page change to keep the
 * buttons and title in step.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.common.PartnerLicenseDialog;
import com.galnono.common.config.LicenseManager;

public abstract class BoxConfWizardActivity extends BaseActivity implements DialogInterface.OnClickListener {

    protected Button prev, next, cancel;
    protected ViewFlipper flipper = null;
    /**
     * Connection id of the connector being edited; it stays null in create mode until
     * finalizeWizard copies it from getConnId. It is also the SharedPreferences file name read for
     * pref_activated.
     */
    protected String connid = null;
    protected String shortname = null;
    /**
     * True when the intent carried no connid; decides whether finalizeWizard adopts the wizard's
     * id and registers it, or only checks that the id is unchanged.
     */
    protected boolean createMode = false;
    /**
     * Cleared by finalizeWizard when the licence limit is exceeded, so it is already false when
     * updatePrefs runs.
     */
    protected boolean connectorEnabled = true;

    /**
     * Layout resource ids, one per wizard page, inflated in this order.
     */
    protected abstract int[] getSteps();
    protected abstract int getWizardTitle();
    /**
     * Id produced by the wizard; in edit mode a null result leaves the current connid untouched.
     */
    protected abstract String getConnId();
    /**
     * Called each time Next lands on the last page, before Finish is pressed, so it may run more
     * than once.
     */
    protected abstract void testAndConfirm();
    protected abstract void updatePrefs();

    // Extra cleaning to do when wizard is aborted
    protected void cleanUpWizard() {
    }

    /**
     * Returns true only when every check passes and the licence limit is not exceeded. On a false
     * result the wizard either stays open behind a dialog or has already been finished.
     * cleanUpWizard runs first, even on the success path.
     */
    protected boolean finalizeWizard() {
        cleanUpWizard();

        // If connid is NULL, keep it NULL !
        String newConnId = getConnId();

        // Check consistency between creation mode, edit mode and connId
        if (createMode) {
            // In creation mode, connId is the one returned by the wizard
            connid = newConnId;
        } else {
            // In edit mode, also check that the connection id were not changed
            if (newConnId != null && !newConnId.equals(connid)) {
                // Edit mode with a different non-null id, e.g. editing box1 and getting box2, is
                // refused; the dialog's OK button cancels and closes the wizard.
                AlertDialog.Builder builder = new AlertDialog.Builder(BoxConfWizardActivity.this);
                builder.setIcon(ResourceIds.DrawableRes.ic_block_black_48dp).setTitle(ResourceIds.StringIds.error);
                builder.setMessage(ResourceIds.StringIds.msg_existingbox);

                builder.setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                BoxConfWizardActivity.this.setResult(RESULT_CANCELED);
                                BoxConfWizardActivity.this.finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            }
        }

        // Never finalize with connid containing "/", this is not allowed !
        if (connid != null && connid.contains("/")) {
            // Any id with a slash, e.g. a/b, is refused the same way, because connid is also used
            // as a SharedPreferences file name, and Android rejects such names when they contain a
            // path separator.
            AlertDialog.Builder builder = new AlertDialog.Builder(BoxConfWizardActivity.this);
            builder.setIcon(ResourceIds.DrawableRes.ic_block_black_48dp).setTitle(ResourceIds.StringIds.error);
            builder.setMessage(ResourceIds.StringIds.msg_badconnid);

            builder.setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            BoxConfWizardActivity.this.setResult(RESULT_CANCELED);
                            BoxConfWizardActivity.this.finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return false;
        }

        // Add connector in prefs, if needed
        if (createMode) {
            // Create mode with no id from getConnId closes the wizard as cancelled without a
            // message.
            if (null == connid) {
                setResult(RESULT_CANCELED);
                finish();
                return false;
            }
            // Registers the new id with the flag true; a return of 1 is treated as an existing
            // connector with that id and aborts with an error. testSystemValidityAndFinish later
            // calls the same method with false.
            int scRet = PrefsCommon.addConnectorToPrefs(BoxConfWizardActivity.this, connid, true);
            if (scRet == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BoxConfWizardActivity.this);
                builder.setIcon(ResourceIds.DrawableRes.ic_block_black_48dp).setTitle(ResourceIds.StringIds.error);
                builder.setMessage(ResourceIds.StringIds.msg_duplicatebox);

                builder.setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                BoxConfWizardActivity.this.setResult(RESULT_CANCELED);
                                BoxConfWizardActivity.this.finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            }
        }

        // Test nb connectors limitations - check if nb applies to object or data connector:
        IHMain ihm = ((GalnoNoApplication) getApplicationContext()).getIhMain();
        // The limit uses a strict comparison, so with a max of 2 and 2 active, the check fails.
        // Data connectors are judged only against the data limit. When over the limit, setup is
        // still saved but connectorEnabled is cleared.
        // An active system being edited is among the active ones counted: it keeps its place.
        int self = (!createMode && getSharedPreferences(connid, MODE_PRIVATE).getBoolean("pref_activated", true)) ? 1 : 0;
        // Editing one of 2 active connectors under a limit of 2 gives 2 - 1 < 2 and passes; a
        // missing pref_activated counts the edited connector as active.
        boolean nbConnectorOk = (ihm.getActiveObjectConnectorsCount() - self < LicenseManager.getInstance().getMaxConnections())? true : false;
        // For a data connector the object result is overwritten, so only the data count and data
        // limit decide.
        if (ihm.isDataConnector(shortname)) {
            nbConnectorOk = (ihm.getActiveDataConnectorsCount() - self < LicenseManager.getInstance().getMaxDataConnections())? true : false;
        }
        if (!nbConnectorOk) {
            connectorEnabled = false;
            // DISPLAY MESSAGE ABOUT NB CONNECTORS
            if (!LicenseManager.getInstance().isCodeIdValid() && !LicenseManager.getInstance().hasStripeLicense()) {
                // When neither licence check passes, the lite-version limit dialog is shown, with
                // the data or object text chosen by connector kind.
                LiteLimitDialog limitDialog = new LiteLimitDialog(BoxConfWizardActivity.this, ihm.isDataConnector(shortname) ? ResourceIds.StringIds.liteversion_nbconn_data : ResourceIds.StringIds.liteversion_nbconn_object);
                limitDialog.show();
            } else {
                // Licensed users get a message formatted with the actual limit, e.g. a data limit
                // of 5 is inserted into the data text.
                String liteMsgData = String.format(getResources().getString(ResourceIds.StringIds.codeidversion_nbconn_data), LicenseManager.getInstance().getMaxDataConnections());
                String liteMsgObject = String.format(getResources().getString(ResourceIds.StringIds.codeidversion_nbconn_object), LicenseManager.getInstance().getMaxConnections());
                PartnerLicenseDialog licDialog = new PartnerLicenseDialog(BoxConfWizardActivity.this, ihm.isDataConnector(shortname) ? liteMsgData : liteMsgObject);
                licDialog.show();
            }
        }

        // Saving happens even when the limit check failed, so the configuration is kept while
        // connectorEnabled is false.
        updatePrefs();

        return(testSystemValidityAndFinish(connid, nbConnectorOk));
    }

    /**
     * Subclass hook. By default it registers the id again with the flag false in create mode and
     * returns the limit result unchanged; finalizeWizard hands that result back to the Next
     * button.
     */
    protected boolean testSystemValidityAndFinish(String newConnId, boolean nbConnectorOk) {
        // In creation mode, add the connector to prefs
        if (createMode) {
            PrefsCommon.addConnectorToPrefs(BoxConfWizardActivity.this, newConnId, false);
        }
        return nbConnectorOk;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow back
        mKioskAllowBack = true;

        // A missing extras bundle throws here and leaves connid null, as does a bundle without
        // connid; either way create mode is selected.
        try {
            shortname = getIntent().getExtras().getString("shortname");
            connid = getIntent().getExtras().getString("connid");
            createMode = false;
        }catch (Exception e) {
            connid = null;
        }
        if (connid == null) {
            createMode = true;
        }
        
        setContentView(ResourceIds.LayoutIds.activity_boxconfwizard);
        flipper = (ViewFlipper) findViewById(ResourceIds.ViewIds.wizard_flipper);

        // Inflate container
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each layout is inflated without attaching and then added, so page order follows
        // getSteps.
        final int[] steps = getSteps();
        for (int step: steps) {
            View page = inflater.inflate(step, flipper, false);
            flipper.addView(page);
        }

        next = (Button) findViewById(ResourceIds.ViewIds.btn_action_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page Next acts as Finish; if finalizeWizard returns false the wizard
                // is not closed here.
                if (isLastDisplayed()) {
                    if (finalizeWizard()) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }else {
                    flipper.showNext();
                    updateElements();

                    // If last step, then perform check
                    if (isLastDisplayed()) {
                        testAndConfirm();
                    }
                }
            }
        });

        prev = (Button) findViewById(ResourceIds.ViewIds.btn_action_prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prev on the first page behaves like Cancel: cleanup, RESULT_CANCELED, finish.
                if (isFirstDisplayed()) {
                    cleanUpWizard();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }else {
                    flipper.showPrevious();
                    updateElements();
                }
            }
        });

        cancel = (Button) findViewById(ResourceIds.ViewIds.btn_action_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanUpWizard();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Sets the title and button states for the first page.
        updateElements();
    }

    protected int getCurrentStep() {
        return flipper.getDisplayedChild();
    }
    
    protected boolean isFirstDisplayed() {
        return flipper.getDisplayedChild() == 0;
    }
    
    protected boolean isLastDisplayed() {
        return flipper.getDisplayedChild() == (flipper.getChildCount() - 1);
    }

    /**
     * Prev is disabled only on page 0, and Next reads Finish on the last page. The title shows the
     * 1-based page, e.g. index 1 of 4 children gives the wizard title followed by 2/4.
     */
    protected void updateElements() {
        if (isFirstDisplayed()) {
            next.setText(ResourceIds.StringIds.button_next);
            prev.setEnabled(false);
        }else {
            prev.setEnabled(true);
        }
        if (isLastDisplayed()) {
            next.setText(ResourceIds.StringIds.button_finish);
        }else {
            next.setText(ResourceIds.StringIds.button_next);
        }
        setTitle(getResources().getString(getWizardTitle()) + " " + (flipper.getDisplayedChild() + 1) + "/" + flipper.getChildCount());
    }
}
