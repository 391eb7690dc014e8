/*
 * Reacts to two system broadcasts. After boot, it opens the dashboard or the detailed view when
 * auto start is set in the default shared preferences. Separately, it starts the kiosk service on
 * a kiosk build with a configured license and kiosk mode on. After this app's package is replaced,
 * a kiosk build reopens the dashboard and starts the kiosk service under the same license and mode
 * checks.
 */
package com.galnono.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.KioskService;
import com.galnono.common.config.LicenseManager;

/**
 * Handles boot start part (if needed).
 */

public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Boot completed (if in auto start).
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            boolean prefAutoStart = sharedPref.getBoolean("AUTO_START", false);
            // Any launch view other than DASH, including the default LIST, opens
            // DetailedHAActivity.
            String prefLaunchView = sharedPref.getString("APP_LAUNCHVIEW", "LIST");


            if (prefAutoStart) {
                Class<?> launchClass;
                if (prefLaunchView.equals("DASH")) {
                    launchClass = DashboardActivity.class;
                } else {
                    launchClass = DetailedHAActivity.class;
                }

                Intent startIntent = new Intent(context, launchClass);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // receiver's context rather than from an activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }

            /**
             * Kiosk mode activation (if needed).
             */
            if (IHUtils.isKioskBuild(context) &&
                    LicenseManager.getInstance().isHapiConfigured() &&
                    LockPrefs.isKioskMode(context)) {

                // Start Kiosk.
                KioskService.start(context);
            }

        } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            /**
             * Kiosk mode activation (if needed).
             */
            if (IHUtils.isKioskBuild(context)) {

                // Start app.
                Class<?> launchClass = DashboardActivity.class;

                Intent startIntent = new Intent(context, launchClass);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);

                // Start Kiosk if needed.
                if (LicenseManager.getInstance().isHapiConfigured() &&
                        LockPrefs.isKioskMode(context)) {
                    // Unlike the boot path, the dashboard here opens before the license and kiosk
                    // checks, so it starts even when the kiosk service does not.
                    KioskService.start(context);
                }
            }
        }
    }
}
