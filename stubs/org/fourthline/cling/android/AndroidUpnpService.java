// Stand-in for the UPnP (Cling) Android service handle
// (org.fourthline.cling.android.AndroidUpnpService), the binder a bound UPnP service hands out:
// getRegistry() its device registry, getControlPoint() its control point.
// These are types only: no UPnP service is bound in this program (discovery reading device
// descriptions is not done here), so no devices are found.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
