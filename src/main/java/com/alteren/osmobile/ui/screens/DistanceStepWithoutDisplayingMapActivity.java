/*
 * Runs the same distance step without a map. It shows the trigger distance first, then on each
 * location update shows the trigger minus the distance the step computes. Each onStart checks GPS.
 * With GPS on, it confirms the target can be resolved before starting location capture. A missing
 * target switches to the error panel. The GPS dialog opens the location settings with request code
 * 1, and onActivityResult for that code reruns onResume.
 */
package com.alteren.osmobile.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.AutoCheckStep;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class DistanceStepWithoutDisplayingMapActivity extends BaseStepLocationActivity<AutoCheckStep> {

    protected TextView textViewDistance;
    protected TextView textViewMessage;
    protected AutoCheckStep autoCheckStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.auto_check_step_without_displaying_map);

            autoCheckStep = getBasicStep();

            View button = findViewById(R.id.button_back_to_menu);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextScreen(MainMenuBottomNavigation.class);
                }
            });

            textViewMessage = findViewById(R.id.text_view_message_autocheck);
            textViewMessage.setText(R.string.to_proceed_distanciate);
            textViewDistance = findViewById(R.id.text_view_distance);
            // Shows the full trigger distance before any location fix arrives.
            textViewDistance.setText(String.valueOf(autoCheckStep.getDistanceInMetersToTrigger()));

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        String workflowName = autoCheckStep.getWorkflowRuntime().getWorkflowName();
        getSupportActionBar().setTitle(workflowName);
    }

    @Override
    protected void onLocationChanged(AutoCheckStep.ChangedLocation result) {
        // The step computes the distance from the user and target locations, unlike the map
        // screen, which uses the distance carried in the result.
        double currentDistanceNeeded = autoCheckStep
                .calculateDistanceNeeded(result.getUserLocation(), result.getTargetLocation());
        updateTextViewDistance(currentDistanceNeeded);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen checks GPS and the target again.
        if (!isGPSEnable()) {
            showErrorGps();
        } else {
            // check that the target is available before capturing the location
            verifyIfTargetNotAvailable();
        }
    }

    protected void updateTextViewDistance(double currentDistanceNeeded) {
        // For example, a 50 m trigger and 12 m needed display 38 before rounding.
        textViewDistance.setText(String.valueOf(round(
                autoCheckStep.getDistanceInMetersToTrigger() - currentDistanceNeeded, 1)));
    }

    public void showErrorGps() {
        findViewById(R.id.layout_description).setVisibility(View.GONE);
        DialogBuilder.createDialog(this, getString(R.string.action_settings), "", "",
                getString(R.string.please_enable_gps), new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface dialog) {
                        super.onPositive(dialog);

                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callGPSSettingIntent, 1);

                        finish();
                    }
                });
    }

    private void verifyIfTargetNotAvailable() {
        try {
            // The result is ignored. The call only lets TargetNotAvailableException surface before
            // capture starts, and other exceptions are not caught here.
            autoCheckStep.getTargetLocation();

            startCaptureLocationIfGpsEnable();

        } catch (AutoCheckStep.TargetNotAvailableException e) {
            showMessageErrorVariableNotFound(e.getTarget());
        }
    }

    private void showMessageErrorVariableNotFound(String targetName) {
        findViewById(R.id.layout_description).setVisibility(View.GONE);
        findViewById(R.id.layout_error).setVisibility(View.VISIBLE);

        // A null target name gives the generic text. Otherwise the name is formatted into the
        // message.
        String message = (targetName == null) ? getString(R.string.there_is_no_target) :
                getString(R.string.message_there_is_no_variable_with_location, targetName);

        TextView textViewMessageError = findViewById(R.id.text_view_message_error_no_target);
        textViewMessageError.setText(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the location-settings request made by showErrorGps. Here onResume is called
        // directly.
        if (requestCode == 1) {
            onResume();
        }
    }

}
