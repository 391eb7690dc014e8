// Stand-in for Play services' wearable DataEvent: a data item changed (type 1) or deleted (type 2).
package com.google.android.gms.wearable;

public interface DataEvent {
    DataItem getDataItem();

    int getType();
}
