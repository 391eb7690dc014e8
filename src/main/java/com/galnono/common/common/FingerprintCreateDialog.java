package com.galnono.common.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.galnono.common.R;

/**
 * Sets up fingerprint unlocking: the user confirms with one of the device's fingerprints. When it
 * is dismissed, confirmed tells whether a fingerprint was recognized.
 */
public class FingerprintCreateDialog extends PopupDialog {

    /** True once a fingerprint was recognized. */
    public boolean confirmed = false;

    private CancellationSignal cancellationSignal = null;

    public FingerprintCreateDialog(Activity activity) {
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
        boolean available = manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        setMessage(getContext().getString(available ? R.string.fingerprint_touch_sensor : R.string.fingerprint_not_available));

        super.onCreate(savedInstanceState);

        if (available) {
            startConfirmation(manager);
        }
    }

    private void startConfirmation(FingerprintManager manager) {
        final Context context = getContext();
        cancellationSignal = new CancellationSignal();
        try {
            manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    confirmed = true;
                    dismiss();
                }

                @Override
                public void onAuthenticationFailed() {
                    Toast.makeText(context, R.string.err_wrongfingerprint, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Cancelled by onStop: nothing to tell
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        return;
                    }
                    Toast.makeText(context, context.getString(R.string.error) + ":" + errString, Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (SecurityException e) {
            // No permission to use the sensor
            setMessage(context.getString(R.string.fingerprint_not_available));
        }
    }

    @Override
    protected void onStop() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onStop();
    }
}
