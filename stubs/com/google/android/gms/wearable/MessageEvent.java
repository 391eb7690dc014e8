// Stand-in for Play services' wearable MessageEvent: a message received from another node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    /** The id of the node that sent it. */
    String getSourceNodeId();
}
