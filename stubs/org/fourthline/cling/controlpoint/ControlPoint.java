// Stand-in for the UPnP (Cling) ControlPoint (org.fourthline.cling.controlpoint.ControlPoint), as
// handed out by AndroidUpnpService.
package org.fourthline.cling.controlpoint;

public interface ControlPoint {
    /** Sends a search for all devices and services. */
    void search();
}
