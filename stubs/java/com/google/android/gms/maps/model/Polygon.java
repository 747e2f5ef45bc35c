/*
 * Stand-in for the Google Maps SDK's Polygon (play-services-maps), which can't be had here: a
 * polygon on a map that draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Polygon {
}
