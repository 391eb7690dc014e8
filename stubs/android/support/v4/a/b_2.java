// Stand-in for the support library's shortened permission helper (android.support.v4.a.b_2):
// static checkSelfPermission, handed on to the real ContextCompat.
package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class b_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
