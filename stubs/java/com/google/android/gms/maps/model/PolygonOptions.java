/*
 * Stand-in for the Google Maps SDK's PolygonOptions (play-services-maps), which can't be had here: a polygon's vertices and colors
 * for a map that draws nothing, so it keeps none of them.
 */
package com.google.android.gms.maps.model;

public final class PolygonOptions {

    public PolygonOptions add(LatLng point) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }
}
