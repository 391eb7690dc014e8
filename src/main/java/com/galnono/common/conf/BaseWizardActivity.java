package com.galnono.common.conf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.common.PartnerLicenseDialog;
import com.galnono.common.config.LicenseManager;

/**
 * Base of a connector setup wizard whose steps are the layouts of getStepLabels(), one page each
 * in viewFlipper. The connector edited comes in the "connid" extra; without it a new connector is
 * made with the id of getConnectorId(). onNextStep() is called each time a step is shown, the
 * first one included; the first step is the discovery step, so a subclass can look for boxes on
 * the network while the user goes through the wizard. Next on the last step saves and closes.
 */
public abstract class BaseWizardActivity extends BaseActivity {

    /** Id of the connector edited, or null while a new one is being made. */
    protected String connectorId = null;
    /** Whether the connector is active; a new connector over the licence limit is saved inactive. */
    protected boolean activated = true;
    /** Whether the name found by the wizard is saved as the system name (new connectors only). */
    protected boolean useSystemName = false;
    protected Button nextButton;
    protected ViewFlipper viewFlipper;
    private Button prevButton;

    /** @return the layouts of the steps, in order */
    protected abstract int[] getStepLabels();

    protected abstract int getTitleResId();

    /** @return the id of the connector the wizard set up, or null if it has none yet */
    protected abstract String getConnectorId();

    /** Called when Next is pressed on the last step, before the settings are saved. */
    protected abstract void onWizardFinished();

    /** Stops what the discovery step started; called when the wizard closes. */
    protected abstract void stopDiscovery();

    /** Writes the connector's settings under connectorId. */
    protected abstract void saveSettings();

    /**
     * Called when a step is shown (after the page changed). Updates the title and the buttons.
     */
    protected void onNextStep() {
        updateElements();
    }

    protected boolean isAtDiscoveryStep() {
        return viewFlipper.getDisplayedChild() == 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKioskAllowBack = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            connectorId = extras.getString("connid");
        }
        useSystemName = connectorId == null;

        setContentView(R.layout.activity_boxconfwizard);
        viewFlipper = (ViewFlipper) findViewById(R.id.wizard_flipper);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int step : getStepLabels()) {
            viewFlipper.addView(inflater.inflate(step, viewFlipper, false));
        }

        nextButton = (Button) findViewById(R.id.btn_action_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastStep()) {
                    finishWizard();
                } else {
                    viewFlipper.showNext();
                    onNextStep();
                }
            }
        });

        prevButton = (Button) findViewById(R.id.btn_action_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.showPrevious();
                onNextStep();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has set up its views: show the first step.
        onNextStep();
    }

    @Override
    protected void onDestroy() {
        stopDiscovery();
        super.onDestroy();
    }

    private boolean isLastStep() {
        return viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1;
    }

    /**
     * Title "Title 2/3", Previous disabled on the first step, Finish instead of Next on the last.
     */
    private void updateElements() {
        prevButton.setEnabled(viewFlipper.getDisplayedChild() > 0);
        nextButton.setText(isLastStep() ? R.string.button_finish : R.string.button_next);
        setTitle(getString(getTitleResId()) + " " + (viewFlipper.getDisplayedChild() + 1) + "/"
                + viewFlipper.getChildCount());
    }

    /**
     * A new connector is checked against the ids already stored and against the licence limit of
     * active connectors: over the limit it is saved inactive and the limit is shown, the wizard
     * staying open.
     */
    private void finishWizard() {
        boolean creating = connectorId == null;
        boolean limitOk = true;
        if (creating) {
            String newId = getConnectorId();
            if (newId == null || PrefsCommon.addConnectorToPrefs(this, newId, true) == PrefsCommon.ADDCONN_DUPLICATE) {
                Toast.makeText(this, newId == null ? R.string.msg_badconnid : R.string.msg_duplicatebox, Toast.LENGTH_LONG).show();
                return;
            }
            IHMain ihm = ((GalnoNoApplication) getApplicationContext()).getIhMain();
            limitOk = ihm.getActiveObjectConnectorsCount() < LicenseManager.getInstance().getMaxConnections();
            if (!limitOk) {
                activated = false;
            }
            connectorId = newId;
        }

        onWizardFinished();
        saveSettings();
        if (creating) {
            PrefsCommon.addConnectorToPrefs(this, connectorId, false);
        }

        if (limitOk) {
            setResult(RESULT_OK);
            finish();
        } else if (!LicenseManager.getInstance().isCodeIdValid() && !LicenseManager.getInstance().hasStripeLicense()) {
            new LiteLimitDialog(this, R.string.liteversion_nbconn_object).show();
        } else {
            new PartnerLicenseDialog(this, getString(R.string.codeidversion_nbconn_object,
                    LicenseManager.getInstance().getMaxConnections())).show();
        }
    }
}
