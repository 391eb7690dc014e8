// Stand-in for Play services' wearable DataMap: the key/value content of a data item, kept in memory.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return (value instanceof Asset) ? (Asset) value : null;
    }

    /** Put an asset. */
    public void putAsset(String key, Asset asset) {
        values.put(key, asset);
    }
}
