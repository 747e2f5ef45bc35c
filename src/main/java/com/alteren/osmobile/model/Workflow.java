/*
 * Describes a workflow definition: number, version, name, source string, GPS and navigation flags,
 * and an option map that also sets the offline flag. The database layer stores the persisted
 * fields, while tasks and globalScript are marked IgnoreColumn and live only in memory. Ordering
 * puts workflows with navigation off first and then sorts by name, ignoring case. getKeyForCache
 * joins number, name and version into one string key.
 */
package com.alteren.osmobile.model;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;
import com.alteren.osmobile.kernel.WorkflowLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Workflow implements EntitiePersistable, Comparable<Workflow> {

    private static final long serialVersionUID = 3909498860713915590L;
    /**
     * isSerializationTwo looks for these delimiters at the two ends of workflowString.
     */
    private static final char OPEN_CURLY_BRACE = '{';
    private static final char CLOSE_CURLY_BRACE = '}';
    private static final char OPEN_SQUARE_BRACKET = '[';
    private static final char CLOSE_SQUARE_BRACKET = ']';

    private String name;
    private String workflowString;
    private int version;
    @PrimaryKey(autoIncrement = true)
    private Long id;
    private int number;
    private boolean useGps;
    private boolean navigation;
    @SaveAsBytes
    private HashMap<String, String> options = new HashMap<>();
    private boolean offline;
    private String oldMobileScript;
    /**
     * Not persisted; getTasks recreates the list if it is null.
     */
    @IgnoreColumn
    private List<Task> tasks = new ArrayList<Task>();
    @IgnoreColumn
    private WorkflowLoader.GlobalScript globalScript;

    public static final String WORKFLOW_OFFLINE = "model_offline";

    public Workflow() {

    }

    /**
     * options is assigned directly, so offline is not derived here and stays false until
     * setOptions or setOffline runs.
     */
    public Workflow(int number, int version, String workflowString, String name, boolean useGps, boolean navigation, HashMap<String, String> options) {
        this.number = number;
        this.version = version;
        this.workflowString = workflowString;
        this.name = name;
        this.useGps = useGps;
        this.navigation = navigation;
        this.options = options;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public final boolean isNavigation() {
        return navigation;
    }

    public void setNavigation(boolean navigation) {
        this.navigation = navigation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getWorkflowString() {
        return workflowString;
    }

    public void setWorkflowString(String workflowString) {
        this.workflowString = workflowString;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isUseGps() {
        return useGps;
    }

    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    public HashMap<String, String> getOptions() {
        return options;
    }

    /**
     * offline is recomputed from whether the key model_offline is present, whatever its value.
     * options must be non-null because containsKey is called on it.
     */
    public void setOptions(HashMap<String, String> options) {
        this.options = options;
        offline = options.containsKey(WORKFLOW_OFFLINE);
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * True when oldMobileScript was never assigned or was set to null.
     */
    public boolean isOldScriptNull() {
        return oldMobileScript == null;
    }

    public List<Task> getTasks() {
        if (tasks == null) {
            tasks = new ArrayList<Task>();
        }
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    public void setGlobalScript(WorkflowLoader.GlobalScript globalScript) {
        this.globalScript = globalScript;
    }

    public WorkflowLoader.GlobalScript getGlobalScript() {
        return globalScript;
    }

    public String getOldMobileScript() {
        return oldMobileScript;
    }

    public void setOldMobileScript(String oldMobileScript) {
        this.oldMobileScript = oldMobileScript;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Workflow another) {
        // Boolean.compare puts false before true, so a workflow with navigation off sorts ahead of
        // one with it on.
        int compareNavigation = Boolean.compare(this.isNavigation(), another.isNavigation());
        if (compareNavigation != 0) {
            return compareNavigation;
        }
        // Both names are upper-cased before comparing, so "alpha" and "ALPHA" compare equal. Both
        // names must be non-null.
        return this.getName().toUpperCase().compareTo(another.getName().toUpperCase());
    }

    /**
     * True when the source starts with [ or { and ends with ] or }, in any pairing. workflowString
     * must be non-null and non-empty, because its first and last characters are read directly.
     */
    public boolean isSerializationTwo() {
        String stringToDeserialize = getWorkflowString();
        char firstChar = stringToDeserialize.charAt(0);
        char lastChar = stringToDeserialize.charAt(stringToDeserialize.length() - 1);

        return (firstChar == OPEN_SQUARE_BRACKET || firstChar == OPEN_CURLY_BRACE) &&
                (lastChar ==  CLOSE_SQUARE_BRACKET || lastChar == CLOSE_CURLY_BRACE);

    }

    /**
     * int + String + int builds text: number 12, name "Form" and version 3 give "12Form3", and a
     * null name contributes "null".
     */
    public String getKeyForCache() {
        return number+name+version;
    }
}
