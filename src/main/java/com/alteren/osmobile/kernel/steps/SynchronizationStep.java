/*
 * Defines the synchronization step, which has an empty title and two ways into processInstance.
 * executeCurrentStep passes the configured variable, and executeErrorRoute passes the numeric
 * error route held in Settings. The visible flag picks between a foreground and a background
 * synchronization screen. Settings come either from legacy OldStepData, where only the error route
 * and visibility are set, or from a deserialized string.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.SynchronizeActivity;
import com.alteren.osmobile.ui.screens.SynchronizeBackgroundActivity;

import java.util.HashMap;

public class SynchronizationStep extends BasicStep {

    private Settings settings;

    /**
     * Legacy path leaves variable and script null, so executeCurrentStep hands a null variable
     * name to processInstance.
     */
    public SynchronizationStep(OldStepData stepData) {
        super(stepData.getId(), SYNCHRONIZATION, stepData.getSuccessors());

        settings = new Settings();
        settings.setErrorRoute(stepData.getErrorSuccessor());
        settings.setVisible(true);
    }

    public SynchronizationStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, SYNCHRONIZATION, successor);
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
    }

    public Settings getSettings() {
        return this.settings;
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
        // Example: visible true gives SynchronizeActivity, false gives
        // SynchronizeBackgroundActivity. The field starts true in Settings.
        return settings.isVisible()? SynchronizeActivity.class : SynchronizeBackgroundActivity.class;
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance(getVariable(), context);
    }

    /**
     * Passes the int route rather than a variable name, which selects the processInstance overload
     * taking an int. An errorRoute that was never set holds 0.
     */
    public void executeErrorRoute(Context context){
        processInstance(settings.getErrorRoute(), context);
    }


    @Override
    public String getTitle() { return ""; }

    @Override
    public String getScript() { return this.settings.getScript(); }

    public static class Settings {

        private String variable;
        private boolean visible = true;
        private int errorRoute;
        private String script;
        private boolean generateTransition = true;
        /**
         * Read through Settings.isRequired; starts false and has no setter here.
         */
        private boolean required = false;

        public boolean isVisible() {
            return visible;
        }

        public int getErrorRoute() {
            return errorRoute;
        }

        public String getScript() {
            return script;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setErrorRoute(int errorRoute) {
            this.errorRoute = errorRoute;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public String getVariable() {
            return variable;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }

}
