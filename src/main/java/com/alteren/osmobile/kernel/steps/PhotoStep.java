/*
 * Defines the photo capture step, shown through PhotoCaptureActivity. Both constructors end by
 * deserializing a settings string into Settings. Its JsonAlias annotations also accept the legacy
 * keys "name" and "varName" for title and variable. executeCurrentStep passes the configured
 * variable and the context to processInstance. getTextPhoto reads a task variable whose name is
 * fixed here rather than configured.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.PhotoCaptureActivity;

import java.util.HashMap;

public class PhotoStep extends BasicStep {

    /**
     * Name of the task variable read by getTextPhoto; it does not come from the settings.
     */
    private static final String TEXT_PHOTO = "os_text_photo";

    private Settings settings;

    public PhotoStep(OldStepData stepData) {
        // Delegating means the legacy activity options must already be a serialized Settings
        // string; nothing is built by hand as in the list steps.
        this(stepData.getId(), stepData.getSuccessors(), stepData.getActivityOptions());
    }

    public PhotoStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, PHOTO, successor);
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
        return PhotoCaptureActivity.class;
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance(settings.getVariable(), context);
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
    }

    /**
     * Returns the current task's value for TEXT_PHOTO, independent of settings.variable.
     */
    public String getTextPhoto() {
        return getTask().getVariableValue(TEXT_PHOTO);
    }

    public static class Settings {

        /**
         * Jackson maps any listed key onto this field, so a legacy string using "name" fills the
         * title exactly as "title" would.
         */
        @JsonAlias({"title", "name"})
        private String title;

        @JsonAlias({"variable", "varName"})
        private String variable;

        private boolean allowSelectFromGalery;
        private String script;
        /**
         * isImproveQuality reports false unless the settings set it.
         */
        private boolean improveQuality = false;
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getVariable() {
            return variable;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public boolean isAllowSelectFromGalery() {
            return allowSelectFromGalery;
        }

        public void setAllowSelectFromGalery(boolean allowSelectFromGalery) {
            this.allowSelectFromGalery = allowSelectFromGalery;
        }

        public String getScript() {return script;}

        public void setScript(String script) { this.script = script; }

        public boolean isImproveQuality() {
            return improveQuality;
        }

        public void setImproveQuality(boolean improveQuality) {
            this.improveQuality = improveQuality;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
