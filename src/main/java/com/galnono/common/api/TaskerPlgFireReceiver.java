/*
 * Runs a saved plug-in action when the host broadcasts the Locale fire-setting action. After a
 * license check it reads the action code, device id and optional parameter from the stored bundle.
 * Each code logs an analytics event tagged with its source, then either calls IHActionService or,
 * for voice, starts ExecuteShortcutActivity. The codes match those written by
 * TaskerPlgEditActivity.finish().
 */
package com.galnono.common.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.activities.ExecuteShortcutActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.config.LicenseManager;

public final class TaskerPlgFireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other broadcast is ignored; calling equals on the constant also covers a null
        // action.
        if (!com.twofortyfouram.locale.Intent.ACTION_FIRE_SETTING.equals(intent.getAction())) {
            return;
        }

        LicenseManager mngr = LicenseManager.getInstance();
        // Unlicensed installs only see a toast, and no action runs.
        if (!mngr.isLicensed()) {
            Toast.makeText(context, "GalnoNo Tasker Plugin only available in GalnoNo Pro. Please upgrade.", Toast.LENGTH_LONG).show();
        }
        else {
            TaskerIntentHelper.validateIntent(intent);
            TaskerIntentHelper.validateBundle(intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE));

            Bundle storedBundle = intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
            // A missing bundle does nothing. Bundle.getInt returns 0 for an absent key, so a
            // bundle without an action code is handled as a scene launch.
            if (storedBundle != null) {
                int actionType = storedBundle.getInt(WearExtras.ACTION_TYPE_EXTRA);
                String deviceId = storedBundle.getString(WearExtras.DEVICE_ID_EXTRA);

                IHUtils.logInfo(TAG, "Retrieved Bundle: " + storedBundle.toString());

                if (actionType == 0) {
                    IHUtils.logDebug(TAG, "Launching scene " + deviceId);
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackApiScene("tasker");
                    IHActionService.launchScene(context, deviceId);
                } else if (actionType == 2) {
                    IHUtils.logDebug(TAG, "Turn on");
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackSwitchOn("tasker");
                    IHActionService.setSwitchState(context, deviceId, true);
                } else if (actionType == 3) {
                    IHUtils.logDebug(TAG, "Turn off");
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackSwitchOff("tasker");
                    IHActionService.setSwitchState(context, deviceId, false);
                } else if (actionType == 4) {
                    IHUtils.logDebug(TAG, "Shutter up");
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackShutterUp("tasker");
                    IHActionService.openCloseShutter(context, deviceId, true);
                } else if (actionType == 5) {
                    IHUtils.logDebug(TAG, "Shutter down");
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackShutterDown("tasker");
                    IHActionService.openCloseShutter(context, deviceId, false);
                } else if (actionType == 6) {
                    IHUtils.logDebug(TAG, "Dimmer");
                    // The parameter text is passed on as stored, with no checks here.
                    String paramValue = storedBundle.getString(WearExtras.PARAM_EXTRA);
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackDimmer("tasker");
                    IHActionService.setDimmer(context, deviceId, paramValue);
                } else if (actionType == 7) {
                    IHUtils.logDebug(TAG, "Dimmer");
                    String paramValue = storedBundle.getString(WearExtras.PARAM_EXTRA);
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackColor("tasker");
                    IHActionService.setColor(context, deviceId, paramValue);
                } else if (actionType == 1) {
                    IHUtils.logDebug(TAG, "Launching speech reco");
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackLaunchVoice("tasker");
                    // Launch execute shortcut activity as it can process the command
                    Intent launchIntent = new Intent(context, ExecuteShortcutActivity.class);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    // The TYPE extra marks this start as a voice request for
                    // ExecuteShortcutActivity.
                    launchIntent.putExtra("TYPE", "LAUNCH_VOICE");
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                    // context. Together with it, FLAG_ACTIVITY_CLEAR_TASK clears any existing task
                    // before the activity starts.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Declared last, but as a static constant it is already set when onReceive logs.
     */
    private static final String TAG = "TaskerPlgFireReceiver";
}
