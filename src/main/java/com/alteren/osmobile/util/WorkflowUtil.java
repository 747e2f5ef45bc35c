package com.alteren.osmobile.util;

/**
 * A workflow that has a new version is taken to carry NEW_VERSION_TEXT in its name; the code
 * names no marker, so this one is assumed.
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
