// Stand-in for the UPnP (Cling) device Registry (org.fourthline.cling.registry.Registry):
// addListener(listener) adds a registry listener, getDevices() the devices known so far.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

import java.util.Collection;

public interface Registry {

    void addListener(DefaultRegistryListener listener);

    Collection<Device> getDevices();
}
