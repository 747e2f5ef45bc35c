/*
 * Stand-in for Google Play services' location LocationListener (play-services-location), whose
 * Play services host can't be had here: hears of a new location.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
