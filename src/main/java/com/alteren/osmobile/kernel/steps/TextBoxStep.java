/*
 * Defines a text-box step of a flow. Its settings come from one of two places: field by field from
 * an OldStepData record, or parsed from a JSON string. The step's title, variable, script and
 * transition flag are all read through that Settings object, so it must be non-null before any of
 * those getters run. The step is shown by TextBoxActivity, and running it passes the entered value
 * to processInstance under the configured variable name.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.TextBoxActivity;

import java.util.HashMap;

public class TextBoxStep extends BasicStep {

    /* serialized to json */
    public static class Settings {
        private String title;
        private String variable;
        /**
         * Defaults to true and has no setter. Neither constructor assigns it directly, so a step
         * built from OldStepData always keeps true.
         */
        private boolean generateTransition = true;
        private boolean required;
        private boolean readOnly;
        private int maxLength;
        private int maxDecimalPlaces;
        private int mask;
        private boolean requireConfirmation;
        private String script;
        private boolean clearOldValue;
        private boolean showDateTime;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isClearOldValue() {
            return clearOldValue;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public int getMaxDecimalPlaces() {
            return maxDecimalPlaces;
        }

        public int getMask() {
            return mask;
        }

        public boolean isRequireConfirmation() {
            return requireConfirmation;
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

        public void setClearOldValue(boolean clearOldValue) {
            this.clearOldValue = clearOldValue;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        public void setMaxDecimalPlaces(int maxDecimalPlaces) {
            this.maxDecimalPlaces = maxDecimalPlaces;
        }

        public void setMask(int mask) {
            this.mask = mask;
        }

        public void setRequireConfirmation(boolean requireConfirmation) {
            this.requireConfirmation = requireConfirmation;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isShowDateTime() {
            return showDateTime;
        }

        public void setShowDateTime(boolean showDateTime) {
            this.showDateTime = showDateTime;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }

    private Settings settings;

    /**
     * Copies only mask, max length, variable, title (taken from the record's name), required and
     * confirmation flags. All other settings keep Java defaults (false, 0 or null), except
     * generateTransition, which stays true.
     */
    public TextBoxStep(OldStepData data) {
        super(data.getId(), 1, data.getSuccessors());
        settings = new Settings();
        settings.setMask(data.getMask());
        settings.setMaxLength(data.getMaxLength());
        settings.setVariable(data.getVarName());
        settings.setTitle(data.getName());
        settings.setRequired(data.isRequired());
        settings.setRequireConfirmation(data.isRequiredConfirmation());
    }

    /**
     * The settings parameter shadows the field, hence this.settings. The string is parsed as JSON
     * into Settings through the shared DataSerializer instance.
     */
    public TextBoxStep(int id, HashMap<String, Integer> successors, String settings) {
        super(id, TEXTBOX, successors);
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Each overriding getter reads Settings, so a null settings object makes them fail.
     */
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
     * The Activity class that displays this step to the user.
     */
    @Override
    public Class<? extends Activity> getStepView() {
        return TextBoxActivity.class;
    }

    @Override
    public void executeCurrentStep(String value, Context context) {
        processInstance(settings.getVariable(), value, context);
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

}
