/*
 * A foreground service that follows the device location for the current AutoCheckStep and executes
 * that step once the user reaches its target. A start intent registers fused location updates,
 * reads the step from ApplicationModel, builds the target Location list and shows an ongoing
 * notification. Each fix that passes the accuracy check is saved to the step and measured against
 * the targets. The distance is then broadcast to the UI and shown in the notification. Arrival is
 * judged by distance or by polygon, as the step chooses. proceedStep runs the step once, then
 * stops updates and the service and broadcasts a finish request; a stop intent does the same
 * shutdown without running the step.
 */
package com.alteren.osmobile.ui.screens;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.steps.AutoCheckStep;
import com.alteren.osmobile.util.DistanceUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class AutocheckStepService extends Service {

    public static final String MAIN_ACTION = "com.alteren.osmobile.foregroundservice.action.main";
    public static final int FOREGROUND_NOTIFICATION_ID = 101;
    /**
     * Milliseconds between requested fixes, so one every 10 seconds.
     */
    private static final int INTERVAL_CAPTURE_LOCATION = 10000;
    private static final String LOG_TAG = "ForegroundService";
    private static final int MINIMUM_DISPLACEMENT_BETWEEN_LOCATION_UPDATES = 5; // in meters

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    private AutoCheckStep autoCheckStep;
    private Location userLocation;
    private List<Location> targets;
    /**
     * Cleared on the first arrival so that later fixes that also report arrival cannot execute the
     * step again.
     */
    private volatile boolean capturing = true;

    @Override
    public void onCreate() {
        super.onCreate();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // One callback per service instance; removing updates relies on passing this same
        // reference.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location location = locationResult.getLastLocation();
                onLocationChanged(location);
            }

        };
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdate() {
        LocationRequest mLocationRequest = createLocationRequest();
        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
    }

    private void stopLocationUpdates() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL_CAPTURE_LOCATION);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(MINIMUM_DISPLACEMENT_BETWEEN_LOCATION_UPDATES);

        return mLocationRequest;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // On a sticky restart the intent is null, and the resulting exception is swallowed by
            // the outer catch, so that start does nothing.
            if (intent.getAction() != null && intent.getAction().equals("com.alteren.osmobile.foregroundservice.action.startforeground")) {

                // Updates are registered before the step is checked, so both failure branches
                // below must remove them again.
                startLocationUpdate();
                autoCheckStep = (AutoCheckStep) getApplicationModel().getActualStep();

                if (autoCheckStep == null) {
                    stopLocationUpdatesAndService();
                    // NOT_STICKY keeps the system from restarting a service that has no step to
                    // track.
                    return START_NOT_STICKY;
                }

                try {
                    // Targets are built before the notification, so a step without targets shows a
                    // toast and stops without ever going foreground.
                    configTarget();
                    startForegroundNotification("Capturando localização");
                } catch (AutoCheckStep.TargetNotAvailableException e) {
                    showToastErrorTarfgetNotFound(e.getTarget());
                    stopLocationUpdates();
                    stopSelf();
                }

            } else if (intent.getAction().equals("com.alteren.osmobile.foregroundservice.action.stopforeground")) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");
                stopLocationUpdatesAndService();
                askForFinishActivity();
            }
        } catch (Exception ignored){}

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    public void onLocationChanged(Location location) {
        if (autoCheckStep == null) {
            return;
        }
        // Drops imprecise fixes before anything is saved or broadcast; for example, a 30 m
        // accuracy radius against a 20 m maximum is ignored.
        if (location.getAccuracy() > autoCheckStep.getMaxAccuracyAllowed()) {
            return;
        }

        updateUserLocation(location);
        // Builds targets only while the field is still null. configTarget assigns the list before
        // fetching, so after a thrown TargetNotAvailableException the assigned list is kept and
        // never refilled.
        setUpTargetLocationIfNecessary();

        autoCheckStep.saveCurrentLocation(location);

        double totalDistance = DistanceUtils.getDistanceInMeters(userLocation, targets, autoCheckStep.getMode(), autoCheckStep.isUsePolygon());

        sendLocation(userLocation, targets, totalDistance);
        // Re-posting under the same notification id replaces the text on each fix; the distance is
        // rounded to two decimals.
        startForegroundNotification(getString(R.string.target_distance) + round(totalDistance, 2));

        proceedStepIfArrived(totalDistance, targets, userLocation);
    }

    private void configTarget() throws AutoCheckStep.TargetNotAvailableException {
        if (targets == null) {
            targets = new ArrayList<>();

            List<AutoCheckStep.LatitudeLongitude> latitudeLongitudes = autoCheckStep.getTargetLocation();

            targets.addAll(createLocation(latitudeLongitudes));
        }
    }

    private List<Location> createLocation(List<AutoCheckStep.LatitudeLongitude> listLatitudeLongitudes) {
        List<Location> result = new ArrayList<>();
        for (AutoCheckStep.LatitudeLongitude latitudeLongitude : listLatitudeLongitudes) {
            // Only latitude and longitude are set; the provider name is left empty.
            Location locationTemp = new Location("");
            locationTemp.setLatitude(latitudeLongitude.getLat());
            locationTemp.setLongitude(latitudeLongitude.getLng());
            result.add(locationTemp);
        }

        return result;
    }

    private void stopLocationUpdatesAndService() {
        stopLocationUpdates();
        // true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    private void sendLocation(Location location, List<Location> target, double distance) {
        AutoCheckStep.ChangedLocation changedLocation = new AutoCheckStep.ChangedLocation(location, target, distance);

        Intent it = new Intent();
        // Location updates and finish requests share this action; receivers tell them apart by the
        // "locationParam" or "finishActivity" extra.
        it.setAction("com.alteren.osmobile.intent.action.MESSAGE_PROCESSED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("locationParam", changedLocation);
        sendBroadcast(it);
    }

    private void askForFinishActivity() {
        Intent it = new Intent();
        it.setAction("com.alteren.osmobile.intent.action.MESSAGE_PROCESSED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("finishActivity", true);
        sendBroadcast(it);
    }

    private void updateUserLocation(Location location) {
        userLocation = location;
    }

    private void setUpTargetLocationIfNecessary() {
        try {
            configTarget();
        } catch (AutoCheckStep.TargetNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void proceedStepIfArrived(double totalDistance, List<Location> target, Location userLocation) {
        // Without a polygon, arrival depends on the computed distance alone; with a polygon, on
        // the user's position relative to the target points.
        if (!autoCheckStep.isUsePolygon()) {
            proceedStepIfArrived(totalDistance);
        } else {
            proceedStepIfArrived(target, userLocation);
        }
    }

    private void proceedStepIfArrived(double totalDistance) {
        if (autoCheckStep.hasArrived(totalDistance)) {
            proceedStep();
        }
    }

    private void proceedStepIfArrived(List<Location> target, Location location) {
        if (autoCheckStep.hasArrived(target, location)) {
            proceedStep();
        }
    }

    /**
     * synchronized together with the capturing flag ensures the step executes at most once per
     * service instance.
     */
    private synchronized void proceedStep() {
        if (capturing) {
            capturing = false;
            autoCheckStep.executeCurrentStep(this);
            stopLocationUpdatesAndService();
            askForFinishActivity();
        }
    }

    private void startForegroundNotification(String text) {
        // Tapping the notification opens the step's own screen in a fresh task, clearing any
        // existing one.
        Intent notificationIntent = new Intent(this, autoCheckStep.getStepView());
        notificationIntent.setAction(MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "AlteRen_PrimeBuilder")
                .setContentTitle(autoCheckStep.getTitle())
                .setTicker(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_local_shipping_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSilent(true).build();
        // The fixed id means each call updates a single notification instead of adding another.
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    private ApplicationModel getApplicationModel() {
        return ApplicationModel.getOsApplicationInstance();
    }

    /**
     * BigDecimal(double) keeps the exact binary value before HALF_UP rounding, so round(2.675, 2)
     * gives 2.67, because 2.675 is stored as slightly less.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static boolean isAutoCheckServiceActive(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A match means an instance of this service is running in any process state, whether or
        // not it is capturing.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AutocheckStepService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showToastErrorTarfgetNotFound(String target) {
        // A null target means the step defines no target; otherwise the message names the variable
        // that lacks a location.
        if (target == null) {
            Toast.makeText(this, getString(R.string.there_is_no_target), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.message_there_is_no_variable_with_location, target), Toast.LENGTH_SHORT).show();
        }
    }

}
