/*
 * Reads and writes the configuration-lock settings kept in default shared preferences: the lock
 * flag, the unlock code, the touch-ID option, and the lazy-loading and kiosk flags. Preconfigured
 * builds take the unlock code from HAPIInitialConf instead of the stored key. In installer mode
 * the configuration is never reported as locked.
 */
package com.galnono.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.common.serializable.HAPIInitialConf;
import com.galnono.common.config.LicenseManager;

public class LockPrefs {

    /**
     * These static fields are held only in memory, so they reset when the process restarts.
     */
    public static boolean lockChecked = false;
    public static boolean lockOverride = false;

    public static void setConfigCode(Context context, String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Passing null deletes the key, after which getConfigCode returns null for builds that are
        // not preconfigured.
        if (code != null)
            edit.putString("LOCK_CONFIGCODE", code);
        else
            edit.remove("LOCK_CONFIGCODE");
        edit.commit();
    }

    public static void setTouchIdLock(Context context, boolean touchIdLocked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // False removes the key instead of storing false; getConfigTouchId then falls back to its
        // default of false.
        if (touchIdLocked)
            edit.putBoolean("LOCK_CONFIGTOUCHID", touchIdLocked);
        else
            edit.remove("LOCK_CONFIGTOUCHID");
        edit.commit();
    }

    public static boolean isLazyLoading(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLazy = prefs.getBoolean("DASH_LAZYLOADING", false);
        return isLazy;
    }

    public static boolean isKioskMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isKiosk = prefs.getBoolean("DASH_KIOSKMODE", false);
        return isKiosk;
    }

    public static boolean isConfigLocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (IHUtils.isPreconfiguredBuild(context) && LicenseManager.getInstance().isHapiInstaller()) {
            IHUtils.logDebug("IHParameters", "Installer mode is never locked");
            return false;
        }
        // With no stored value the default follows the build: preconfigured builds start locked
        // and others start unlocked. lockConfig is the only writer here, and it only ever sets
        // true.
        boolean lock = prefs.getBoolean("LOCK_CONFIG", IHUtils.isPreconfiguredBuild(context));
        return lock;
    }

    public static void lockConfig(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("LOCK_CONFIG", true);
        edit.commit();
    }

    public static String getConfigCode(Context context) {
        if (IHUtils.isPreconfiguredBuild(context)) {
            HAPIInitialConf hi = new HAPIInitialConf();
            hi.initFromPrefs(context);
            if (hi.unlockcode != null && !hi.unlockcode.isEmpty())
                return hi.unlockcode;
            else
                return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String codeHash = prefs.getString("LOCK_CONFIGCODE", null);
        // An empty stored string is treated like a missing one and yields null.
        if (codeHash != null && codeHash.length() > 0)
            return codeHash;
        else
            return null;
    }

    public static Boolean getConfigTouchId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return prefs.getBoolean("LOCK_CONFIGTOUCHID", false);
        } catch (ClassCastException ex) {
            String ret = prefs.getString("LOCK_CONFIGTOUCHID", "false");
            return Boolean.valueOf(ret);
        }
    }

}
