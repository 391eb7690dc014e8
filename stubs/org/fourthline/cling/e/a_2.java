// Stand-in for an obfuscated UPnP (Cling) registry-listener base class (org.fourthline.cling.e.a_2):
// callbacks for devices appearing and leaving, empty unless overridden.
package org.fourthline.cling.e;

import org.fourthline.cling.c.d.g;
import org.fourthline.cling.c.d.l;

public class a_2 {

    public void localDeviceAdded(d_2 registry, g device) {
    }

    public void localDeviceRemoved(d_2 registry, g device) {
    }

    public void remoteDeviceAdded(d_2 registry, l device) {
    }

    public void remoteDeviceDiscoveryFailed(d_2 registry, l device, Exception ex) {
    }

    public void remoteDeviceDiscoveryStarted(d_2 registry, l device) {
    }

    public void remoteDeviceRemoved(d_2 registry, l device) {
    }
}
