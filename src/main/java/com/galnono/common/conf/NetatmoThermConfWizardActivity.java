/*
 * Reuses the Netatmo wizard for thermostats with its own two step layouts, "NT_" connection ids,
 * and the "app_thermostat" scope, which the parent sends to discovery, saves, and uses to pick
 * thermostat messages.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class NetatmoThermConfWizardActivity extends NetatmoConfWizardActivity {
    /*
    Steps :
    1. initial login/pass
    2. resulting ids
     */

    // Step specificities
    @Override
    protected int[] getSteps() {
        return new int[]{ResourceIds.LayoutIds.netatmotherm_step1, ResourceIds.LayoutIds.netatmotherm_step2};
    }

    @Override
    protected String getConnId() {
        if (netatmoDev != null) {
            return "NT_" + netatmoDev._id;
        } else return null;
    }

    @Override
    protected String getScope() {
        return "app_thermostat";
    }
}
