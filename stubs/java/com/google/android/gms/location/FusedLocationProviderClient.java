/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location), whose
 * Play services host can't be had here: the device's location, one fix or regular updates.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {

    Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken);

    void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper);

    void removeLocationUpdates(LocationCallback callback);
}
