/*
 * Stand-in for the Google Maps SDK's Circle (play-services-maps), which can't be had here: a
 * circle on a map that draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    public void setVisible(boolean visible) {
        // Nothing is drawn.
    }
}
