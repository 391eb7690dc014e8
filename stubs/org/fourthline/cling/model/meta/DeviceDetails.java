// Stand-in for the UPnP (Cling) DeviceDetails (org.fourthline.cling.model.meta.DeviceDetails): the
// parts the code reads.
package org.fourthline.cling.model.meta;

import java.net.URL;

public interface DeviceDetails {

    /** May be null. */
    URL getBaseURL();

    String getFriendlyName();

    ManufacturerDetails getManufacturerDetails();

    ModelDetails getModelDetails();
}
