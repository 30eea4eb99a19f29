// Stand-in for Google Play services' location client: only the interval is handed on, as the
// minimum time between fixes from Android's LocationManager GPS provider.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Ignored: the GPS provider delivers no faster than the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Ignored: fixes always come from the GPS provider. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
