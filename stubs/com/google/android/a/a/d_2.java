// Stand-in for the obfuscated in-app billing helper's inventory (the store's product details).
// The helper here never obtains one.
package com.google.android.a.a;

public interface d_2 {
    /** Details of a product, or null when the inventory has none. */
    SkuDetails a(String sku);

    /** The owned purchase of a product, or null when it is not owned. */
    e b(String sku);
}
