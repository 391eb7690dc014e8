// Stand-in for the obfuscated Play services ads AdRequest. No ad is ever fetched here.
package com.google.android.gms.ads;

public final class c {
    private c() {
    }

    /** Builder. */
    public static final class a {
        public a() {
        }

        /** Build. */
        public c a() {
            return new c();
        }
    }
}
