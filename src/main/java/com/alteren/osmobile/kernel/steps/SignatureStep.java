/*
 * Defines the signature capture step, shown through SignatureActivity. Both constructors end by
 * deserializing a settings string. The legacy one passes the activity options of an OldStepData,
 * and the JsonAlias annotations let that string name the title "name" and the variable "varName".
 * executeCurrentStep hands the configured variable and the context to processInstance.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.SignatureActivity;

import java.util.HashMap;

public class SignatureStep extends BasicStep {

    private Settings settings;

    public SignatureStep(OldStepData stepData) {
        // The legacy activity options must already be a serialized Settings string, since they go
        // through the same deserialization as the second constructor.
        this(stepData.getId(), stepData.getSuccessors(), stepData.getActivityOptions());
    }

    public SignatureStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, SIGNATURE, successor);
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
    }

    public Settings getSettings() {
        return this.settings;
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
        return SignatureActivity.class;
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance(settings.getVariable(), context);
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
    }

    public static class Settings {

        @JsonAlias({"title", "name"})
        private String title;

        @JsonAlias({"variable", "varName"})
        private String variable;
        private String script;
        /**
         * Starts true with no setter here, so the step reports generating a transition unless the
         * deserializer assigns false.
         */
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public String getScript() {return script;}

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
