// Stand-in for Play services' wearable DataEventBuffer: the data events of one change notice.
package com.google.android.gms.wearable;

public interface DataEventBuffer extends Iterable<DataEvent> {
}
