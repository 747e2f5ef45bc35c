/*
 * Defines a step that lists entries of a named dynamic resource in DynamicResourceList. It has
 * only a JSON constructor, so its settings always come from DataSerializer. executeCurrentStep
 * stores the value picked on screen into the step's variable through processInstance.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.DynamicResourceList;

import java.util.HashMap;

public class DynamicResourceStep extends BasicStep {

    private Settings settings;

    public DynamicResourceStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, DYNAMIC_RESOURCE_STEP, successors);

        this.settings = DataSerializer.getInstance().toObject(json, Settings.class);
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public String getTitle() {
        return settings.getTitle();
    }

    @Override
    public String getVariable() {
        return settings.getVariable();
    }

    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return DynamicResourceList.class;
    }

    @Override
    public void executeCurrentStep(String value, Context context) {
        processInstance(settings.getVariable(), value, context);
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
    }

    public static class Settings {
        private String title;
        /**
         * Jackson reads this field from the JSON key SDRName rather than resourceName, so renaming
         * the field does not change the expected key but changing the annotation does.
         */
        @JsonProperty("SDRName")
        private String resourceName;
        /**
         * Read nowhere in this class; callers reach it through getSettings.
         */
        private String informationDetail;
        private String variable;
        private String script;
        /**
         * Stays true when the JSON omits the key, and isGenerateTransition then reports true.
         */
        private boolean generateTransition = true;

        public String getVariable() {
            return variable;
        }

        public String getResourceName() {
            return resourceName;
        }

        public String getTitle() {
            return title;
        }

        public String getInformationDetail() {
            return informationDetail;
        }

        public String getScript() {
            return script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
