// Stand-in for Google Play services' location client: each client it returns hands on to
// Android's own LocationManager (the application's).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context.getApplicationContext());
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context.getApplicationContext());
    }

    // Throws as LocationManager does on a device; checked here too because a host without
    // location services may not enforce it.
    static void checkPermission(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission to request location.");
        }
    }
}
