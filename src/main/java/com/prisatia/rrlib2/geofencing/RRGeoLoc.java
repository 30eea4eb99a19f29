package com.prisatia.rrlib2.geofencing;

/**
 * One geofence location from the server.
 */
public class RRGeoLoc {
    public double geoLat;
    public double geoLong;
    public String geoLocID;
    public float geoRange;
}
