/*
 * Headless variant of location capture: it shows a waiting view and starts the location
 * infrastructure directly. It skips the parent's Play services check, GPS check and countdown. The
 * first location received is stored as the typed value and executes the step. Later results are
 * ignored.
 */
package com.alteren.osmobile.ui.screens;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.location.LocationInfrastructure;
import com.alteren.osmobile.location.LocationResultReceiver;
import com.alteren.osmobile.location.ProcessLocation;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class CaptureLocationBackgroundActivity extends CaptureLocationServiceActivity implements LocationResultReceiver.Receiver {

    /**
     * Volatile and read inside a synchronized method, so once set, later results on any thread
     * return immediately.
     */
    private volatile boolean stopCapturing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.waiting_view);
            mResultReceiver = new LocationResultReceiver(new Handler());
            mResultReceiver.setReceiver(this);
            locationStep = getBasicStep();
            mLocationInfrastructure = LocationInfrastructure.createLocationInfrastructure(mResultReceiver);
        }catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    @Override
    public synchronized void onReceiveResult(int resultCode, Bundle resultData){
        if(stopCapturing){
            return;
        }
        // The flag is raised before processing, so a second result arriving during this call is
        // discarded.
        stopCapturing = true;
        Location location = resultData.getParcelable("locationKey");
        coordinate = ProcessLocation.createProcessLocation().processLocation(location);

        ApplicationModel.getOsApplicationInstance().setTypedValue(coordinate.toString());
        if(locationStep!= null) {
            locationStep.executeCurrentStep(coordinate.toString(), this);
        }else{
            goToMainMenu();
        }
    }

    @Override
    protected void putStepTitle() {

    }
}
