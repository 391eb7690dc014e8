// Stand-in for Play services' wearable PutDataRequest: a data map to be stored under a path.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /** The item this request asks to store. */
    DataItem toDataItem() {
        return new DataItem(new Uri.Builder().scheme("wear").path(path).build(), dataMap);
    }
}
