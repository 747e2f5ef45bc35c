/*
 * Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps), which can't be had here: a line's points, width, color and end shapes
 * for a map that draws nothing, so it keeps none of them.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions startCap(Cap cap) {
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        return this;
    }
}
