// Stand-in for the obfuscated Play services ads InterstitialAd. There is no ad network here: a
// load ends at once with no ad, so the ad is never loading nor loaded.
package com.google.android.gms.ads;

import android.content.Context;

public final class h {
    public h(Context context) {
    }

    /** Set the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Set the listener. */
    public void a(a listener) {
    }

    /** Load an ad. */
    public void a(c request) {
    }

    /** Is loaded. */
    public boolean a() {
        return false;
    }

    /** Is loading. */
    public boolean b() {
        return false;
    }

    /** Show: no ad is ever loaded, so there is nothing to show. */
    public void c() {
    }
}
