// Stand-in for the UPnP (Cling) RemoteDeviceIdentity
// (org.fourthline.cling.model.meta.RemoteDeviceIdentity): getDescriptorURL() is the URL of the
// device's description.
package org.fourthline.cling.model.meta;

import java.net.URL;

public interface RemoteDeviceIdentity extends DeviceIdentity {

    URL getDescriptorURL();
}
