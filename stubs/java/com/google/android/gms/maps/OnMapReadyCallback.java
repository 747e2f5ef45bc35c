/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps), which can't be had
 * here: called with the map once it can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
