// Stand-in for Play services analytics' Tracker (the obfuscated callers use it as h). Nothing is
// tracked here.
package com.google.android.gms.analytics;

public class Tracker extends h {
    Tracker() {
    }
}
