// Stand-in for the obfuscated in-app billing helper. There is no billing service here: the helper
// itself sets up, but no inventory can be read and every purchase fails, so nothing is ever paid.
// Results reach the listeners later, on the main thread.
package com.google.android.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class b_2 {

    /** Thrown when an operation can't start while another is running. */
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    /** Purchase-finished listener. */
    public interface b_3 {
        void a(com.google.android.a.a.c_2 result, e purchase);
    }

    /** Setup-finished listener. */
    public interface c_2 {
        void a(com.google.android.a.a.c_2 result);
    }

    /** Inventory-query-finished listener. */
    public interface d_2 {
        void a(com.google.android.a.a.c_2 result, com.google.android.a.a.d_2 inventory);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public b_2(Context context, String base64PublicKey) {
    }

    /** Start setup. */
    public void a(final c_2 listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new com.google.android.a.a.c_2(com.google.android.a.a.c_2.OK, "Setup successful."));
            }
        });
    }

    /** Query the inventory: there is no store to ask, so the query fails and no inventory is given. */
    public void a(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final d_2 listener) throws a_2 {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new com.google.android.a.a.c_2(com.google.android.a.a.c_2.BILLING_UNAVAILABLE,
                        "Billing service unavailable."), null);
            }
        });
    }

    /** Launch a purchase: there is no store to pay, so it fails and no purchase is given. */
    public void a(Activity activity, String sku, int requestCode, final b_3 listener, String extraData) throws a_2 {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new com.google.android.a.a.c_2(com.google.android.a.a.c_2.BILLING_UNAVAILABLE,
                        "Billing service unavailable."), null);
            }
        });
    }

    /** Handle an activity result: no purchase screen is ever started, so none is ours. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Dispose: results not yet delivered are dropped. */
    public void a() throws a_2 {
        handler.removeCallbacksAndMessages(null);
    }
}
