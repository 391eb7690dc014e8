// Stand-in for the UPnP (Cling) RemoteDevice (org.fourthline.cling.model.meta.RemoteDevice).
package org.fourthline.cling.model.meta;

public interface RemoteDevice extends Device {
}
