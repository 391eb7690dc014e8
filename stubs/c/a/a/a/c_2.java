// Stand-in for an obfuscated crash-reporting SDK entry point. No crash reporter runs here, so the
// kits are not started.
package c.a.a.a;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    /** Start the given kits. */
    public static void a(Context context, Object... kits) {
    }
}
