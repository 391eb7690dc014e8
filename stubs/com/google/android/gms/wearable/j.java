// Stand-in for the obfuscated Play services wearable MessageEvent: a message received from a node.
package com.google.android.gms.wearable;

public interface j {
    /** The message path. */
    String a();

    /** The message data. */
    byte[] b();

    /** The id of the node that sent it. */
    String c();
}
