package com.galnono.common.activities;

import android.app.Activity;

import com.galnono.common.R;

/**
 * Branding shown when an installer configuration is in place. This build keeps the application's
 * own name and title colour.
 */
public class AppInfo {

    /** Title of the screens (string resource). */
    public static int appname = R.string.app_name;

    /**
     * @return the title colour ("#rrggbb"), or null to keep the theme's colour
     */
    public static String getTitleColor(Activity activity) {
        return null;
    }
}
