/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps), which can't be had
 * here: a marker image, which a map that draws nothing never loads.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
