/*
 * Keeps the device's latest coordinates in default shared preferences and tracks whether
 * fine-location permission is granted. startLocationUpdates saves the last known fix at once, then
 * registers a listener on GPS or, failing that, on the network provider. The first update that
 * listener gets is saved, and the listener is then removed through stopLocationUpdates.
 * checkLocationPermission and setLocationAvailable keep the LOCATION_AVAILABLE flag in line with
 * the permission, and the first also asks the user for it.
 */
package com.galnono.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galnono.common.common.IHMain;

public class LocationHelper {
    private static final String CTXT = "IHLocation";

    private IHMain main = null;
    private Activity activity = null;
    /**
     * Set by startLocationUpdates and cleared by stopLocationUpdates; null means no listener is
     * held.
     */
    private LocationListener locationListener = null;

    public LocationHelper(Activity activity, IHMain main) {
        this.main = main;
        this.activity = activity;
    }

    @SuppressWarnings({"MissingPermission"})
    private void saveLocation(Location location, boolean unsubscribe) {
        IHUtils.logDebug(CTXT, location.toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LOCATION_LAST_LAT", String.valueOf(location.getLatitude()));
        editor.putString("LOCATION_LAST_LOG", String.valueOf(location.getLongitude()));
        editor.commit();
        if (unsubscribe)
            stopLocationUpdates();
    }


    @SuppressWarnings({"MissingPermission"})
    public void startLocationUpdates() {
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Define a listener for location update
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    try {
                        // Passing true makes the listener one-shot: the first fix it receives is
                        // saved and updates stop.
                        saveLocation(location, true);
                    } catch (Exception e) {
                        IHUtils.logError(CTXT, "Unknown error updateLocation", e);
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Get last known location
            Location lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network provider's cached fix is tried first, then GPS; when both are null
            // nothing is saved until an update arrives.
            if (lastLoc == null) {
                lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastLoc != null) {
                saveLocation(lastLoc, false);
            }

            // Check if GPS is enabled then try to register updates
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS is preferred when enabled, and a minimum time and distance of 0 ask for
                // updates as often as the provider has them. If neither provider is enabled, the
                // listener is created but never registered.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }

        } catch (SecurityException e) {
            // A denied permission is recorded by clearing LOCATION_AVAILABLE, so readers of that
            // flag see location as unavailable.
            IHUtils.logError(CTXT, "Could not start get location", e);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("LOCATION_AVAILABLE", false);
            editor.commit();
        } catch (Exception e) {
            IHUtils.logError(CTXT, "Unknown error to start location", e);
        }
    }

    /**
     * Used to check if we have user rights to use location
     */
    public void checkLocationPermission(Activity activity, Context context) {
        // Check if permission is granted.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The flag defaults to false and is only written when it differs from the permission
        // state, so an unchanged state causes no write.
        boolean isAvailable = prefs.getBoolean("LOCATION_AVAILABLE", false);

        // Without the permission the flag is cleared and the system request is shown. The answer
        // arrives later through the activity, where the request code 1984 identifies it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (isAvailable) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LOCATION_AVAILABLE", false);
                editor.commit();
            }
            // Request user right asynchronously.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1984);
        } else {
            if (!isAvailable) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LOCATION_AVAILABLE", true);
                editor.commit();
            }
        }
    }

    /**
     * This does nothing when no listener is set, so repeated calls are harmless. The listener is
     * unregistered and dropped even when no provider is enabled.
     */
    public void stopLocationUpdates() {
        if (locationListener != null) {
            try {
                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            } catch (Exception e) {
                IHUtils.logError(CTXT, "Unknown error to stop location", e);
            }
        }
    }

    /**
     * Marks location as available when the permission is granted.
     */
    public void setLocationAvailable(Activity activity, Context context) {
        // Unlike checkLocationPermission, this never clears the flag or asks for permission; it
        // only sets LOCATION_AVAILABLE when the grant is present, such as after the user accepts
        // the request.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isAvailable = prefs.getBoolean("LOCATION_AVAILABLE", false);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isAvailable) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LOCATION_AVAILABLE", true);
                editor.commit();
            }
        }
    }
}
