// Stand-in for an obfuscated UPnP (Cling) local device type (org.fourthline.cling.c.d.g).
package org.fourthline.cling.c.d;

public interface g extends c_2 {
}
