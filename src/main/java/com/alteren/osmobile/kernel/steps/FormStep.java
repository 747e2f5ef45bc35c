/*
 * Defines a form step whose definition is kept as a raw JSON string rather than parsed, and which
 * FormActivity displays. Values edited on the form are handed in through setUpdateVars and sent by
 * executeCurrentStep as a map to processInstance, so setUpdateVars must run before execution for
 * any values to be sent.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.FormActivity;

import java.util.HashMap;

public class FormStep extends BasicStep {

    private Settings settings;
    private HashMap<String, String> updateVars;

    public FormStep(OldStepData stepData) {
        this(stepData.getId(), stepData.getSuccessors(), stepData.getJson());
    }

    public FormStep(int id, HashMap<String, Integer> successors, String json) {
        // The step registers with type GRID, matching the getGrids accessor name for the stored
        // forms.
        super(id, GRID, successors);

        this.settings = new Settings();
        // The JSON is stored unparsed; consumers read it back through getSettings().getGrids().
        this.settings.forms = json;

        // Starts empty so executing before setUpdateVars sends an empty map rather than null.
        this.updateVars = new HashMap<String, String>();
    }

    @Override
    public String getTitle() {
        // Method not necessary
        return "";
    }

    @Override
    public String getVariable() {
        // Method not necessary
        return "";
    }

    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return FormActivity.class;
    }

    public void setUpdateVars(HashMap<String, String> updateVars) {
        this.updateVars = updateVars;
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance(this.updateVars, context);
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    public static class Settings {
        private String forms;
        private String script;
        private boolean generateTransition = true;

        public String getGrids() {
            return forms;
        }

        public String getScript() {
            return script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
