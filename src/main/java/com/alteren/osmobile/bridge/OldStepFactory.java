package com.alteren.osmobile.bridge;

import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.kernel.Constants;
import com.alteren.osmobile.kernel.steps.BarCodeStep;
import com.alteren.osmobile.kernel.steps.BrowserStep;
import com.alteren.osmobile.kernel.steps.DecisionStep;
import com.alteren.osmobile.kernel.steps.FormStep;
import com.alteren.osmobile.kernel.steps.InformationStep;
import com.alteren.osmobile.kernel.steps.LocationStep;
import com.alteren.osmobile.kernel.steps.MilestoneStep;
import com.alteren.osmobile.kernel.steps.OfflineListStep;
import com.alteren.osmobile.kernel.steps.PhotoStep;
import com.alteren.osmobile.kernel.steps.ResourceStep;
import com.alteren.osmobile.kernel.steps.SignatureStep;
import com.alteren.osmobile.kernel.steps.SynchronizationStep;
import com.alteren.osmobile.kernel.steps.TextBoxStep;

/**
 * Maps the activity type of a legacy model step to its step class. The legacy types use the same
 * codes as the JSON model; a type without a legacy constructor yields null.
 */
public class OldStepFactory implements Constants {

    private OldStepFactory() {}

    public static BasicStep createStep(OldStepData stepData) {
        switch (stepData.getActivityType()) {
            case TEXTBOX:
                return new TextBoxStep(stepData);
            case OFFLINE_LIST:
                return new OfflineListStep(stepData);
            case DECISION:
                return new DecisionStep(stepData);
            case LOCATION:
                return new LocationStep(stepData);
            case INFORMATION:
                return new InformationStep(stepData);
            case RESOURCE:
                // The legacy title record names the resource; the title comes from the options.
                return new ResourceStep(stepData, stepData.getName());
            case SIGNATURE:
                return new SignatureStep(stepData);
            case MILESTONE:
                return new MilestoneStep(stepData);
            case SYNCHRONIZATION:
                return new SynchronizationStep(stepData);
            case PHOTO:
                return new PhotoStep(stepData);
            case BARCODE:
                return new BarCodeStep(stepData);
            case GRID:
                return new FormStep(stepData);
            case BROWSER:
                return new BrowserStep(stepData);
            default:
                return null;
        }
    }
}
