package com.galnono.common.activities;

/**
 * Base of the old-style preference screens (one PreferenceActivity per screen, no headers). They
 * get the support action bar and the kiosk handling of the other preference screens.
 */
public abstract class BasePreferenceActivity extends KioskPreferenceActivity {
}
