/*
 * Static helpers for the map screens: checking that Google Play services is usable, and building
 * preset option objects for markers, polylines, circles and polygons. The availability checks
 * compare GoogleApiAvailability's status with ConnectionResult.SUCCESS. checkIfMapsIsOk also shows
 * the library's error dialog when the check fails. The option builders only set style and geometry
 * on new objects, and the caller adds them to a map. Colors, icons and strings come from app
 * resources, so the builders that need them take a Context.
 */
package com.alteren.osmobile.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alteren.osmobile.R;

import java.util.Iterator;
import java.util.List;

public class MapUtils {

    /**
     * Request code given to getErrorDialog; a resolution activity started from that dialog reports
     * its result to the activity's onActivityResult with this code.
     */
    public static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 1122;
    public static final int GOOGLE_PLAY_BEING_UPDATED = 18;

    public interface ButtonCallback {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Runs the same status check as checkIfMapsIsOk but shows no dialog, so it works with any
     * Context.
     */
    public static boolean isGooglePlayInstalled(Context activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int googlePlayStatus = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        return (googlePlayStatus == ConnectionResult.SUCCESS);
    }

    public static boolean checkIfMapsIsOk(Activity activity) {
        // Shorthand that uses a cancelable dialog and no dismiss callback.
        return checkIfMapsIsOk(activity, true, null);
    }

    /**
     * Метод проверяет есть ли google play services,
     * если в данный момент GooglePlay недоступен, показываем сообщение об ошибке
     */
    public static boolean checkIfMapsIsOk(Activity activity, boolean show, final ButtonCallback buttonCallback) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int googlePlayStatus = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (googlePlayStatus != ConnectionResult.SUCCESS) {
            // Both failure branches show the dialog and return false. Only the
            // GOOGLE_PLAY_BEING_UPDATED status gets a dismiss listener, so buttonCallback is
            // ignored for every other status.
            if (googlePlayStatus == GOOGLE_PLAY_BEING_UPDATED) {
                Dialog dialog = showDialogGoogleApiAvailability(activity, show, googlePlayStatus);
                dialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (buttonCallback != null) {
                                    buttonCallback.onDismiss(dialog);
                                }
                            }
                        }
                );
                return false;
            } else {
                showDialogGoogleApiAvailability(activity, show, googlePlayStatus);
                return false;
            }
        }
        return true;
    }

    private static Dialog showDialogGoogleApiAvailability(Activity activity, boolean show, int googlePlayStatus){
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = googleApiAvailability.getErrorDialog(activity, googlePlayStatus, REQUEST_CODE_GOOGLE_PLAY_SERVICES);
        // The show flag only decides whether the dialog can be cancelled with back or an outside
        // touch; the dialog is shown in either case.
        dialog.setCancelable(show);
        dialog.show();
        return dialog;
    }

    public static MarkerOptions getMyMarkerOptions(Context context, LatLng latLng) {
        MarkerOptions markerOptions = getSimpleMarkerOptions(latLng);
        // Starts from the marker that has only a position, then adds the origin icon and the
        // localized title and snippet.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_24dp));
        markerOptions.title(context.getString(R.string.you));
        markerOptions.snippet(context.getString(R.string.my_place));
        return markerOptions;
    }

    public static MarkerOptions getSimpleMarkerOptions(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        return markerOptions;
    }

    /**
     * The three polyline presets differ only in width, in screen pixels, and color: 8 for this
     * one, 4 for the default and 10 for the stroke.
     */
    public static PolylineOptions createPolyLineOptionsUser(Context context) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(8);
        polylineOptions.color(ContextCompat.getColor(context, R.color.availability_red));
        return polylineOptions;
    }

    public static PolylineOptions createPolyLineOptions(Context context) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(4);
        polylineOptions.color(ContextCompat.getColor(context, R.color.app_bar_color));
        return polylineOptions;
    }

    public static PolylineOptions createPolyLineOptionsStroke(Context context) {
        PolylineOptions polylineOptions = new PolylineOptions();
        // Width 10 is wider than both other presets, which use 4 and 8.
        polylineOptions.width(10);
        polylineOptions.color(ContextCompat.getColor(context, R.color.status_bar_color));
        return polylineOptions;
    }

    public static MarkerOptions getMarkerTarget(LatLng target, String title, String snippet) {
        BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_place_36dp);
        // The icon, title and snippet come from getBasicMarker; the target position is added
        // afterwards.
        MarkerOptions markerOptions = getBasicMarker(iconDescriptor, title, snippet);
        markerOptions.position(target);
        return markerOptions;
    }

    public static MarkerOptions getBasicMarker(BitmapDescriptor iconDescriptor, String title, String snippet) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(iconDescriptor);
        markerOptions.snippet(snippet);
        markerOptions.title(title);
        return markerOptions;
    }

    public static CircleOptions createCircleOptions(Context context, LatLng target, double precision){
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(target);
        circleOptions.strokeWidth(1f);
        circleOptions.fillColor(ContextCompat.getColor(context, R.color.ColorPrimaryTransparent));
        circleOptions.strokeColor(ContextCompat.getColor(context, R.color.ColorPrimary));
        // CircleOptions takes the radius in meters, so precision must be in meters; for example,
        // 25.0 draws a circle 25 m across from center to edge.
        circleOptions.radius(precision);
        return circleOptions;
    }

    public static PolygonOptions createPolygonOptions(Context context, List<LatLng> list){
        PolygonOptions polygonOptions = new PolygonOptions();
        // Vertices are added in list order, and that order defines the outline; an empty list
        // yields a polygon with no points.
        Iterator<LatLng> iterator = list.iterator();
        while(iterator.hasNext()) {
            LatLng latLng = iterator.next();
            polygonOptions.add(latLng);
        }
        polygonOptions.fillColor(ContextCompat.getColor(context, R.color.ColorPrimaryTransparent));
        polygonOptions.strokeColor(ContextCompat.getColor(context, R.color.ColorPrimary));

        return polygonOptions;
    }
}
