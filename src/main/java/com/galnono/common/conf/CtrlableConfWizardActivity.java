/*
 * Fits the inherited Vera setup wizard to this connector by supplying its two step layouts, its
 * title string and the fixed short name "C5".
 */
package com.galnono.common.conf;

import android.widget.AdapterView;

import com.galnono.common.R;

public class CtrlableConfWizardActivity extends com.galnono.common.conf.VeraConfWizardActivity 
    implements AdapterView.OnItemSelectedListener
{
    private static final String TAG = "IH_CtrlableWizard";

    /**
     * Public array that getSteps returns as the same instance each time, so changing it changes
     * the wizard for every caller.
     */
    public static final int[] STEPS = {
        R.layout.ctrlable_step1,
        R.layout.ctrlable_step2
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
    
    @Override
    protected String getConnShortName()
    {
        return "C5";
    }
}
