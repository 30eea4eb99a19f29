// Stand-in for Google Play services' location client: tells only that Android's LocationManager
// GPS provider was enabled.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
