// Stand-in for the obfuscated in-app billing helper's purchase. The helper here never completes
// one.
package com.google.android.a.a;

public interface e {
    /** The product id bought. */
    String b();

    /** The purchase token. */
    String c();
}
