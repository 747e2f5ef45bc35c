package com.alteren.osmobile.util;

/**
 * The server marks a workflow that has a new version by appending NEW_VERSION_TEXT to its name.
 */
public class WorkflowUtil {

    private static final String NEW_VERSION_TEXT = "(new version)";

    public static boolean isThereNewVersionForThisWorkflow(String workflowName) {
        return workflowName != null && workflowName.contains(NEW_VERSION_TEXT);
    }

    public static String removeNewVersionTextOfWorkflowName(String workflowName) {
        return workflowName.replace(NEW_VERSION_TEXT, "").trim();
    }
}
