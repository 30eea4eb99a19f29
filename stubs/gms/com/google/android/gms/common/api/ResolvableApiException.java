// Stand-in for Google Play services' location client: a failure the user can fix through the
// screen that the held PendingIntent opens (Android's location settings, for SettingsClient).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final PendingIntent resolution;

    public ResolvableApiException(PendingIntent resolution) {
        super("Location settings are not satisfied");
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
