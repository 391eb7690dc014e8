// Stand-in for Play services' wearable MessageEvent: a message received from another node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    /** The message path. */
    String a();

    byte[] getData();
}
