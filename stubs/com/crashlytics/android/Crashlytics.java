// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics). No crash reporter runs
// here: nothing is sent.
package com.crashlytics.android;

public final class Crashlytics {
    public Crashlytics() {
    }

    /** Log a caught exception. */
    public static void logException(Throwable throwable) {
    }

    /** Set the user e-mail. */
    public static void setUserEmail(String email) {
    }
}
