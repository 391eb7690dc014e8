package com.galnono.common;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Logging facade used by the older parts of the app; it hands on to IHUtils.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        IHUtils.logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        IHUtils.logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        IHUtils.logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        IHUtils.logErrorMessage(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        IHUtils.logDebug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        IHUtils.logInfo(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        IHUtils.logWarn(tag, msg);
    }

    public static void logWarnWithError(String tag, String msg, Throwable e) {
        IHUtils.logWarnWithError(tag, msg, e);
    }

    public static void logErrorMessage(String tag, String msg) {
        IHUtils.logErrorMessage(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        IHUtils.logError(tag, msg, e);
    }

    public static ObjectMapper createMapper() {
        return IHUtils.createMapper();
    }

    public static float dipToPixels(Context context, float dip) {
        return IHUtils.dipToPixels(context, dip);
    }

    public static Uri iconUriForName(Context context, String name) {
        return IHUtils.iconUriForName(context, name);
    }

    public static void sleepMillis(int millis) {
        IHUtils.sleepMillis(millis);
    }

    /**
     * @return true when the debug options of the settings are shown (DEBUG_MODE preference)
     */
    public static boolean isDebugEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DEBUG_MODE", false);
    }
}
