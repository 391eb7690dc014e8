// Stand-in for an obfuscated UPnP (Cling) device (org.fourthline.cling.c.d.c_2) and the parts of
// it the code reads: a() identity (a() UDN), c() device type, d() details.
package org.fourthline.cling.c.d;

import java.net.URI;
import java.net.URL;

public interface c_2 {

    Identity a();

    String c();

    Details d();

    interface Identity {
        /** Unique device name (UDN). */
        String a();
    }

    interface Details {
        /** Base URL, may be null. */
        URL a();

        /** Friendly name. */
        String b();

        Manufacturer c();

        Model d();
    }

    interface Manufacturer {
        /** Manufacturer name. */
        String a();

        /** Manufacturer URL, may be null. */
        URI b();
    }

    interface Model {
        /** Model name. */
        String a();

        /** Model description. */
        String b();

        /** Model number. */
        String c();

        /** Model URL, may be null. */
        URI d();
    }
}
