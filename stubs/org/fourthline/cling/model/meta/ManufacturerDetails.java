// Stand-in for the UPnP (Cling) ManufacturerDetails
// (org.fourthline.cling.model.meta.ManufacturerDetails).
package org.fourthline.cling.model.meta;

import java.net.URI;

public interface ManufacturerDetails {

    String getManufacturer();

    /** May be null. */
    URI getManufacturerURI();
}
