// Stand-in for Google Play services' location client: the geofences for GeofencingClient, which
// watches them with Android's own LocationManager.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final int initialTrigger;
    final List<Geofence> geofences;

    private GeofencingRequest(int initialTrigger, List<Geofence> geofences) {
        this.initialTrigger = initialTrigger;
        this.geofences = geofences;
    }

    public static final class Builder {
        private int initialTrigger = INITIAL_TRIGGER_ENTER;
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /** Each geofence must come from Geofence.Builder. */
        public Builder addGeofences(List<Geofence> geofences) {
            // A null list throws NullPointerException and a null entry IllegalArgumentException in
            // this stub, while Play services skips both.
            for (Geofence geofence : geofences) {
                if (!(geofence instanceof GeofenceCircle)) {
                    throw new IllegalArgumentException("Geofence must be built with Geofence.Builder.");
                }
                this.geofences.add(geofence);
            }
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(initialTrigger, new ArrayList<>(geofences));
        }
    }
}
