package com.galnono.common.conf;

import android.widget.AdapterView;

import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_NexusBridge;
import com.galnono.common.connectors.vera.DiscoverResponse;

/**
 * NexusBridge Connector setup wizard
 */
public class NexusBridgeConfWizardActivity extends VeraConfWizardActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "IH_NexusBridgeWizard";

    public static final int[] STEPS = {R.LayoutIds.nexusbridge_step1, R.LayoutIds.nexusbridge_step2};

    /**
     * Get the wizard's title
     */
    @Override
    protected int getWizardTitle() {
        return R.StringIds.pref_nexusbridge_wizard;
    }

    /**
     * Get the layouts of the steps of this connector's wizard.
     */
    @Override
    protected int[] getSteps() {
        return STEPS;
    }


    /**
     * Builds a NexusBridge connector only to read its short name; this method keeps no reference
     * to it.
     */
    @Override
    protected String getConnShortName() {
        IHConn_NexusBridge conn = new IHConn_NexusBridge(((GalnoNoApplication) this.getApplicationContext()).getIhMain());
        return conn.getShortName();
    }

    /**
     * Perform a Vera-like discover against the provided address.
     */
    @Override
    protected DiscoverResponse discoverUnit(String address) {
        // Discovery uses the static Vera-style probe on the NexusBridge connector, so no connector
        // instance is needed.
        return IHConn_NexusBridge.discoverVera(address);
    }
}
