/*
 * Stand-in for the Google Maps SDK's SquareCap (play-services-maps), which can't be had here: a
 * polyline end drawn square.
 */
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
