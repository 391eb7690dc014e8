// Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric). No crash reporter runs
// here, so the kits are not started.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    /** Start the given kits. */
    public static void with(Context context, Object... kits) {
    }
}
