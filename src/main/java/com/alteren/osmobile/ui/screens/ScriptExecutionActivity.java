package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.ScriptExecutionStep;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

/**
 * Screen of the script step. It has no input: it waits while the step's script runs.
 */
public class ScriptExecutionActivity extends BaseStepActivity<ScriptExecutionStep> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.waiting_view);
            getBasicStep().executeCurrentStep(this);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }
}
