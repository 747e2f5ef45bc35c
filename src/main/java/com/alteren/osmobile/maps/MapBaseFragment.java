/*
 * Base for map fragments. While the fragment is resumed, it streams high-accuracy location updates
 * from the fused provider and hands each latest fix to the subclass's onLocationChanged. It also
 * supplies builders for markers and circles plus vibration and keyboard helpers. onCreate must run
 * first, because it creates the provider client and callback that onResume and onPause use to
 * start and stop updates.
 */
package com.alteren.osmobile.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;

public abstract class MapBaseFragment extends Fragment {

    /**
     * 1000 * 2 gives 2000 ms between requested updates.
     */
    private static final int INTERVAL_CAPTURE_LOCATION = (1000 * 2);
    private static final int MINIMUM_DISPLACEMENT_BETWEEN_LOCATION_UPDATES = 5; //Atualizar a cada 5 metros
    private static final int VIBRATE_TIME = 250; //250 milisegundos
    /**
     * Public alpha values for subclasses to mark items as selected or not.
     */
    public static final float SELECTED_ITEM_ALPHA = 0.54f;
    public static final float NOT_SELECTED_ITEM_ALPHA = 0.26f;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = ApplicationContext.getAppContext();
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        // Forwards only the newest fix of each batch; a null result is ignored.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult == null) {
                    return;
                }
                MapBaseFragment.this.onLocationChanged(locationResult.getLastLocation());
            }
        };
    }

    @Override
    public void onResume() {
        // Updates are registered on every resume and removed on every pause, so no fixes arrive
        // while the fragment is paused.
        startLocationCapture();
        super.onResume();
    }

    @Override
    public void onPause() {
        this.stopLocationUpdates();
        super.onPause();
    }

    /**
     * Vibrates once for VIBRATE_TIME, 250 ms.
     */
    protected void vibrate() {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_TIME);
    }

    /**
     * Marker for the user's own position, with the origin icon and the localized "you" and "my
     * place" texts.
     */
    protected MarkerOptions getMyMarkerOptions(LatLng latLng) {
        MarkerOptions markerMe = getSimpleMarkerOptions(latLng);
        markerMe.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_24dp));
        markerMe.title(getString(R.string.you));
        markerMe.snippet(getString(R.string.my_place));
        return markerMe;
    }

    protected MarkerOptions getSimpleMarkerOptions(LatLng latLng) {
        MarkerOptions markerMe = new MarkerOptions();
        markerMe.position(latLng);
        return markerMe;
    }

    /**
     * The returned options carry no position, so the caller sets one before adding the marker to a
     * map.
     */
    protected MarkerOptions getMarkerAddress(String address) {
        final String TITLE = getString(R.string.address);
        return getBasicMarker(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_36dp), TITLE, address);
    }

    /**
     * Markers built here are draggable, so the user can move them on the map.
     */
    protected MarkerOptions getBasicMarker(BitmapDescriptor bitmapDescriptor, String title, String snippet) {
        MarkerOptions markerMe = new MarkerOptions();
        markerMe.icon(bitmapDescriptor);
        markerMe.snippet(snippet);
        markerMe.title(title);
        markerMe.draggable(true);
        return markerMe;
    }

    /**
     * The radius is in metres. The circle gets a 1 px outline in ColorPrimary and a fill in
     * ColorPrimaryTransparent.
     */
    protected CircleOptions createCircleOptions(LatLng latLng, double radius) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.strokeWidth(1f);
        circleOptions.fillColor(ContextCompat.getColor(mContext, R.color.ColorPrimaryTransparent));
        circleOptions.strokeColor(ContextCompat.getColor(mContext, R.color.ColorPrimary));
        circleOptions.radius(radius);
        return circleOptions;
    }

    /**
     * Inicia o serviço de captura de localização do usuário
     */
    @SuppressLint("MissingPermission")
    private void startLocationCapture() {
        // Location permission is assumed to be granted before the fragment resumes, since no check
        // is made here. A null looper delivers callbacks on the calling thread's looper, which is
        // the main thread when called from onResume.
        LocationRequest locationRequest = createLocationRequest();
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Para a atualização de localização
     */
    private void stopLocationUpdates() {
        // Uses the same callback instance that was registered, which is required for the removal
        // to match.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Example: updates are asked for about every 2 s, but one is delivered only after the device
     * has moved at least 5 m since the last one.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL_CAPTURE_LOCATION);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(MINIMUM_DISPLACEMENT_BETWEEN_LOCATION_UPDATES);
        return mLocationRequest;
    }

    protected abstract void onLocationChanged(Location location);

    /**
     * Uses the given view's window token. Any failure is printed rather than thrown, so the call
     * never breaks the caller.
     */
    public void hideKeyBoard(View view) {
        //Fechando o teclado virtual
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
