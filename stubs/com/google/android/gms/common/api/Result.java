// Stand-in for Play services' Result: anything a pending call hands back.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
