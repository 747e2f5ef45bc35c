/*
 * Workflow step whose settings arrive as a serialized string and are turned into a Settings object
 * once, in the constructor. The title, variable, transition flag and script getters all read from
 * that object. executeCurrentStep runs the script on an AsyncTask worker thread. Back on the main
 * thread it reports a failure through the step screen and always moves the workflow on through
 * verifyRoute.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.BaseStepActivity;
import com.alteren.osmobile.ui.screens.ScriptExecutionActivity;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.HashMap;

/**
 * Script step for type codes 17 and 18. BasicStep never runs the script of this type; the step's
 * screen runs it here, and the route is then the one the script chose with pbLib.goToRoute, or
 * the default route.
 */
public class ScriptExecutionStep extends BasicStep {

    private Settings settings;

    public ScriptExecutionStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, SCRIPT_EXECUTION, successor);
        // The settings are parsed once, here. Every later getter reads this object, so a changed
        // settings string only takes effect in a new step.
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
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
        return ScriptExecutionActivity.class;
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    /**
     * The script runs off the main thread. A failing script is reported and the workflow still
     * goes on.
     */
    @Override
    public void executeCurrentStep(final Context context) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread. The task
        // keeps the context reachable until it finishes.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // A step with no script runs nothing and still counts as a success.
                    if (getScript() != null) {
                        executeScript(getScript());
                    }
                    return true;
                } catch (Exception e) {
                    FirebaseCrashlyticsUtils.saveException(e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Only a BaseStepActivity can show the error message. With any other Context the
                // failure is just logged.
                if (!success && context instanceof BaseStepActivity) {
                    ((BaseStepActivity) context).showMessageError(R.string.error_execute_java_script);
                }
                // Routing happens whether or not the script succeeded, so a failing script does
                // not stall the task.
                processInstanceWithJustRoute(verifyRoute(), context);
            }
        }.execute();
    }

    /**
     * Has no setters, so its fields are filled only by the deserializer.
     */
    public static class Settings {

        private String title;
        private String variable;
        private String script;
        /**
         * Starts as true, and only the deserializer can change it.
         */
        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public String getScript() {
            return script;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
