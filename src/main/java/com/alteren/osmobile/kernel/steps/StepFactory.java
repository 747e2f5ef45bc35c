/*
 * Turns a loaded workflow step description into the matching concrete step object. createStep
 * reads the id, routes and raw settings string from the FlowStep. It picks a class by the numeric
 * type code and passes those three values to that class's constructor, so each step class parses
 * its own settings. The class keeps no state.
 */
package com.alteren.osmobile.kernel.steps;

import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.kernel.WorkflowLoader;

import java.util.HashMap;

public class StepFactory {

    /**
     * Private, so the class cannot be instantiated and is used through its static method.
     */
    private StepFactory(){}

    public static BasicStep createStep(WorkflowLoader.FlowStep flowStep){
        BasicStep step = null;

        int stepId = flowStep.getId();
        // The routes map is passed on unchanged as the step's successors.
        HashMap<String, Integer> successors = flowStep.getRoutes();
        String settings = flowStep.getSettings();

        // Unknown step types yield null
        switch (flowStep.getType()) {
            // Codes 13 and 21 to 23 have no case here; a FlowStep of type 22, for instance,
            // returns null.
            case 1:
                step = new TextBoxStep(stepId, successors, settings);
                break;
            case 2:
                step = new OfflineListStep(stepId, successors, settings);
                break;
            case 3:
                step = new DecisionStep(stepId, successors, settings);
                break;
            case 4:
                step = new LocationStep(stepId, successors, settings);
                break;
            case 5:
                step = new InformationStep(stepId, successors, settings);
                break;
            case 6:
                step = new ResourceStep(stepId, successors, settings);
                break;
            case 7:
                step = new SignatureStep(stepId, successors, settings);
                break;
            case 8:
                step = new MilestoneStep(stepId, successors, settings);
                break;
            case 9:
                step = new OnlineListStep(stepId, successors, settings);
                break;
            case 10:
                step = new AdditionalFieldResourceStep(stepId, successors, settings);
                break;
            case 11:
                step = new ServiceCallStep(stepId, successors, settings);
                break;
            case 12:
                step = new SynchronizationStep(stepId, successors, settings);
                break;
            case 14:
                // Example: a FlowStep with type 14 and id 5 yields a PhotoStep with id 5, which
                // deserializes the settings string itself.
                step = new PhotoStep(stepId, successors, settings);
                break;
            case 15:
                step = new BarCodeStep(stepId, successors, settings);
                break;
            case 16:
                step = new FormStep(stepId, successors, settings);
                break;
            // Codes 17 and 18 both build a ScriptExecutionStep. The type code is not among the
            // arguments passed to it.
            case 17:
            case 18:
                step = new ScriptExecutionStep(stepId, successors, settings);
                break;
            case 19:
                step = new BrowserStep(stepId, successors, settings);
                break;
            case 20:
                step = new InnerWorkflowStep(stepId, successors, settings);
                break;
            case 24:
                step = new NFCStep(stepId, successors, settings);
                break;
            case 25:
                step = new DynamicResourceStep(stepId, successors, settings);
                break;
            case 26:
                step = new AutoCheckStep(stepId, successors, settings);
                break;
            case 27:
                step = new InspectionMapStep(stepId, successors, settings);
                break;
        }

        return step;
    }

}
