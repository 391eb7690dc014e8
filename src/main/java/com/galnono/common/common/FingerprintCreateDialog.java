package com.galnono.common.common;

import android.app.Activity;

/**
 * Sets up fingerprint unlocking: the user confirms with one of the device's fingerprints. When it
 * is dismissed, confirmed tells whether a fingerprint was recognized.
 */
public class FingerprintCreateDialog extends FingerprintAuthDialog {

    /** True once a fingerprint was recognized. */
    public boolean confirmed = false;

    public FingerprintCreateDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onStop() {
        // Runs before the dismiss listeners, which read confirmed
        confirmed = active;
        super.onStop();
    }
}
