/*
 * Part of the stand-in for Google Play services' fused location (play-services-location), whose
 * Play services host can't be had here: the client that LocationServices gives. It hands on the
 * fixes of Android's own LocationManager (its GPS provider), with the request's interval and
 * smallest displacement; like the real client it needs the location permission.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class LocationManagerClient implements FusedLocationProviderClient {

    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    private static final long MAX_AGE_NANOS = 10_000_000_000L;

    private final LocationManager locationManager;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    LocationManagerClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last fix if it is at most 10 s old, else the next one. There is no time limit: the app's
     * own countdown decides when to stop waiting. The token is not used.
     */
    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        Location last = locationManager.getLastKnownLocation(PROVIDER);
        if (last != null && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos() <= MAX_AGE_NANOS) {
            source.setResult(last);
        } else {
            locationManager.requestLocationUpdates(PROVIDER, 0, 0, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    source.trySetResult(location);
                }
            }, Looper.getMainLooper());
        }
        return source.getTask();
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(PROVIDER, request.interval, request.smallestDisplacement,
                listener, looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
