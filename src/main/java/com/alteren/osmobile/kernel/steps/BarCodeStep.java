/*
 * A barcode-reading step whose settings are parsed from JSON. The second constructor builds it
 * from legacy OldStepData and then overrides the variable with that data's variable name. autoSkip
 * picks the auto-skip screen or the simple screen. The screen supplies the read codes as a map
 * through setReadBuffer, and executeCurrentStep passes that whole map to processInstance.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.BarCodeAutoSkipActivity;
import com.alteren.osmobile.ui.screens.BarCodeSimpleActivity;

import java.util.HashMap;

public class BarCodeStep extends BasicStep {

    private Settings settings;
    /**
     * Starts empty so executeCurrentStep has a map even before any read; setReadBuffer replaces it
     * rather than merging.
     */
    private HashMap<String, String> readBuffer;

    public BarCodeStep(int id, HashMap<String, Integer> successors, String settingsJson) {
        super(id, BARCODE, successors);
        this.readBuffer = new HashMap<String, String>();
        this.settings = DataSerializer.getInstance().toObject(settingsJson, Settings.class);
    }

    public BarCodeStep(OldStepData oldStepData) {
        this(oldStepData.getId(),
                oldStepData.getSuccessors(),
                oldStepData.getActivityOptions());
        // Runs after the delegated constructor has parsed the activity options, so the legacy
        // variable name replaces any variable from that JSON.
        settings.setVariable(oldStepData.getVarName());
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

    public void setReadBuffer(HashMap<String, String> readBuffer) {
        this.readBuffer = readBuffer;
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return settings.isAutoSkip() ? BarCodeAutoSkipActivity.class : BarCodeSimpleActivity.class;
    }

    @Override
    public void executeCurrentStep(Context context) {
        // Passes the whole buffer of read values instead of a single variable and value pair.
        processInstance(readBuffer, context);
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    public static class Settings {

        /**
         * The settings JSON may give the title under either "title" or "name".
         */
        @JsonAlias({"title", "name"})
        private String title;
        private String variable;
        private boolean automaticConfirmation;
        private boolean clearVariable;
        private boolean openCameraAutomatically;
        private boolean autoSkip;
        private String additionalInformation;
        private String script;
        /**
         * Stays true when the settings JSON leaves it out.
         */
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isAutomaticConfirmation() {
            return automaticConfirmation;
        }

        public boolean isClearVariable() { return clearVariable; }

        public boolean isOpenCameraAutomatically() {
            return openCameraAutomatically;
        }

        public boolean isAutoSkip() {
            return autoSkip;
        }

        public String getAdditionalInformation() {
            return additionalInformation;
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

        public void setAutomaticConfirmation(boolean automaticConfirmation) {
            this.automaticConfirmation = automaticConfirmation;
        }

        public void setClearVariable(boolean clearVariable) {
            this.clearVariable = clearVariable;
        }

        public void setOpenCameraAutomatically(boolean openCameraAutomatically) {
            this.openCameraAutomatically = openCameraAutomatically;
        }

        public void setAutoSkip(boolean autoSkip) {
            this.autoSkip = autoSkip;
        }

        public void setAdditionalInformation(String additionalInformation) {
            this.additionalInformation = additionalInformation;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
