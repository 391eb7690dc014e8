/*
 * Abstract base for multi-page connector setup wizards held in a ViewFlipper. onCreate reads
 * shortname and connid from the intent (no connid means a new connector), sets the layout, lets
 * the subclass add pages through createWizardStepViews, then wires Next, Previous and Cancel. Next
 * on the last page runs finalizeWizard, which takes the id from getConnId, refuses a changed or
 * duplicate id with a dialog, applies the license limits on connector counts and saves through
 * updatePrefs. updateElements keeps the button labels and the "title n/m" heading in step with the
 * displayed page and must run after every page change.
 */
package com.galnono.common.conf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

public abstract class BoxConfJSWizardActivity extends BaseActivity {

    protected ViewFlipper flipper = null;
    protected String connid = null;
    protected String shortname = null;
    /**
     * True when the intent carries no connid.
     */
    protected boolean createMode = false; // true : box creation

    /**
     * Cleared by finalizeWizard when a license limit stops a new connector from being active.
     */
    protected boolean connectorEnabled = true;

    protected abstract int[] getSteps();
    protected abstract int getWizardTitle();
    protected abstract void updatePrefs();
    protected abstract String getConnId();
    protected abstract void testAndConfirm();

    /**
     * Hook run before finalizing and when the wizard is cancelled.
     */
    protected void cleanUpWizard() {
        return;
    }

    /**
     * Hook that adds the pages; onCreate calls it before the buttons are wired and before the
     * first updateElements.
     */
    protected void createWizardStepViews() {
        return;
    }

