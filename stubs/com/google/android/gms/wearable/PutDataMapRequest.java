// Stand-in for Play services' wearable PutDataMapRequest: builds a PutDataRequest from a path and
// a DataMap.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    /** Create for a path. */
    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    /** The data map to fill. */
    public DataMap getDataMap() {
        return dataMap;
    }

    /** The request to send. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap);
    }
}
