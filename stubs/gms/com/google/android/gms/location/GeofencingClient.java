// Stand-in for Google Play services' location client: watches the kept geofences with fixes from
// the GPS provider of Android's own LocationManager and sends ENTER transitions only.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    // Process-wide, so that any client sees what another added. Keyed by PendingIntent, which
    // equals one rebuilt from the same Intent and request code; then by request id.
    private static final Map<PendingIntent, Map<String, Kept>> KEPT = new HashMap<>();
    private static LocationManager watched;   // whose GPS fixes are watched; null while none kept
    private static Context application;       // whose geofences are kept; sends the PendingIntents
    private static final LocationListener WATCHER = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    private final Context context;
    private final LocationManager manager;

    GeofencingClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Keeps the request's geofences under the PendingIntent, replacing any with the same request
     * id, and sends it at once for those the last known fix is in when the initial trigger is
     * ENTER. Throws SecurityException without the location permission.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationServices.checkPermission(context);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        List<String> entered = new ArrayList<>();
        synchronized (KEPT) {
            forgetIfNewApplication(context);
            if (watched == null) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, WATCHER, Looper.getMainLooper());
                watched = manager;
                application = context;
            }
            Map<String, Kept> kept = KEPT.get(pendingIntent);
            if (kept == null) {
                kept = new LinkedHashMap<>();
                KEPT.put(pendingIntent, kept);
            }
            for (Geofence geofence : request.geofences) {
                Kept k = new Kept((GeofenceCircle) geofence);
                k.inside = last != null && k.circle.contains(last);
                kept.put(geofence.getRequestId(), k);
                if (k.inside && k.sendsEnter()
                        && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    entered.add(geofence.getRequestId());
                }
            }
        }
        send(context, pendingIntent, entered);
        return Tasks.forResult(null);
    }

    /** Drops every geofence kept under the PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (KEPT) {
            forgetIfNewApplication(context);
            KEPT.remove(pendingIntent);
            stopWatchingIfNoneKept();
        }
        return Tasks.forResult(null);
    }

    private static void onFix(Location location) {
        Map<PendingIntent, List<String>> toSend = new LinkedHashMap<>();
        Context context;
        synchronized (KEPT) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Map.Entry<PendingIntent, Map<String, Kept>>> it = KEPT.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<PendingIntent, Map<String, Kept>> entry = it.next();
                List<String> entered = new ArrayList<>();
                for (Iterator<Kept> k = entry.getValue().values().iterator(); k.hasNext(); ) {
                    Kept kept = k.next();
                    if (now >= kept.expiresAt) {
                        k.remove();
                        continue;
                    }
                    boolean inside = kept.circle.contains(location);
                    if (inside && !kept.inside && kept.sendsEnter()) {
                        entered.add(kept.circle.getRequestId());
                    }
                    kept.inside = inside;
                }
                if (entry.getValue().isEmpty()) {
                    it.remove();
                }
                toSend.put(entry.getKey(), entered);
            }
            context = application;
            stopWatchingIfNoneKept();
        }
        for (Map.Entry<PendingIntent, List<String>> entry : toSend.entrySet()) {
            send(context, entry.getKey(), entry.getValue());
        }
    }

    // A device has one Application per process, so this never forgets anything there. A test host
    // that makes a new Application for each test starts each test with no geofences kept.
    private static void forgetIfNewApplication(Context context) {
        if (application != null && application != context) {
            KEPT.clear();
            stopWatchingIfNoneKept();
        }
    }

    private static void stopWatchingIfNoneKept() {
        if (KEPT.isEmpty() && watched != null) {
            watched.removeUpdates(WATCHER);
            watched = null;
            application = null;
        }
    }

    private static void send(Context context, PendingIntent pendingIntent, List<String> requestIds) {
        if (requestIds.isEmpty()) {
            return;
        }
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds.toArray(new String[0]));
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // The receiver is gone; as with Play services, nothing is reported back.
        }
    }

    private static final class Kept {
        final GeofenceCircle circle;
        final long expiresAt;
        boolean inside;

        Kept(GeofenceCircle circle) {
            this.circle = circle;
            expiresAt = circle.expirationDuration < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + circle.expirationDuration;
        }

        boolean sendsEnter() {
            return (circle.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0;
        }
    }
}
