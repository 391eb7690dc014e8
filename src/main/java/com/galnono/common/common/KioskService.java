/*
 * Background service that, while the DASH_KIOSKMODE preference is true, runs an enforcement pass
 * every second. Each pass opens the dashboard when the foreground app's package is not
 * whitelisted, turns Wi-Fi back on, sets the current activity's brightness and pins music volume
 * to 80% of maximum. onStartCommand reads the preference, registers a listener so later changes
 * start or stop the timer, and requests sticky restart only when kiosk mode is on. onDestroy
 * unregisters the listener and stops the timer.
 */
package com.galnono.common.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.galnono.common.IHUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class KioskService extends Service {

    /**
     * A null value means the timer is stopped. setKioskEnabled checks it so that enabling twice
     * does not schedule a second task.
     */
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> scheduledTask = null;
    private boolean kioskEnabled = false;
    private SharedPreferences.OnSharedPreferenceChangeListener listener = null;

    // Starts or stops the periodic kiosk enforcement
    private void setKioskEnabled(boolean enabled) {
        IHUtils.logDebug("IH_KioskService", "enableService " + enabled);

        if (enabled) {
            if (executor == null) {
                IHUtils.logDebug("IH_KioskService", "Setup kiosk timer...");
                executor = Executors.newSingleThreadScheduledExecutor();
                // The first pass runs after 1 s. Each later pass runs 1 s after the previous one
                // finishes, so slow passes never overlap.
                scheduledTask = executor.scheduleWithFixedDelay(enforcementTask, 1000, 1000, TimeUnit.MILLISECONDS);
            }
        } else {
            // cancel(false) lets a pass already in progress finish. shutdown then stops the
            // thread, and nulling executor allows a later re-enable.
            if (scheduledTask != null)
                scheduledTask.cancel(false);
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
    }

    // Make sure Wi-Fi stays "ON"
    @SuppressLint("MissingPermission")
    private void enableWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only switches Wi-Fi when it is off, so nothing is toggled on passes where it is already
        // on.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            IHUtils.logDebug("IH_KioskService", "Re-Enabling WiFi");
        }
    }

    private void dimScreen() {
        // Any exception here is caught and printed, so the volume step still runs in the same
        // pass.
        try {
            ((GalnoNoApplication)getApplicationContext()).getIhMain().getCurrentIHDevActivity().updateBrightness(0.8f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Enforce kiosk mode
    private void enforceKiosk() {
        final KioskService instance = this;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the top task is requested. An empty list makes get(0) throw, and the whole pass
        // then ends in enforcementTask's catch.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo currentTaskInfo = tasks.get(0);
        GalnoNoApplication application = (GalnoNoApplication) getApplicationContext();

        if (!application.getIhMain().kioskIsPackageWhitelisted(currentTaskInfo.topActivity.getPackageName())) {
            // Note that this only fires if Kiosk enabled
            if (PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("DASH_KIOSKMODE", false)) {
                IHUtils.logWarn("IH_KioskService", "Foreground task BLACKLISTED = " + currentTaskInfo.topActivity.getPackageName());
                IHUtils.openDashboard(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering the listener first means a preference change cannot restart the timer that
        // setKioskEnabled is about to stop.
        if (listener != null) {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
        setKioskEnabled(false);
        IHUtils.logDebug("IH_KioskService", "Service STOP");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        IHUtils.logDebug("IH_KioskService", "Service UNBIND");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        IHUtils.logDebug("IH_KioskService", "Service BIND");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final KioskService instance = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        kioskEnabled = prefs.getBoolean("DASH_KIOSKMODE", false);
        IHUtils.logDebug("IH_KioskService", "Service START " + kioskEnabled);

        // Drops the listener from an earlier start command, so repeated starts never leave several
        // listeners registered.
        if (listener != null)
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("DASH_KIOSKMODE")) {
                    // Any later change of the preference starts or stops the timer at once.
                    instance.kioskEnabled = sharedPreferences.getBoolean("DASH_KIOSKMODE", false);
                    setKioskEnabled(kioskEnabled);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);

        setKioskEnabled(kioskEnabled);
        if (kioskEnabled)
            return START_STICKY; // Restart service if it's killed (e.g. memory shortage)
        else
            return START_NOT_STICKY; // Don't restart
    }

    public static void start(Context context) {
        context.startService(new Intent(context, KioskService.class));
    }

    /**
     * Every exception is caught inside run. An exception escaping a scheduleWithFixedDelay task
     * would cancel all later runs.
     */
    Runnable enforcementTask = new Runnable() {
        @Override
        public void run() {
            try {
                enforceKiosk();
                enableWifi();
                dimScreen();
                limitVolume();
            } catch (Exception e) {
                IHUtils.logWarnWithError("IH_KioskService", "Error enforcing kiosk", e);
            }
        }
    };

    private void limitVolume() {
        try {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // The result is truncated. For example, a maximum of 15 gives 12, and a maximum of 7
            // gives 5 (5.6 truncated).
            int setLevel = (int)((double)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
            // Unmutes on every pass, so muting is undone within about a second.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            // The volume is written only when it differs, and flags 0 means no volume UI is shown.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != setLevel) {
                IHUtils.logDebug("IH_KioskService", "Forcing volume to " + setLevel);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setLevel, 0);
            }
        }  catch (Exception e) {
            IHUtils.logWarnWithError("IH_KioskService", "Error setting audio volume", e);
        }
    }
}
