// Stand-in for Google Play services' location client: reads back the extras that GeofencingClient
// (which watches Android's own LocationManager) puts in the Intent it sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "geofence_transition";
    static final String EXTRA_REQUEST_IDS = "geofence_request_ids";

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** An intent that GeofencingClient did not send gives an event whose hasError() is true. */
    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> triggering = new ArrayList<>();
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return new GeofencingEvent(-1, triggering);
        }
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (final String id : ids) {
                // Only the request id travels in the Intent.
                triggering.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), triggering);
    }

    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
