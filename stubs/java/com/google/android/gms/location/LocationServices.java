/*
 * Stand-in for Google Play services' LocationServices (play-services-location), whose Play
 * services host can't be had here: gives the fused location client.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new LocationManagerClient(context);
    }
}
