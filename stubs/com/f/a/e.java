// Stand-in for an obfuscated thermostat-cloud API's listener types (com.f.a.e).
package com.f.a;

public interface e {

    /** Receives the whole data tree, as JSON text, each time it changes. */
    interface b_2 {
        void onUpdate(String json);
    }
}
