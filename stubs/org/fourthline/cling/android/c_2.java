// Stand-in for an obfuscated UPnP (Cling) Android service handle (org.fourthline.cling.android.c_2),
// the binder a bound UPnP service hands out: a() its device registry, b() its control point.
// These are types only: no UPnP service is bound in this program (discovery reading device
// descriptions is not done here), so no devices are found.
package org.fourthline.cling.android;

import org.fourthline.cling.e.d_2;

public interface c_2 {

    d_2 a();

    ControlPoint b();

    interface ControlPoint {
        /** Sends a search for all devices and services. */
        void a();
    }
}
