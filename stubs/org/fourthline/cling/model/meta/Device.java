// Stand-in for the UPnP (Cling) Device (org.fourthline.cling.model.meta.Device) and the parts of
// it the code reads: getIdentity() (its getUdn()), getType(), getDetails().
package org.fourthline.cling.model.meta;

public interface Device {

    DeviceIdentity getIdentity();

    String getType();

    DeviceDetails getDetails();
}
