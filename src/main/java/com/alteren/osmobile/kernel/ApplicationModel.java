/*
 * Holds the current task, resource and typed value for the whole process, and drives the task
 * forward or back through its workflow steps. The task lives in a static field, and its number is
 * kept in SharedPreferences so getTask can reload it from the repository once the field is empty.
 * The goToNextActivity overloads all funnel into one executeForwardFlow taking route, choice and
 * variable map. That method resolves the current step and hands off to executeCurrentTask, which
 * applies variables, commits the step through TaskManager and calls FlowExecute.getTaskBox. Any
 * failure is reported to Crashlytics and rethrown as RouteActivityException.
 */
package com.alteren.osmobile.kernel;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TaskRepository;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.HashMap;
import java.util.Map;

public final class ApplicationModel {

    private static final String SHARED_PREFERENCES_TASK = "taskSP";

    private static final String SHARED_PREFERENCES_TASK_NUMBER_ATTR = "taskNumber";
    /**
     * Default returned by SharedPreferences when no task number was stored; getTask then leaves
     * the task null.
     */
    private static final int INVALID_TASK_NUMBER = -1;
    private static volatile ApplicationModel applicationModel;
    private static volatile Task task;
    private final TaskRepository taskRepository = RepositoryFactory.getInstance().createTaskRepository();
    private Resource resource;
    private String typedValue;


    private ApplicationModel() {
    }

    /**
     * Created lazily on first access and reused afterwards.
     */
    public static ApplicationModel getOsApplicationInstance() {
        if (applicationModel == null) {
            applicationModel = new ApplicationModel();
        }

        return applicationModel;
    }

    private static void saveTaskNumberAtSharedPreference(Task task) {
        Context context = ApplicationContext.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_TASK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SHARED_PREFERENCES_TASK_NUMBER_ATTR, task.getTaskNumber());
        // apply writes asynchronously, so the number reaches disk after this method returns.
        editor.apply();
    }

    private static int getTaskNumberFromSharedPreference() {
        Context context = ApplicationContext.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_TASK, Context.MODE_PRIVATE);
        return preferences.getInt(SHARED_PREFERENCES_TASK_NUMBER_ATTR, INVALID_TASK_NUMBER);
    }

    public void goToNextActivity(int choice, Context context) throws RouteActivityException {
        // The route stays empty because a non-negative choice skips the route lookup in
        // executeCurrentTask.
        String route = "";
        this.executeForwardFlow(route, choice, null, context);
    }

    public void goToNextActivity(Map<String, String> map, Context context) throws RouteActivityException {
        this.executeForwardFlow(map, context);
    }

    public void goToNextActivity(String route, Context context) throws RouteActivityException {
        this.executeForwardFlow(route, context);
    }

    private void executeForwardFlow(String route, Context context) throws RouteActivityException {
        // A choice of -1 makes executeCurrentTask resolve the successor from the route.
        int choice = -1;
        Map<String, String> map = null;

        this.executeForwardFlow(route, choice, map, context);
    }

    private void executeForwardFlow(Map<String, String> map, Context context) throws RouteActivityException {
        String route = "";
        int choice = -1;
        this.executeForwardFlow(route, choice, map, context);
    }

    public synchronized void executeBackFlow(Context context) throws RouteActivityException {

        try {
            BasicStep step = this.getActualStep();
            // Going back uses the fixed route "back" and never generates a transition.
            executeCurrentTask("back", -1, null, context, step, false  );
        } catch (Exception ex) {
            FirebaseCrashlyticsUtils.saveException(ex);
            throw new RouteActivityException();
        }

    }

    private synchronized void executeForwardFlow(String routeDestination, int choice, Map<String, String> map, Context context) throws RouteActivityException {

        try {
            BasicStep step = this.getActualStep();
            // The step itself decides whether a transition is generated. With no current task,
            // step is null, and the resulting exception surfaces as RouteActivityException.
            executeCurrentTask(routeDestination, choice, map, context, step, step.isGenerateTransition());
        } catch (Exception ex) {
            FirebaseCrashlyticsUtils.saveException(ex);
            throw new RouteActivityException();
        }
    }


    public Task getTask() {
        // Restores the task from the repository by the saved number only while the field is empty;
        // afterwards the cached object is returned.
        if (task == null) {
            int taskNumber = getTaskNumberFromSharedPreference();
            if (taskNumber != INVALID_TASK_NUMBER) {
                task = taskRepository.findTaskByTaskNumber(taskNumber);
            }
        }
        return task;
    }

    private synchronized void executeCurrentTask(String routeDestination, int choice,
            Map<String, String> map, Context context, BasicStep step, boolean isGenerateTransition) throws RouteActivityException {
        try {

            // Variables are applied before commitStep so the commit sees the new values; the same
            // map is also passed to commitStep.
            if (map != null && !map.isEmpty()) {
                updateVariables(map);
            }

            // a negative choice means the successor is resolved from the route
            if (choice < 0) {
                choice = step.getSuccessorByRoute(routeDestination);
            }

            // The committed task replaces the field directly, so SharedPreferences keep whatever
            // number setTask last saved.
            this.task = TaskManager.getInstance().commitStep(getTask(), choice, map, isGenerateTransition);

            FlowExecute.getTaskBox(context);

        } catch (Exception ex) {
            FirebaseCrashlyticsUtils.saveException(ex);
            throw new RouteActivityException();
        }
    }

    private void updateVariables(Map<String, String> map) {
        for (String key : map.keySet()) {
            String value = map.get(key);
            task.setVariable(key, value);
        }
    }

    public void setActualResource(Resource resource) {
        this.resource = resource;
    }

    public Resource getActualResource() {
        return resource;
    }

    public HashMap<String, String> retrieveTaskVariableMap() {
        return getTask().getVariableMap();
    }

    /**
     * Written by scripts through AndroidNativeInteractions.goToRoute.
     */
    public void setTypedValue(String typedValue) {
        this.typedValue = typedValue;
    }

    public String getTypedValue() {
        return this.typedValue;
    }


    public void setTask(Task task) {
        // The number is persisted before the field is set, so the task can be reloaded by getTask
        // after the process restarts.
        saveTaskNumberAtSharedPreference(task);

        this.task = task;
    }

    public BasicStep getActualStep() {
        BasicStep actualStep = null;

        try {
            Task task = getTask();

            if (task != null) {
                int actualStepNumber = task.getActualStepNumber();
                // Loads the workflow runtime onto the task if needed before looking up the step.
                // Any exception is reported and yields null.
                taskRepository.putWorkflowRuntimeAtTaskIfNecessary(task);
                actualStep = task.getWorkflowRuntime().getStepByNumber(actualStepNumber);
            }
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }

        return actualStep;
    }
}
