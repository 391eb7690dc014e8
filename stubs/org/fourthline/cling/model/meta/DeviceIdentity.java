// Stand-in for the UPnP (Cling) DeviceIdentity (org.fourthline.cling.model.meta.DeviceIdentity):
// the unique device name (UDN).
package org.fourthline.cling.model.meta;

public interface DeviceIdentity {

    String getUdn();
}