    /**
     * Returns true only when the connector was saved with no limit hit; false when a dialog
     * aborted the save or the connector was saved deactivated, and the Next handler finishes only
     * on true.
     */
    protected boolean finalizeWizard() {

        // TEMP CACHE COLLECT
        cleanUpWizard();

        String newconnid = getConnId();

        if (createMode) {
            connid = newconnid;
        } else {
            // In edit mode a null id keeps the current connid, while a different id aborts with a
            // dialog that closes the wizard with RESULT_CANCELED.
            if (newconnid!=null && !newconnid.equals(connid)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BoxConfJSWizardActivity.this);
                builder.setIcon(ResourceIds.drawable.ic_block_black_48dp)
                       .setTitle(ResourceIds.string.error)
                       .setMessage(ResourceIds.string.msg_existingbox)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       dialog.dismiss();
                                       setResult(RESULT_CANCELED);
                                       finish();
                                   }
                               });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        }

        if (createMode) {
           // In create mode the connector is first added with true; a result of 1 is treated as an
           // existing connector and aborts before anything is saved.
           int insertResult = PrefsCommon.addConnectorToPrefs(BoxConfJSWizardActivity.this, connid, true);
           if (insertResult == 1) {
              // OUPS Existing box !
              AlertDialog.Builder builder = new AlertDialog.Builder(BoxConfJSWizardActivity.this);
              builder.setIcon(ResourceIds.drawable.ic_block_black_48dp)
                     .setTitle(ResourceIds.string.error)
                     .setMessage(ResourceIds.string.msg_duplicatebox)
                     .setCancelable(false)
                     .setPositiveButton(android.R.string.ok,
                             new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                 dialog.dismiss();
                                 setResult(RESULT_CANCELED);
                                 finish();
                             }
                         });
             AlertDialog alert = builder.create();
             alert.show();
             return false;
           }
        }

        GalnoNoApplication application = (GalnoNoApplication) getApplicationContext();
        IHMain ihMain = application.getIhMain();

        boolean wizardDone = true;

        boolean connectorDeactivated = false;
        // Object connectors are compared with the connection limit, and for a data connector the
        // data counts replace that result, e.g. a limit of 3 with 3 already active gives 3 >= 3
        // and so a deactivated connector.
        int nbconns = ihMain.getActiveObjectConnectorsCount();
        if (nbconns >= LicenseManager.getInstance().getMaxConnections()) connectorDeactivated = true;

        if (ihMain.isDataConnector(shortname)) {
            nbconns = ihMain.getActiveDataConnectorsCount();
            connectorDeactivated = false;

            if (nbconns >= LicenseManager.getInstance().getMaxDataConnections()) connectorDeactivated = true;
        }

        // Only new connectors are limited; editing an existing one passes whatever the counts.
        if (connectorDeactivated && createMode) {
            connectorEnabled = false;
            // The lite dialog shows when there is no valid code id and either no Stripe license or
            // a data connector; otherwise the partner dialog shows the formatted limit for the
            // connector's kind.
            if (!LicenseManager.getInstance().isCodeIdValid() && (!LicenseManager.getInstance().hasStripeLicense() || ihMain.isDataConnector(shortname))) {
                // Lite license dialog
                LiteLimitDialog liteLimitDialog = new LiteLimitDialog(this, ihMain.isDataConnector(shortname) ? ResourceIds.string.liteversion_nbconn_data : ResourceIds.string.liteversion_nbconn_object);
                liteLimitDialog.show();
            } else {
                // Licensed version limit dialog
                String message_datamode = "";
                String message_conmode = "";

                message_datamode = String.format(getResources().getString(ResourceIds.string.codeidversion_nbconn_data), LicenseManager.getInstance().getMaxDataConnections());
                message_conmode = String.format(getResources().getString(ResourceIds.string.codeidversion_nbconn_object), LicenseManager.getInstance().getMaxConnections());

                PartnerLicenseDialog partnerLimitDialog = new PartnerLicenseDialog(BoxConfJSWizardActivity.this, (ihMain.isDataConnector(shortname) ? message_datamode : message_conmode));
                partnerLimitDialog.show();
            }

            // Connector is still saved, but deactivated
            wizardDone = false;
        }

        // SAVE CONNECTOR
        updatePrefs();

        // After the settings are saved, create mode registers the connector again, this time with
        // false; wizardDone is false when the limit was hit, so the wizard stays open behind the
        // shown dialog.
        if (createMode) {
            PrefsCommon.addConnectorToPrefs(BoxConfJSWizardActivity.this, connid, false);
        }

        return wizardDone;
    }

    /**
     * Dialog listener that closes the wizard with RESULT_OK.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setResult(RESULT_OK);
        finish();
    }

    protected boolean isFirstDisplayed(){
        return flipper.getDisplayedChild() == 0;
    }

    /**
     * With a single page both this and isFirstDisplayed are true, so Next reads "Finish" at once.
     */
    protected boolean isLastDisplayed(){
        return flipper.getDisplayedChild() == flipper.getChildCount() - 1;
    }

    protected int getCurrentStep(){
        return flipper.getDisplayedChild();
    }

    protected Button next = null;
    protected Button prev = null;
    protected Button cancel = null;

    /**
     * Needs next and prev to be set, so it works only once onCreate has wired the buttons. On the
     * second of three pages the title reads, for example, "<title> 2/3".
     */
    protected void updateElements(){
        if (isFirstDisplayed()){
            // Update button labels.
            next.setText(ResourceIds.string.button_next);

            // Disable prev button.
            prev.setEnabled(false);
        }
        else{
            prev.setEnabled(true);
        }

        if (isLastDisplayed()){
            // Update button labels
            next.setText(ResourceIds.string.button_finish);
        }
        else {
            next.setText(ResourceIds.string.button_next);
        }

        int wizTitle = getWizardTitle();

        String fullTitle = getResources().getString(wizTitle) + " " + (flipper.getDisplayedChild() + 1) + "/" + flipper.getChildCount();
        setTitle(fullTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check intent
        mKioskAllowBack = true;

        // Missing extras throw here; connid is then null and the wizard runs in create mode.
        try {
            this.shortname = this.getIntent().getExtras().getString("shortname");
            this.connid = this.getIntent().getExtras().getString("connid");
            this.createMode = false;
        } catch (Exception e) {
            this.connid = null;
        }

        if (this.connid == null) {
            this.createMode = true;
        }

        // Set content view
        setContentView(ResourceIds.layout.activity_boxconfwizard);

        // Main flipper instruction
        flipper = (ViewFlipper) findViewById(ResourceIds.id.wizard_flipper);

        // Pages must exist before the final updateElements, which uses the page count.
        createWizardStepViews();

        // Set next page click listener.
        next = (Button) findViewById(ResourceIds.id.btn_action_next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Next on the last page finalizes; when finalizeWizard returns false the wizard
                // stays open.
                if (isLastDisplayed()){
                    if (finalizeWizard()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                else {
                    flipper.showNext();

                    updateElements();
                    // testAndConfirm runs each time Next lands on the last page, not when the last
                    // page is reached in any other way.
                    if (isLastDisplayed()) {
                        testAndConfirm();
                    }
                }
            }
        });

        // Set previous page click listener
        prev = (Button) findViewById(ResourceIds.id.btn_action_prev);
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Previous on the first page acts like Cancel.
                if (isFirstDisplayed()) {
                    // Already on first one ... : cancel
                    cleanUpWizard();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    flipper.showPrevious();

                    updateElements();
                }
            }
        });

        // Cancel button
        cancel = (Button) findViewById(ResourceIds.id.btn_action_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cleanUpWizard();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        updateElements();
    }

}
