/*
 * Holds one circular region's values and builds a Play services Geofence from them on each
 * toGeofence call; transition is the bitmask of transitions to report.
 */
package com.prisatia.rrlib2.geofencing;

import com.google.android.gms.location.Geofence;

/**
 * A circular geofence's values, turned into a Geofence for registration.
 */
public class SimpleGeofence {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expiration;
    private final int transition;

    public SimpleGeofence(String id, double latitude, double longitude, float radius, long expiration, int transition) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.transition = transition;
    }

    /**
     * Every call builds a new Geofence; radius is in metres and expiration in milliseconds, and
     * Geofence.NEVER_EXPIRE keeps it until it is removed.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transition)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expiration)
                .build();
    }
}
