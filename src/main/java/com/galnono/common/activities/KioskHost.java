package com.galnono.common.activities;

import android.view.View;

/**
 * Allows all Kiosk related types of Activity to access required information on the current context
 */
public interface KioskHost {
    boolean isKioskMode();
    /**
     * Can be null; KioskPreferenceActivity returns null before its first onResume.
     */
    View getDecorView();
}
