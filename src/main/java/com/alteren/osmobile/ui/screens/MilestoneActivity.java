package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.MilestoneStep;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class MilestoneActivity extends BaseStepActivity<MilestoneStep> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.waiting_view);
            MilestoneStep step = getBasicStep();

            // A variable with no value becomes an empty key, so executeCurrentStep never receives
            // null.
            String nextStepKey = getTask().getVariableValue(step.getVariable());
            step.executeCurrentStep(nextStepKey == null ? "" : nextStepKey, this);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    @Override
    protected void putStepTitle() {
        //Do nothing. Milestone has no title
    }

    @Override
    protected void configureActionBar() {
        //Do nothing. Milestone is executed right away and has no title
    }

    @Override
    protected void putTitleOnToolbar() {
        //Do nothing. Milestone has no title
    }

    /**
     * A milestone only branches to the next step, so no schedule operation runs for it.
     */
    @Override
    public boolean shouldExecuteScheduleOperation() {
        return false;
    }
}
