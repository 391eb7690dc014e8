// Stand-in for Play services' wearable Node: a device reachable through the Wearable API.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
