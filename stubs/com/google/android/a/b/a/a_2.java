// Stand-in for an obfuscated Base64 encoder: hands on to android.util.Base64 (one line, no wrap).
package com.google.android.a.b.a;

import android.util.Base64;

public final class a_2 {
    private a_2() {
    }

    /** Encode. */
    public static String a(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }
}
