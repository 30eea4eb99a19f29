// Stand-in for Google Play services' location client: called with each fix that Android's
// LocationManager GPS provider delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
