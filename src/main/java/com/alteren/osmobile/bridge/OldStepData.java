/*
 * Immutable holder for the fields of one legacy model step, filled once through the constructor
 * and then read by the step classes through getters. Several constructor arguments are accepted
 * but not stored, so the constructor can take the loader's full record list while each step sees
 * only the fields it uses. No value is checked or copied: nulls and arrays pass through as given.
 */
package com.alteren.osmobile.bridge;

import java.util.HashMap;

/**
 * The fields of one step of a legacy model text, as ModelLoader collects them. The sync, send,
 * reset, check list, script, entry point, quantity and not-editable records are read by the loader
 * but no step uses them.
 */
public class OldStepData {

    private final HashMap<String, Integer> successors;
    private final String[] options;
    private final String name;
    private final String varName;
    private final String activityOptions;
    private final int activityType;
    private final int id;
    private final boolean required;
    private final boolean useDefaultTitle;
    private final int maxLength;
    private final int mask;
    private final boolean multiple;
    private final int errorSuccessor;
    private final String json;

    /**
     * The synchronize, sendVar, reset, checkList, script, entryPoint, quantity and notEditable
     * arguments are dropped here, so no getter can return them.
     */
    public OldStepData(HashMap<String, Integer> successors, String[] options, String name, String varName,
                       String activityOptions, int activityType, int id, boolean required, boolean synchronize,
                       boolean sendVar, boolean reset, boolean useDefaultTitle, int maxLength, int mask,
                       boolean multiple, HashMap<String, String> checkList, int errorSuccessor, String script,
                       int entryPoint, int quantity, boolean notEditable, String json) {
        this.successors = successors;
        this.options = options;
        this.name = name;
        this.varName = varName;
        this.activityOptions = activityOptions;
        this.activityType = activityType;
        this.id = id;
        this.required = required;
        this.useDefaultTitle = useDefaultTitle;
        this.maxLength = maxLength;
        this.mask = mask;
        this.multiple = multiple;
        this.errorSuccessor = errorSuccessor;
        this.json = json;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this step's successors
     * for every other reader; keys are strings and values are ints taken from the legacy text.
     */
    public HashMap<String, Integer> getSuccessors() {
        return successors;
    }

    /**
     * The array is shared, not copied, so writes to it are seen by every later reader.
     */
    public String[] getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }

    public String getVarName() {
        return varName;
    }

    public String getActivityOptions() {
        return activityOptions;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getId() {
        return id;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isUseDefaultTitle() {
        return useDefaultTitle;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMask() {
        return mask;
    }

    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Kept apart from the successors map, so it is read only by code that asks for it directly.
     */
    public int getErrorSuccessor() {
        return errorSuccessor;
    }

    public String getJson() {
        return json;
    }

    /**
     * The legacy format has no record for a confirmation, so legacy steps never ask for one.
     */
    public boolean isRequiredConfirmation() {
        return false;
    }
}
