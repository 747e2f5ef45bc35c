/*
 * Stand-in for the Google Maps SDK's Polyline (play-services-maps), which can't be had here: a
 * line on a map that draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Polyline {

    public void setVisible(boolean visible) {
        // Nothing is drawn.
    }
}
