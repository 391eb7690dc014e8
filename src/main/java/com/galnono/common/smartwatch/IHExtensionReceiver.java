/*
 * Logs the action of each broadcast it receives, retargets the same intent at IHExtensionService
 * and starts that service. This happens only when the LicenseManager singleton reports
 * isAlwaysAllowed; otherwise the intent is dropped.
 */
package com.galnono.common.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnono.common.IHUtils;
import com.galnono.common.config.LicenseManager;

/**
 * Receiver that forwards received intents to the extension service.
 */
public class IHExtensionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        IHUtils.logInfo("IH_SW2ExtensionService", "onReceive: " + intent.getAction());
        LicenseManager lm = LicenseManager.getInstance();

        if (lm.isAlwaysAllowed()) {
            intent.setClass(context, IHExtensionService.class);
            context.startService(intent);
        }
    }

}
