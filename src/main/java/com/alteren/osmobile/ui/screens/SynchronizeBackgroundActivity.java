package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

import com.alteren.osmobile.kernel.steps.SynchronizationStep;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

/**
 * Starts the automatic sync service and runs the step at once, without waiting for the sync to
 * finish.
 */
public class SynchronizeBackgroundActivity extends BaseStepActivity<SynchronizationStep> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exceptions are reported; the step still runs if the service fails to start, and the
        // screen is closed if the step itself fails.
        try {
            runAutomaticSynchronizationService();
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
        try {
            getBasicStep().executeCurrentStep(this);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            finish();
        }
    }

    private void runAutomaticSynchronizationService() {
        ServiceManager.getInstance().runAutomaticSynchronizationService();
    }
}
