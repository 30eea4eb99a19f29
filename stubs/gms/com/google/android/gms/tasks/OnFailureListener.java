// Stand-in for Google Play services' location client (which hands on to Android's LocationManager).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
