/*
 * Manages GCM registration through one shared instance. initializeWithCallback checks build
 * eligibility and Play Services, then reads the cached registration id from the default shared
 * preferences, and starts a background registration only when no valid id is cached. A cached id
 * counts as valid only while its stored app version equals the current versionCode. On success the
 * id is saved and, for HAPI builds with a device id, sent to the backend. A failure overwrites the
 * stored version so the next initialize registers again. appContext is set by
 * initializeWithCallback and then read by the background task, so that call has to come first.
 */
package com.galnono.common.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galnono.common.common.IHMain;
import com.galnono.common.IHUtils;
import com.galnono.common.config.LicenseManager;

import java.io.IOException;

/**
 * Helper class pour GCM
 */
public final class GcmRegistration {
    /**
     * Created eagerly, and its fields are shared between callers and the background task.
     */
    private static final GcmRegistration INSTANCE = new GcmRegistration() ;
    private com.google.android.gms.gcm.GoogleCloudMessaging gcm ;
    private Context appContext ;
    String senderId = "YOUR_GCM_SENDER_ID";   // GCM project number
    /**
     * The last id read from preferences or returned by register. It is written from the background
     * thread.
     */
    private String registrationId ;


    public static GcmRegistration getInstance() {
        return INSTANCE ;
    }

    public interface RegistrationCallback {
        public void onRegistrationResult(boolean success, String errMsg) ;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        IHUtils.logInfo("IH_GcmRegistration", "Saving regId " + regId + " on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();

        // A null or empty id removes both keys, so getRegistrationId returns an empty string
        // afterwards.
        if (regId == null || regId.isEmpty()) {
            editor.remove("registration_id");
            editor.remove("appVersion");
        } else {
            editor.putString("registration_id", regId);
            editor.putInt("appVersion", appVersion);
        }

        // commit writes synchronously, and here it runs on the background thread.
        editor.commit();
    }

    private void registerInBackground(final RegistrationCallback callback) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
				try {
                    // gcm is created lazily if initializeWithCallback didn't set it, which needs
                    // appContext to be set already.
                    if (gcm == null) {
                        gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(appContext);
                    }
                    // A blocking network call. An IOException from it or from any later step in
                    // this block returns -1.
                    registrationId = gcm.register(senderId);

                    // Persist the regID - no need to register again.
                    IHUtils.logDebug("IH_GcmRegistration", "Device registered, registration ID=" + registrationId);
                    IHUtils.logDebug("IH_GcmRegistration", "Storing reg id");
                    storeRegistrationId(appContext, registrationId);

                    // The backend is updated only for HAPI builds with a non-empty device id.
                    final String hapiId = LicenseManager.getInstance().getDeviceHapiId() ;
                    if (IHUtils.isHapiBuild(appContext) &&
                            hapiId != null && !hapiId.isEmpty()) {
                        IHUtils.logDebug("IH_GcmRegistration", "Updating reg id on HAPI backend");
                        IHMain.updateHAPIInfos(appContext, hapiId, registrationId, "");
                    }
                } catch (IOException ex) {
                    IHUtils.logError("IH_GcmRegistration", "Error registering", ex);
                    ex.printStackTrace();
                    return -1;
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                IHUtils.logWarn("IH_GcmRegistration", "Reg return : " + integer);
                // Writing an impossible version makes the next initialize register again, even if
                // an id was already saved before a later step threw.
                if (integer == null || integer == -1)
                    invalidateAppVersion(appContext);

                if (callback != null)
                    callback.onRegistrationResult(integer != null && integer != -1, "Error nb " + integer);
            }
        }.execute(null, null, null);
    }

    public static SharedPreferences getPreferences(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt);
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available, false otherwise.
     */
    public static boolean checkPlayServices(Activity parentActivity) {
        // Any code other than SUCCESS shows a toast and returns false. The wording of the toast
        // depends on whether the error is user-recoverable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(parentActivity, "Error : Google Play Services is not installed or uptodate. Please install it first from Google Play.", Toast.LENGTH_LONG).show();
                IHUtils.logErrorMessage("AA", "Recoverable google play services error.");
            } else {
                Toast.makeText(parentActivity, "Error : Sorry, this device is not supported by Google Play Services.", Toast.LENGTH_LONG).show();
                IHUtils.logErrorMessage("AA", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static void invalidateAppVersion(Context context) {
        SharedPreferences prefs = getPreferences(context) ;
        SharedPreferences.Editor editor = prefs.edit() ;
        // No real versionCode equals Integer.MIN_VALUE, so the version check in getRegistrationId
        // fails from now on.
        editor.putInt("appVersion", Integer.MIN_VALUE) ;
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // A missing key reads as an empty string.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            IHUtils.logInfo("IH_GcmRegistration", "RegID : Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // For example, a stored 12 against a current 13 returns an empty string so the caller
        // re-registers. The old id stays in preferences until it is overwritten.
        if (registeredVersion != currentVersion) {
            IHUtils.logDebug("IH_GcmRegistration", "RegID : App version changed.");
            return "";
        }
        return registrationId;
    }

    public boolean initialize(Activity initActivity) {
        return initializeWithCallback(initActivity, null);
    }

    public boolean initializeWithCallback(Activity initActivity, final RegistrationCallback callback) {
        appContext = initActivity.getApplicationContext() ;

        // Do nothing if this build is not eligible
        if (!IHUtils.isHapiBuild(appContext))
            return false ;

        // Initialize Google Cloud messaging
        if (checkPlayServices(initActivity)) {
            IHUtils.logDebug("IH_GcmRegistration", "Google play services OKay");
            gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(initActivity.getApplicationContext());
            registrationId = getRegistrationId(appContext);
            if (registrationId.isEmpty()) {
                // Asynchronous, so the callback arrives later from onPostExecute on the UI thread.
                registerInBackground(callback) ;
            } else {
                IHUtils.logDebug("IH_GcmRegistration", "RegId is already OK");
                if (callback != null) {
                    // On this path the callback runs synchronously, before initializeWithCallback
                    // returns.
                    callback.onRegistrationResult(true, null);
                }
            }
        } else {
            // This device does not support Google Play services
            IHUtils.logErrorMessage("IH_GcmRegistration", "Google play services BAD");
        }

        return true ;
    }
}
