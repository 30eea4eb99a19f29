package com.prisatia.rrlib2.geofencing;

/**
 * Storage for geofences. MainGeo declares a field of this type; nothing stores through it yet.
 */
public class SimpleGeofenceStore {
}
