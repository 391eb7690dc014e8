/*
 * Drives fingerprint authentication for a FingerprintAuthDialog. startAuthentication begins a scan
 * only if USE_FINGERPRINT is granted. On success the dialog is marked active and dismissed, while
 * errors and unrecognised fingerprints appear as short toasts. Help messages are ignored.
 */
package com.galnono.common.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.galnono.common.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private FingerprintAuthDialog dialog;

    public FingerprintCallback(Context context, FingerprintAuthDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, CancellationSignal cancellationSignal) {
        // Without the permission it returns quietly, no scan starts and none of the callbacks
        // below ever fire.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passing null for the handler leaves callback delivery to the framework default.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal,0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Toast.makeText(context, context.getString(R.string.error) + ":" + errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) { }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The flag is set before dismissing, so it is already true when the dialog closes.
        dialog.active = true;
        dialog.dismiss();
    }

    @Override
    public void onAuthenticationFailed() {
        // The sensor read a finger that did not match. The scan itself keeps running, so the user
        // can try again.
        Toast.makeText(context, R.string.err_wrongfingerprint, Toast.LENGTH_SHORT).show();
    }
}
