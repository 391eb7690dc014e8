// Stand-in for the obfuscated Play services analytics Tracker. Nothing is tracked here: hits are
// dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class h {
    h() {
    }

    /** Set the screen name. */
    public void a(String screenName) {
    }

    /** Send a hit. */
    public void a(Map<String, String> hit) {
    }
}
