/*
 * Activity variant that sets the inherited back-allowed kiosk flag on creation, records each
 * resume with the analytics tracker, and reports both refresh and theme override as disabled.
 */
package com.galnono.common.activities;

import android.os.Bundle;

import com.galnono.common.analytics.AnalyticsTracker;

/**
 * Allows to use the standard back button in Kiosk mode
 */
public class KioskBackActivity extends IHDevActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mKioskAllowBack = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackActivity(this);
    }

    @Override
    public boolean refreshActivated() {
        return false;
    }

    @Override
    public boolean overrideTheme() { return false; }
}
