// Stand-in for an obfuscated UPnP (Cling) remote device identity (org.fourthline.cling.c.d.m):
// d() is the URL of the device's description.
package org.fourthline.cling.c.d;

import java.net.URL;

public interface m extends c_2.Identity {

    URL d();
}
