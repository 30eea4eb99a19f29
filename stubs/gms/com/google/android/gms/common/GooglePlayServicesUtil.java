// Stand-in for Google Play services' location client: there is nothing to install or update, so
// the error dialog only says that location services are unavailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are unavailable on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
