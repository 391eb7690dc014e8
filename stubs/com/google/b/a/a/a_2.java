// Stand-in for an obfuscated barcode-scan helper: asks a barcode scanner app for a scan through
// its public SCAN intent and reads the scan back from the activity result.
package com.google.b.a.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;

public class a_2 {
    /** Formats for a QR code scan. */
    public static final Collection<String> c = Collections.singletonList("QR_CODE");

    private static final int REQUEST_CODE = 0x5CA1;

    private final Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /** Start a scan for the given formats; with no scanner app installed nothing starts. */
    public void a(Collection<String> formats) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (formats != null) {
            intent.putExtra("SCAN_FORMATS", TextUtils.join(",", formats));
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w("BarcodeScan", "No barcode scanner app installed", e);
        }
    }

    /** The scan in an activity result, or null when the result is not a finished scan. */
    public static b_2 a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        return new b_2(data.getStringExtra("SCAN_RESULT"), data.getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
