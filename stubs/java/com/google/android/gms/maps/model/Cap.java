/*
 * Stand-in for the Google Maps SDK's Cap (play-services-maps), which can't be had here: the shape
 * drawn at a polyline's start or end.
 */
package com.google.android.gms.maps.model;

public class Cap {
}
