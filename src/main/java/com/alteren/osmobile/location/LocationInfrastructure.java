/*
 * Requests one high-accuracy current location from the fused provider as soon as an instance is
 * built, through the createLocationInfrastructure factory. It forwards the result to the given
 * ResultReceiver as a Bundle, with code LOCATION_RECEIVED_CODE and the Location under
 * LOCATION_KEY.
 */
package com.alteren.osmobile.location;

import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class LocationInfrastructure implements LocationListener {

    private final ResultReceiver mResultReceiver;
    public static final int LOCATION_RECEIVED_CODE = 0;
    public static final String LOCATION_KEY = "locationKey";

    private LocationInfrastructure(LocationResultReceiver locationResult) {
        mResultReceiver = locationResult;
        // Errors while starting the request are logged to Crashlytics instead of thrown, and the
        // receiver then gets nothing.
        try {
            LocationServices.getFusedLocationProviderClient(ApplicationContext.getAppContext())
                    .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(this::onLocationChanged);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    public static LocationInfrastructure createLocationInfrastructure(LocationResultReceiver locationResult) {
        return new LocationInfrastructure(locationResult);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Serves both as the LocationListener callback and as the success listener of the one-shot
        // request. The location goes into the Bundle unchanged, so a null result is sent as well.
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable(LOCATION_KEY, location);
            mResultReceiver.send(LOCATION_RECEIVED_CODE, bundle);
        } catch (Exception ex) {
            Log.i("TASK", "Location CAPTURED -> ex" + ex.getMessage());
        }
    }
}
