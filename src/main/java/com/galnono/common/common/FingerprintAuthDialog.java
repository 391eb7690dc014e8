/*
 * Shows a fingerprint prompt whose message tells whether the sensor can be used, and when it can,
 * starts authentication through a FingerprintCallback that is given this dialog and a cancellation
 * signal. The sensor is used only on API 23 and later, with the hardware present and at least one
 * fingerprint enrolled; otherwise the dialog only explains this and offers Cancel. onStop cancels
 * the signal, which ends any authentication still running.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.galnono.common.R;

/**
 * Asks the user to authenticate with a fingerprint. When it is dismissed, active tells whether the
 * fingerprint was recognized (set by FingerprintCallback).
 */
public class FingerprintAuthDialog extends PopupDialog {

    /** True once a fingerprint was recognized. */
    public boolean active = false;

    private CancellationSignal cancellationSignal = null;

    public FingerprintAuthDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(R.drawable.ic_lock_outline_black_48dp);
        setTitle(R.string.dialog_lock_fingerprint);
        setCancelable(true);
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        FingerprintManager manager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        }
        // The short-circuit keeps the manager's methods from being called when it is null, which
        // is always the case below API 23.
        boolean available = manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        setMessage(getContext().getString(available ? R.string.fingerprint_touch_sensor : R.string.fingerprint_not_available));

        super.onCreate(savedInstanceState);

        // Authentication starts only when the sensor is usable, so without one nothing is started
        // that could set active, and it stays false.
        if (available) {
            cancellationSignal = new CancellationSignal();
            new FingerprintCallback(getContext(), this).startAuthentication(manager, null, cancellationSignal);
        }
    }

    @Override
    protected void onStop() {
        // The sensor is released whatever closed the dialog
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a second onStop do nothing.
            cancellationSignal = null;
        }
        super.onStop();
    }
}
