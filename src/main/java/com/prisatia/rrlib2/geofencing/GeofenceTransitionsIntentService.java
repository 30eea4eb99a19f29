/*
 * Runs on IntentService's worker thread for each geofence event from MainGeo's registration,
 * ignores errors and non-enter transitions, and hands each triggered geofence's request ID to
 * RRNotificationsActBeacon on the main thread, along with the member, the merchant and today's
 * date.
 */
package com.prisatia.rrlib2.geofencing;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.prisatia.rrlib2.CorpInfo;
import com.prisatia.rrlib2.CorpMemberInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the geofence transitions registered by MainGeo and shows each entered region's message.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Only an entry produces a message; an exit or dwell event, or an event with an error, is
        // dropped.
        if (geofencingEvent.hasError() || geofencingEvent.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }

        // Formatted once, so every geofence of one event is sent with the same yyyyMMdd day.
        final String msgDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        for (final Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // doACTBEACONNotification starts an AsyncTask, so it runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    new RRNotificationsActBeacon().doACTBEACONNotification(geofence.getRequestId(), getApplicationContext(),
                            CorpMemberInfo.getInstance().corpMemAPPMIX, CorpInfo.getInstance().MERCHANT_ID, msgDate);
                }
            });
        }
    }
}
