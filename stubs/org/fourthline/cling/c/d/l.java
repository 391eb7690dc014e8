// Stand-in for an obfuscated UPnP (Cling) remote device type (org.fourthline.cling.c.d.l).
package org.fourthline.cling.c.d;

public interface l extends c_2 {
}
