/*
 * Captures the device location for a location step. onCreate checks for Google Play services,
 * offering installation if they are missing. It then checks GPS: if GPS is on, it starts a
 * countdown and a LocationInfrastructure that reports through mResultReceiver. If GPS is off, it
 * shows a layout whose button opens location settings. A location arriving in onReceiveResult
 * becomes a Coordinate stored as the app's typed value, and then either executes the step at once
 * or waits for the button. If the countdown expires first, a question screen offers to try again
 * or go on without a location. Each return path re-enters through onActivityResult.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.steps.LocationStep;
import com.alteren.osmobile.location.LocationInfrastructure;
import com.alteren.osmobile.location.LocationResultReceiver;
import com.alteren.osmobile.location.ProcessLocation;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.MapUtils;

public class CaptureLocationServiceActivity extends BaseStepActivity<LocationStep> implements LocationResultReceiver.Receiver {

    /**
     * Request codes that tell apart the returns handled in onActivityResult.
     */
    private static final int REQUEST_CODE_ABLE_GPS = 10;
    private static final int REQUEST_CODE_LOCATION_CAPTURE_FAILED = 30;
    /**
     * Result codes matched in checkResultLocationQuestionActivity.
     */
    public static final int RESULT_CODE_TRY_AGAIN = 31;
    public static final int RESULT_CODE_GO_TO_NEXT_STEP = 32;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * A count of seconds, despite the name: the countdown starts at 60 and is compared with
     * elapsed whole seconds.
     */
    private static final long REMAINING_TIME_IN_MINUTE = 60;

    protected LocationStep locationStep;
    protected LocationResultReceiver mResultReceiver;
    private View layoutNoGps;
    private View layoutMain;
    private View layoutGpsOk;
    protected Coordinate coordinate;

    protected LocationManager locationManager;
    private FloatingActionButton buttonFabOk;
    protected LocationInfrastructure mLocationInfrastructure;
    private Chronometer chronometer;
    private TextView textViewChronometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.location_loader_complete);
            locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
            buttonFabOk = (FloatingActionButton) findViewById(R.id.fab);
            // The button is bound here first. startCaptureLocationOrCallOpenGPS then either hides
            // it or rebinds it to open the settings.
            configureButtonFabActionForExecuteCurrentTask();

            locationStep = getBasicStep();
            layoutNoGps = findViewById(R.id.layout_no_gps_body);
            layoutMain = findViewById(R.id.layout_main_body);
            layoutGpsOk = findViewById(R.id.layout_gps_ok);
            textViewChronometer = (TextView) findViewById(R.id.text_view_chronometer);

            // A Handler built on the main thread in onCreate makes results arrive on that thread.
            mResultReceiver = new LocationResultReceiver(new Handler());
            mResultReceiver.setReceiver(this);

            checkIfGooglePlayIsOkayAndStartLocation();

        }catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void checkIfGooglePlayIsOkayAndStartLocation() {
        if(isGooglePlayServiceInstalled()){
            startCaptureLocationOrCallOpenGPS();
        }else{
            showDialogToAskUserGooglePlayServiceInstallation();
        }
    }

    private void showDialogToAskUserGooglePlayServiceInstallation() {
        DialogBuilder.createDialogDecision(this, R.string.google_play_asking_installation,
                R.string.google_play_installation_obligatory, R.string.yes, R.string.no, new DialogBuilder.ButtonCallback() {
            @Override
            protected void onPositive(DialogInterface dialog) {
                // The callback passed here dismisses the maps dialog and finishes this activity.
                MapUtils.checkIfMapsIsOk(CaptureLocationServiceActivity.this, false, mapsDialog -> {
                    mapsDialog.dismiss();
                    finish();
                });
            }

            @Override
            protected void onNegative(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        }, false);
    }

    protected boolean isGooglePlayServiceInstalled() {
        return MapUtils.isGooglePlayInstalled(ApplicationContext.getAppContext());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings rechecks GPS whatever the user did there. Returning from the
        // Play services flow reruns the whole check chain. Other request codes are ignored.
        switch (requestCode) {

            case REQUEST_CODE_LOCATION_CAPTURE_FAILED: {
                checkResultLocationQuestionActivity(resultCode);
                break;
            }
            case REQUEST_CODE_ABLE_GPS: {
                startCaptureLocationOrCallOpenGPS();
                break;
            }
            case MapUtils.REQUEST_CODE_GOOGLE_PLAY_SERVICES:{
                checkIfGooglePlayIsOkayAndStartLocation();
                break;
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Stopping the chronometer first keeps a later tick from reporting a failure after
        // success.
        chronometer.stop();
        Location location = resultData.getParcelable("locationKey");
        this.coordinate = createCoordinate(location);

        // With auto-skip, the step runs as soon as a fix arrives. Otherwise the button is rebound
        // to execute the step, and the UI shows the done state.
        if(isAutoSkip()){
            locationStep.executeCurrentStep(coordinate.toString(), CaptureLocationServiceActivity.this);
        }else {
            configureButtonFabActionForExecuteCurrentTask();
        }
        updateUILocationOk();
    }

    private boolean isAutoSkip() {
        return locationStep.isAutoSkip();
    }

    private Coordinate createCoordinate(Location location) {
        Coordinate coordinate = ProcessLocation.createProcessLocation().processLocation(location);
        // Both the captured path and the skip path record the coordinate's string form as the
        // application's typed value.
        ApplicationModel.getOsApplicationInstance().setTypedValue(coordinate.toString());
        return coordinate;
    }

    protected boolean isGPSEnable() {
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

    }

    private void configureButtonFabActionForExecuteCurrentTask() {
        // The lambda reads coordinate at click time, so it uses the latest value assigned.
        buttonFabOk.setOnClickListener((v -> CaptureLocationServiceActivity.this.locationStep
                .executeCurrentStep(coordinate.toString(), CaptureLocationServiceActivity.this)));
    }

    private void configureButtonFabActionForEnableGps() {
        // The result always comes back under REQUEST_CODE_ABLE_GPS, even if the user leaves GPS
        // off, and GPS is checked again then.
        buttonFabOk.setOnClickListener((v -> startActivityForResult( new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),REQUEST_CODE_ABLE_GPS)));
    }

    private void startCaptureLocationOrCallOpenGPS(){
        if (isGPSEnable()){
            updateUIToGetLocation();
            startLocationCapture();
        }else{
            showMessageGPSNotEnable();
        }
    }

    private void showMessageGPSNotEnable() {
        configureButtonFabActionForEnableGps();
        updateUIGPSNotEnabled();
    }


    private void startLocationCapture(){
        startChronometer();
        // Creating the infrastructure with the receiver is what starts delivery to
        // onReceiveResult.
        mLocationInfrastructure = LocationInfrastructure.createLocationInfrastructure(mResultReceiver);
    }

    private void startChronometer(){
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        chronometer.setOnChronometerTickListener((tickedChronometer -> {
            long elapsedMillis = SystemClock.elapsedRealtime() - tickedChronometer.getBase();
            // Integer division truncates. For example, 45,300 ms elapsed gives 60 − 45 = 15 shown,
            // and at 60,000 ms remaining is 0, which triggers the failure path.
            long remaining = REMAINING_TIME_IN_MINUTE - elapsedMillis/MILLISECONDS_PER_SECOND;
            if(remaining > 0){
                textViewChronometer.setText(String.valueOf(remaining));
            }else{
                // Ticks come roughly once a second. The stop inside the failure handler prevents
                // repeated failure handling on later ticks.
                treatLocationCapturedFailed();
            }
        }));
    }

    protected void treatLocationCapturedFailed() {
        // The disposed receiver is replaced by a new one only when the user chooses to try again.
        mResultReceiver.dispose();
        chronometer.stop();
        Intent questionLocation = new Intent(this, LocationQuestionActivity.class);
        startActivityForResult(questionLocation, REQUEST_CODE_LOCATION_CAPTURE_FAILED);
    }

    private void updateUILocationOk() {
        layoutMain.setVisibility(View.GONE);
        layoutGpsOk.setVisibility(View.VISIBLE);
        buttonFabOk.setImageResource(R.drawable.ic_done_white);
        buttonFabOk.setVisibility(View.VISIBLE);
    }

    private void updateUIToGetLocation() {
        layoutMain.setVisibility(View.VISIBLE);
        layoutNoGps.setVisibility(View.GONE);
        // The button is hidden while waiting, so the step cannot be executed before a coordinate
        // exists.
        buttonFabOk.setVisibility(View.GONE);

    }

    private void updateUIGPSNotEnabled() {
        layoutMain.setVisibility(View.GONE);
        layoutNoGps.setVisibility(View.VISIBLE);
        // Only the icon changes here; the click action was rebound to open settings just before
        // this call.
        buttonFabOk.setImageResource(R.drawable.ic_tune_white_48dp);
    }

    private void checkResultLocationQuestionActivity(int resultCode) {
        switch (resultCode) {
            case RESULT_CODE_TRY_AGAIN: {
                // A fresh receiver replaces the disposed one, and the full chain runs again,
                // including a new 60-second countdown.
                mResultReceiver = new LocationResultReceiver(new Handler());
                mResultReceiver.setReceiver(this);
                checkIfGooglePlayIsOkayAndStartLocation();
                break;
            }
            case RESULT_CODE_GO_TO_NEXT_STEP: {
                // A null location is passed, so the step proceeds with whatever coordinate
                // processLocation yields when there is no fix. Other result codes, such as a back
                // press, change nothing.
                this.coordinate = createCoordinate(null);
                locationStep.executeCurrentStep(coordinate.toString(), CaptureLocationServiceActivity.this );
                break;
            }
        }
    }
}
