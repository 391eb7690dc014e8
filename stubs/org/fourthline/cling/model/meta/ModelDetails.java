// Stand-in for the UPnP (Cling) ModelDetails (org.fourthline.cling.model.meta.ModelDetails).
package org.fourthline.cling.model.meta;

import java.net.URI;

public interface ModelDetails {

    String getModelName();

    String getModelDescription();

    String getModelNumber();

    /** May be null. */
    URI getModelURI();
}
