// Stand-in for the obfuscated Play services result callback (ResultCallback under its short name).
package com.google.android.gms.common.api;

public abstract class k<R> {
    public abstract void a(R result);
}
