/*
 * Map screen for a distance step. It draws the step's target, follows the user with a marker and
 * the camera, and shows a distance figure. onCreate loads the step, keeps the screen on and, when
 * Maps is usable and GPS is on, requests the map asynchronously. onMapReadyForUse draws the target
 * as a trigger-radius circle around one point or as a polygon with a centre marker, and only then
 * starts location capture. Updates from the base class arrive in onLocationChanged, which
 * refreshes the markers and the distance text. A target that cannot be resolved stops updates and
 * shows the error panel instead of the description.
 */
package com.alteren.osmobile.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.AutoCheckStep;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.DistanceUtils;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class DistanceStepActivity extends BaseStepLocationActivity<AutoCheckStep> implements GoogleMap.CancelableCallback {

    protected TextView textViewDistance;
    protected TextView textViewMessage;
    protected AutoCheckStep autoCheckStep;
    /**
     * Null until the map callback fires. Both markers are created lazily and reused afterwards.
     */
    protected GoogleMap map;
    protected Marker targetMarker;
    protected Marker userMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.auto_check_step_layout);

            autoCheckStep = getBasicStep();

            View button = findViewById(R.id.button_back_to_menu);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextScreen(MainMenuBottomNavigation.class);
                }
            });

            // When Maps is unusable, setup stops here. The back button is already wired so the
            // user can still leave, but the text views stay unset.
            if (!MapUtils.checkIfMapsIsOk(this)) return;

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            textViewMessage = findViewById(R.id.text_view_message_autocheck);
            textViewMessage.setText(R.string.to_proceed_distanciate);
            textViewDistance = findViewById(R.id.text_view_distance);

            verifyGpsAndSetUpMap();
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    @Override
    protected void setUpLocationBroadcastReceiver() {
        // Uses the same Maps check as onCreate, so the location receiver is not set up without a
        // usable map.
        if (!MapUtils.checkIfMapsIsOk(this)) return;
        super.setUpLocationBroadcastReceiver();
    }

    @Override
    protected void startLocationUpdates() {
        // Location updates are not started when the Maps check fails.
        if (!MapUtils.checkIfMapsIsOk(this)) return;
        super.startLocationUpdates();
    }

    protected void setUpMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Drawing waits for this asynchronous callback; until then map is null.
        mapFragment.getMapAsync(createOnMapReadyCallback());
    }

    private OnMapReadyCallback createOnMapReadyCallback() {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onMapReadyForUse(googleMap);
            }
        };
    }

    public void onMapReadyForUse(GoogleMap googleMap) {
        map = googleMap;

        // The map's own toolbar and my-location button are turned off because this screen draws
        // its own user marker and moves the camera itself.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        try {
            List<AutoCheckStep.LatitudeLongitude> targetLocation = autoCheckStep.getTargetLocation();

            // Circle mode uses only the first point. Polygon mode uses every point in list order.
            // An empty list makes get(0) throw, and the generic catch below turns that into the
            // no-target message.
            if (!autoCheckStep.isUsePolygon()) {
                createCircleOptions(new LatLng(
                        targetLocation.get(0).getLat(),
                        targetLocation.get(0).getLng()
                ));
            } else {
                List<LatLng> allLatLngs = new ArrayList<>();
                for (AutoCheckStep.LatitudeLongitude targetLatLng : targetLocation) {
                    allLatLngs.add(new LatLng(
                            targetLatLng.getLat(),
                            targetLatLng.getLng()
                    ));
                }
                createPolygonOptions(allLatLngs);
            }

            // Capture starts only after the target is drawn, so location callbacks find map and
            // targetMarker already set.
            startCaptureLocationIfGpsEnable();
        } catch (AutoCheckStep.TargetNotAvailableException e) {
            stopLocationUpdates();
            showMessageErrorVariableNotFound(e.getTarget());
        } catch (Exception e) {
            stopLocationUpdates();
            showMessageErrorVariableNotFound(null);
        }
    }

    /**
     * The circle's radius is the step's trigger distance in metres, centred on the target marker.
     */
    private void createCircleOptions(LatLng latLng) {
        final CircleOptions circleOptions;
        MarkerOptions targetMarkerOptions = MapUtils.getMarkerTarget(latLng, getString(R.string.target), "");
        targetMarker = map.addMarker(targetMarkerOptions);

        circleOptions = MapUtils.createCircleOptions(this,
                targetMarker.getPosition(), autoCheckStep.getDistanceInMetersToTrigger());

        map.addCircle(circleOptions);
    }

    private void createPolygonOptions(List<LatLng> allLatLngs) {
        final PolygonOptions polygonOptions;

        // The marker goes at the centre computed by DistanceUtils, while the outline uses every
        // point.
        final LatLng centerPolygon = DistanceUtils.retrievePolygonCenter(allLatLngs);

        MarkerOptions targetMarkerOptions = MapUtils.getMarkerTarget(
                centerPolygon,
                this.getString(R.string.target),
                ""
        );
        targetMarker = map.addMarker(targetMarkerOptions);

        polygonOptions = MapUtils.createPolygonOptions(this, allLatLngs);

        map.addPolygon(polygonOptions);
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        String workflowName = autoCheckStep.getWorkflowRuntime().getWorkflowName();
        getSupportActionBar().setTitle(workflowName);
    }

    @Override
    public void onLocationChanged(AutoCheckStep.ChangedLocation result) {
        updateMarkers(result);
        updateTextViewDistance(result.getDistance());
    }

    /**
     * The target is handled before the user marker.
     */
    protected void updateMarkers(AutoCheckStep.ChangedLocation result) {
        updateTargetMarker(result.getTargetLocation());
        updateUserMarker(result.getUserLocation());
    }

    private void updateUserMarker(Location userLocation) {
        LatLng myLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        // The marker is added once and then only moved. The camera animates to zoom 16 over 900
        // ms, reporting to this activity's onFinish and onCancel.
        if (userMarker == null) {
            MarkerOptions myMarkerOptions = MapUtils.getMyMarkerOptions(this, myLatLng);

            userMarker = map.addMarker(myMarkerOptions);
        }

        userMarker.setPosition(myLatLng);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 16), 900, this);
    }

    private void updateTargetMarker(List<Location> locationTarget) {
        // Draws the target only when onMapReadyForUse did not. Once targetMarker exists, later
        // target positions are not redrawn.
        if (targetMarker == null) {
            if (!autoCheckStep.isUsePolygon()) {
                createCircleOptions(new LatLng(
                                locationTarget.get(0).getLatitude(),
                                locationTarget.get(0).getLongitude()
                        )
                );
            } else {
                List<LatLng> allLatLngs = new ArrayList<>();
                for (Location targetLatLng : locationTarget) {
                    allLatLngs.add(new LatLng(
                            targetLatLng.getLatitude(),
                            targetLatLng.getLongitude()
                    ));
                }
                createPolygonOptions(allLatLngs);
            }
        }
    }

    protected void updateTextViewDistance(double currentDistance) {
        // Circle mode shows how much farther the user must move. For example, a 100 m trigger and
        // a current distance of 37 give 63 before rounding. Polygon mode shows the distance value
        // itself.
        if (!autoCheckStep.isUsePolygon()) {
            textViewDistance.setText(String.valueOf(round(
                    autoCheckStep.getDistanceInMetersToTrigger() - currentDistance, 1)
            ));
        } else {
            textViewDistance.setText(String.valueOf(round(
                    currentDistance, 1)
            ));
        }
    }

    private void verifyGpsAndSetUpMap() {
        // With GPS off, no map is requested and the settings dialog is shown instead.
        if (isGPSEnable()) {
            setUpMap();
        } else {
            showErrorGps();
        }
    }

    private void showErrorGps() {
        findViewById(R.id.layout_description).setVisibility(View.GONE);
        // The positive button opens the location settings with request code 1 and then finishes
        // this activity, so no result comes back to this screen.
        DialogBuilder.createDialog(this, getString(R.string.action_settings), "", "",
                getString(R.string.please_enable_gps), new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface dialog1) {
                        super.onPositive(dialog1);

                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callGPSSettingIntent, 1);

                        finish();
                    }
                });

    }

    /**
     * A null name gives the generic message. Otherwise the name is inserted into the formatted
     * string.
     */
    private void showMessageErrorVariableNotFound(String targetName) {
        findViewById(R.id.layout_description).setVisibility(View.GONE);
        findViewById(R.id.layout_error).setVisibility(View.VISIBLE);

        String message = (targetName == null) ? getString(R.string.there_is_no_target) :
                getString(R.string.message_there_is_no_variable_with_location, targetName);

        TextView textViewMessageError = findViewById(R.id.text_view_message_error_no_target);
        textViewMessageError.setText(message);
    }

    /**
     * Camera animation callbacks; they only log.
     */
    @Override
    public void onFinish() {
        Log.i("DATA", "finish animate");
    }

    @Override
    public void onCancel() {
        Log.i("DATA", "cancel animate");
    }

}
