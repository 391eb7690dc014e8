/*
 * Fits the inherited UI6 Vera wizard to this connector with its own two step layouts and title.
 * Its short name is taken from a connector instance instead of a literal.
 */
package com.galnono.common.conf;

import android.widget.AdapterView;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_ctrlableUI6;

public class CtrlableUI6ConfWizardActivity extends com.galnono.common.conf.VeraUI6ConfWizardActivity 
    implements AdapterView.OnItemSelectedListener
{
    private static final String TAG = "IH_CtrlableWizard";

    public static final int[] STEPS = {
        R.layout.ctrlableui6_step1,
        R.layout.ctrlableui6_step2
    };

    @Override
    protected int[] getSteps()
    {
        return STEPS;
    }

    @Override
    protected int getWizardTitle()
    {
        return R.string.pref_ctrlable_wizard;
    }
    
    /**
     * Builds a new connector from the application's main object on every call just to read its
     * short name, so the wizard always reports the name the connector itself defines.
     */
    @Override
    protected String getConnShortName()
    {
        GalnoNoApplication ihApp = (GalnoNoApplication) getApplicationContext();
        IHMain ihMain = ihApp.getIhMain();
        return new IHConn_ctrlableUI6(ihMain).getShortName();
    }
}
