/*
 * Defines a milestone step shown by MilestoneActivity that stores a value into its variable.
 * Settings come from JSON, from old step data (name and variable name only), or are replaced
 * wholesale through setSettings. When the non-serialized fillVariableAccordingToTitle flag is set,
 * executeCurrentStep ignores the typed value and stores the part of the title after the first
 * colon instead.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.MilestoneActivity;

import java.util.HashMap;

public class MilestoneStep extends BasicStep {

    private Settings settings;

    public MilestoneStep(OldStepData stepData) {
        super(stepData.getId(), MILESTONE, stepData.getSuccessors());

        settings = new Settings();
        settings.setVariable(stepData.getVarName());
        settings.setTitle(stepData.getName());
    }

    public MilestoneStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, MILESTONE, successors);

        this.settings = DataSerializer.getInstance().toObject(json, Settings.class);
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Replaces the whole settings object; title, variable, script and execution read the new one
     * from then on.
     */
    public void setSettings(Settings newSettings) { this.settings = newSettings; }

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
        return MilestoneActivity.class;
    }

    @Override
    public void executeCurrentStep(String value, Context context) {
        // The value from the screen is used only when the title flag is off.
        String typedValue = getTypedValueAccordingToStepTitleOrReturnDefault(value);
        processInstance(settings.getVariable(), typedValue, context);
    }

    private String getTypedValueAccordingToStepTitleOrReturnDefault(String typedValue) {
        return settings.isFillVariableAccordingToTitle() ? getTypedValueAccordingToStepTitle() : typedValue;
    }

    private String getTypedValueAccordingToStepTitle() {
        String title = settings.getTitle();
        // Keeps everything after the first colon: "Stage:Done" gives "Done", "Stage: Done" keeps
        // the leading space, and a title with no colon is returned whole because indexOf gives -1
        // and the substring starts at 0.
        return title.substring( title.indexOf(":")+1 );
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
    }

    public static class Settings {
        private String title;
        private String variable;
        private String script;
        private boolean generateTransition = true;

        /**
         * Ignored by Jackson, so it is false after either constructor and changes only through its
         * setter or setSettings.
         */
        @JsonIgnore
        private boolean fillVariableAccordingToTitle = false;

        public void setFillVariableAccordingToTitle(boolean fillVariableAccordingToTitle) {
            this.fillVariableAccordingToTitle = fillVariableAccordingToTitle;
        }

        public boolean isFillVariableAccordingToTitle() {
            return fillVariableAccordingToTitle;
        }

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public String getScript() {
            return script;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }

    }
}
