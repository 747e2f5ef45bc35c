/*
 * Defines a step that launches another workflow, identified by a numeric id in its settings, and
 * is shown by InnerWorkflowActivity. executeCurrentStep sends an empty comment, which this class
 * reroutes to processInstanceNoVarValue with an empty value. processInstanceSyncTask instead marks
 * the application's current task as waiting and saves it through the task repository. It then
 * processes the instance with a one-entry map from this step's task number to "Waiting".
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.InnerWorkflowActivity;

import java.util.HashMap;
import java.util.Map;

public class InnerWorkflowStep extends BasicStep {

    /**
     * Final and assigned once from JSON; the Settings setters still let callers change its
     * contents.
     */
    private final Settings settings;

    public InnerWorkflowStep(int id, HashMap<String, Integer> successors, String json) {
        super(id, INNER_WORK_FLOW_STEP, successors);

        this.settings = DataSerializer.getInstance().toObject(json, Settings.class);
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return InnerWorkflowActivity.class;
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance("", context);
    }

    public void processInstanceSyncTask(Context context) {
        putTaskAsWaiting();
        Map<String, String> map = new HashMap<String, String>();
        // The key is the task number as text, so task 42 gives the entry "42" -> "Waiting".
        map.put(String.valueOf(this.getTask().getTaskNumber()), "Waiting");

        processInstance(map, context);
    }

    /**
     * Overridden so any string-plus-context call, including the one from executeCurrentStep,
     * passes the string on as the first argument of processInstanceNoVarValue and an empty string
     * as the second.
     */
    @Override
    protected void processInstance(String comment, Context context) {
        processInstanceNoVarValue(comment, "", context);
    }

    public void putTaskAsWaiting() {
        // Changes the task held by ApplicationModel rather than this step's getTask(); the status
        // is set before save so the repository stores the waiting state.
        Task task = ApplicationModel.getOsApplicationInstance().getTask();
        task.setStatus(Task.STATUS_WAITING);

        RepositoryFactory.getInstance().createTaskRepository().save(task);
    }

    @Override
    public String getScript() {
        return this.settings.getScript();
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

    public static class Settings {
        private String script;
        private String title;
        private String description;
        private long workflow;
        private boolean async;
        private boolean wait;
        private final boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public long getWorkflow() {
            return workflow;
        }

        public void setWorkflow(long workflow) {
            this.workflow = workflow;
        }

        public void setWait(boolean wait) {
            this.wait = wait;
        }

        public boolean isWait() {
            return wait;
        }

        public boolean isAsync() {
            return async;
        }

        public void setAsync(boolean async) {
            this.async = async;
        }

        public String getScript() {
            return script;
        }

        /**
         * Always returns true, ignoring the field, so JSON cannot turn transitions off for this
         * step.
         */
        public boolean isGenerateTransition() {
            return true;
        }

    }
}
