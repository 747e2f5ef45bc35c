/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps), which can't be
 * had here: marker images from a bitmap or a drawable resource, for a map that draws nothing.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
