/*
 * Defines a step that captures the device location, either with a visible screen or in the
 * background depending on its settings. Settings come from JSON or from old step data; old steps
 * are always visible and take their required flag from the old data. executeCurrentStep stores the
 * captured value in the step's variable through processInstance, and isAutoSkip exposes the
 * auto-skip flag to callers.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.CaptureLocationBackgroundActivity;
import com.alteren.osmobile.ui.screens.CaptureLocationServiceActivity;

import java.util.HashMap;

public class LocationStep extends BasicStep {

    private Settings settings;

    public LocationStep(OldStepData stepData) {
        super(stepData.getId(), LOCATION, stepData.getSuccessors());

        settings = new Settings();
        settings.setVariable(stepData.getVarName());
        settings.setTitle(stepData.getName());
        // Forced to true so every old step uses CaptureLocationServiceActivity; autoSkip and
        // script stay at their defaults, false and null.
        settings.setVisible(true);
        settings.setRequired(stepData.isRequired());
    }

    public LocationStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, LOCATION, successors);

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

    /**
     * Delegates straight to the settings; required, by contrast, is reachable only through
     * getSettings.
     */
    public boolean isAutoSkip() {
        return settings.isAutoSkip();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        // visible is false when the JSON omits it, so a JSON step without that key captures in the
        // background.
        return settings.isVisible() ? CaptureLocationServiceActivity.class : CaptureLocationBackgroundActivity.class;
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
        private String variable;
        /**
         * Exposed only through getSettings; this class does not read it.
         */
        private boolean required;
        private boolean visible;
        private boolean autoSkip;
        private String script;
        /**
         * Stays true unless the JSON supplies a value.
         */
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isAutoSkip() {
            return autoSkip;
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

        public void setRequired(boolean required) {
            this.required = required;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setAutoSkip(boolean autoSkip) {
            this.autoSkip = autoSkip;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
