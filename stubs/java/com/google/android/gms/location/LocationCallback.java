/*
 * Stand-in for Google Play services' LocationCallback (play-services-location), whose Play
 * services host can't be had here: hears of the location updates of a request.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
