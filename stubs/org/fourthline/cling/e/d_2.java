// Stand-in for an obfuscated UPnP (Cling) device registry (org.fourthline.cling.e.d_2):
// a(listener) adds a registry listener, c() the devices known so far.
package org.fourthline.cling.e;

import org.fourthline.cling.c.d.c_2;

import java.util.Collection;

public interface d_2 {

    void a(a_2 listener);

    Collection<c_2> c();
}
