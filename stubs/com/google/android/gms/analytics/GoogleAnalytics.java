// Stand-in for Play services analytics' GoogleAnalytics: hands out trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by the given XML resource; the configuration is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Nothing is tracked either way. */
    public void setAppOptOut(boolean optOut) {
    }
}
