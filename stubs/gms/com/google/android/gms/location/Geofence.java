// Stand-in for Google Play services' location client: a circle that GeofencingClient watches with
// fixes from Android's own LocationManager.
package com.google.android.gms.location;

public interface Geofence {
    long NEVER_EXPIRE = -1L;
    int GEOFENCE_TRANSITION_ENTER = 1;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Milliseconds from the time the geofence is added, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Unlike Play services, whose build() throws IllegalArgumentException when transition
         * types or the expiration duration were never set, this stub accepts both, leaving 0 and
         * NEVER_EXPIRE.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!(radius > 0)) {
                throw new IllegalArgumentException("Circular region not set or radius not positive.");
            }
            return new GeofenceCircle(requestId, transitionTypes, latitude, longitude, radius, expirationDuration);
        }
    }
}
