// Stand-in for the obfuscated Play services PutDataMapRequest: builds a PutDataRequest from a path
// and a DataMap.
package com.google.android.gms.wearable;

public class m {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private m(String path) {
        this.path = path;
    }

    /** Create for a path. */
    public static m a(String path) {
        return new m(path);
    }

    /** The data map to fill. */
    public DataMap a() {
        return dataMap;
    }

    /** The request to send. */
    public PutDataRequest b() {
        return new PutDataRequest(path, dataMap);
    }
}
