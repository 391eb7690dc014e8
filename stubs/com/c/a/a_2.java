// Stand-in for an obfuscated crash-reporting kit. No crash reporter runs here: nothing is sent.
package com.c.a;

public final class a_2 {
    public a_2() {
    }

    /** Log a caught exception. */
    public static void a(Throwable throwable) {
    }

    /** Set the user e-mail. */
    public static void b(String email) {
    }
}
