/*
 * Reports errors to Firebase Crashlytics together with who was signed in and which task was
 * running. logUser sets the stored login and company as the user id. logInformations writes the
 * current task's numbers, variable map and workflow name as a log breadcrumb. saveException calls
 * both of these before recording the exception, so the report carries them; taskNotFound sets only
 * the user id and records a new Exception built from the message. All methods are static and share
 * one Crashlytics instance taken when the class loads.
 */
package com.alteren.osmobile.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.WorkflowRuntime;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;

public class FirebaseCrashlyticsUtils {

    private static final FirebaseCrashlytics firebaseCrashlyticsInstance = FirebaseCrashlytics.getInstance();

    public static void taskNotFound(String message) {
        logUser();
        Exception exception = new Exception(message);
        firebaseCrashlyticsInstance.recordException(exception);
    }

    public static void logUser() {
        AuthenticationRepository authenticationRepository = RepositoryFactory.getInstance().createAuthenticationRepository();
        Authentication authentication = authenticationRepository.retrieveAuthentication();
        // The id starts with a space followed by login and company, so login "u1" and company "c1"
        // give " u1 c1"; when no authentication is stored, a fixed message is used instead.
        String info = (authentication != null) ?
                " " + authentication.getUserLogin() + " " + authentication.getCompany()
                : "Usuário não identificado.";
        firebaseCrashlyticsInstance.setUserId(info);
    }

    public static void logInformations() {
        Task task = null;

        try {
            task = ApplicationModel.getOsApplicationInstance().getTask();
        } catch (Exception e) {
            firebaseCrashlyticsInstance.log(e.getMessage());
        }

        if (task == null) {
            firebaseCrashlyticsInstance.log("Task retornou null.");
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\nactualTaskNumber: " + task.getTaskNumber());
        builder.append("\nactualStepNumber: " + task.getActualStepNumber());
        builder.append("\nworkflowNumber: " + task.getWorkflowNumber());
        builder.append("\nvariableMap: " + task.getVariableMap());

        WorkflowRuntime workflowRuntime = task.getWorkflowRuntime();

        if (workflowRuntime == null) {
            firebaseCrashlyticsInstance.log("WorkflowRuntime retornou null.");
        } else {
            builder.append("\nworkflowName: " + workflowRuntime.getWorkflowName());
        }

        firebaseCrashlyticsInstance.log(builder.toString());
    }

    public static void saveException(Exception e) {
        // Order matters here: the user id and the breadcrumb must be set before recordException so
        // that this report carries them.
        logUser();
        logInformations();
        firebaseCrashlyticsInstance.recordException(e);
    }
}
