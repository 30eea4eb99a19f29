// Stand-in for Google Play services' location client: the Geofence that Geofence.Builder makes,
// tested against fixes from Android's own LocationManager.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Holds one circular geofence; a fix is inside when its distance from the centre is at most the
 * radius.
 */
final class GeofenceCircle implements Geofence {
    private final String requestId;
    final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    final long expirationDuration;

    GeofenceCircle(String requestId, int transitionTypes, double latitude, double longitude, float radius,
            long expirationDuration) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }
}
