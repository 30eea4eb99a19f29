// Stand-in for Google Play services' location client: this class only carries the success code,
// since the stand-in hands everything on to Android's own LocationManager.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
