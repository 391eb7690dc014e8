// Stand-in for the UPnP (Cling) LocalDevice (org.fourthline.cling.model.meta.LocalDevice).
package org.fourthline.cling.model.meta;

public interface LocalDevice extends Device {
}
