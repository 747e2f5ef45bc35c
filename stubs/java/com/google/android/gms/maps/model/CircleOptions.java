/*
 * Stand-in for the Google Maps SDK's CircleOptions (play-services-maps), which can't be had here: a circle's center, radius and colors
 * for a map that draws nothing, so it keeps none of them.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
