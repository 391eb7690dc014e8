// Stand-in for the obfuscated in-app billing helper's result (response code and message).
package com.google.android.a.a;

public final class c_2 {
    /** Response code: success. */
    static final int OK = 0;
    /** Response code: no billing service to use. */
    static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    c_2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** Is success. */
    public boolean b() {
        return response == OK;
    }

    /** Is failure. */
    public boolean c() {
        return !b();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
