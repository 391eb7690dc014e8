// Stand-in for the obfuscated Play services ads AdListener.
package com.google.android.gms.ads;

public abstract class a {
    /** The ad was closed. */
    public void c() {
    }
}
