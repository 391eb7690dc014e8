// Stand-in for the obfuscated in-app billing helper's product details (the code never names this
// type; it is what the inventory hands out). The helper here never obtains any.
package com.google.android.a.a;

public interface SkuDetails {
    /** Price. */
    String b();

    /** Description. */
    String c();
}
