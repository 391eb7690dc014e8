// Stand-in for Play services' wearable Asset: a blob of bytes attached to a data item.
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    byte[] data() {
        return data;
    }

    /** Create from bytes. */
    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }
}
