/*
 * Sets up a demo connector through the base wizard, with one step that holds a name field. The
 * connector id is "DE_" plus the current name text. updatePrefs stores the name and enabled flag
 * in the SharedPreferences file named by connid and then marks the preferences dirty.
 */
package com.galnono.common.conf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;

import java.util.Random;

public class DemoConfWizardActivity extends BoxConfWizardActivity
{
    private static final String TAG = "IH_DemoWizard";
    public static final int[] STEPS = {R.layout.demo_step1};

    private TextView demoName;

    @Override
    protected int[] getSteps()
    {
        return STEPS;
    }

    @Override
    protected int getWizardTitle()
    {
        return R.string.pref_demo_wizard;
    }

    @Override
    protected String getConnId()
    {
        // Derived from the field on each call, so a name of "Demo-42" gives "DE_Demo-42"; this
        // needs demoName, which onCreate sets.
        return "DE_" + demoName.getText().toString();
    }

    @Override
    protected void testAndConfirm()
    {
        // No test
    }

    @Override
    protected void updatePrefs()
    {
        // With an empty name nothing is written, and only an error is logged.
        if (demoName.getText().toString().equals(""))
        {
            IHUtils.logErrorMessage(TAG, "Empty demo name");
            return;
        }
        IHUtils.logErrorMessage(TAG, "Saving Demo " + demoName.getText().toString());

        // Writes to the file named by the inherited connid field rather than calling getConnId.
        SharedPreferences sysPrefs = getSharedPreferences(connid, MODE_PRIVATE);
        SharedPreferences.Editor editor = sysPrefs.edit();
        editor.putString("pref_systemname", demoName.getText().toString());
        editor.putBoolean("pref_activated", connectorEnabled);
        editor.commit();
        IHMain.setPrefsDirty(true, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        demoName = (TextView)this.findViewById(R.id.demo_wiz_name);

        // With an existing connid the stored name and enabled flag are loaded, and the flag
        // defaults to true. Otherwise a new name from "Demo-0" to "Demo-998" is generated, because
        // nextInt(999) excludes 999.
        if (connid!=null)
        {
           SharedPreferences sysPrefs = getSharedPreferences(connid, MODE_PRIVATE);
           demoName.setText(sysPrefs.getString("pref_systemname", ""));
           connectorEnabled = sysPrefs.getBoolean("pref_activated", true);
        }
        else
        {
            Random random = new Random();
            int num = random.nextInt(999);
            demoName.setText("Demo-" + num);
        }
    }
}
