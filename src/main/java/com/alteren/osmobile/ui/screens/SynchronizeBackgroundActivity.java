package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

import com.alteren.osmobile.kernel.steps.SynchronizationStep;
import com.alteren.osmobile.service.ServiceManager;

/**
 * Starts the automatic sync service and runs the step at once, without waiting for the sync to
 * finish.
 */
public class SynchronizeBackgroundActivity extends BaseStepActivity<SynchronizationStep> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exceptions are discarded and not reported, so a failure leaves this screen open.
        try {
            runAutomaticSynchronizationService();
            getBasicStep().executeCurrentStep(this);
        } catch (Exception e) { }
    }

    private void runAutomaticSynchronizationService() {
        ServiceManager.getInstance().runAutomaticSynchronizationService();
    }
}
