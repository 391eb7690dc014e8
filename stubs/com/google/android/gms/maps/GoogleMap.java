// Stand-in for Play services maps' GoogleMap. No map is drawn: the map keeps in memory what the
// code sets (markers, camera, my-location flag) so it can be read back, and, having no
// tiles to load, reports itself loaded as soon as a loaded callback is set.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    /** Map-loaded callback. */
    public interface a_2 {
        void a();
    }

    /** My-location button click listener; true means the click was handled. */
    public interface b_2 {
        boolean b();
    }

    /** Marker click listener; true means the click was handled. */
    public interface c_3 {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Markers added so far (read-back; the real map has no such call). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Move the camera. */
    public void a(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /** Animate the camera: with nothing drawn, the same as moving it. */
    public void b(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Set my-location enabled. */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Nothing is drawn, so padding changes nothing. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    /** Set the map-loaded callback. */
    public void a(final a_2 callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.a();
                }
            });
        }
    }

    /** Set the my-location button click listener: nothing is drawn, so it is never clicked. */
    public void a(b_2 listener) {
    }

    /** Set the marker click listener: nothing is drawn, so no marker is ever clicked. */
    public void a(c_3 listener) {
    }
}
