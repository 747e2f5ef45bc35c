/*
 * Stores Workflow records through the BaseDAOOS base class as a shared instance, maps their fields
 * to columns, and turns stored workflows into WorkflowRuntime objects. For the expandable list, a
 * join query returns each non-navigation workflow that has at least one task. The task repository
 * then attaches that workflow's sorted tasks, workflows whose task lookup comes back empty are
 * dropped, the rest are sorted, and navigation workflows are appended after them. Runtime loading
 * goes through WorkflowRuntimeCache, so a workflow is parsed only on a cache miss, with the parser
 * chosen by the workflow's serialization flag.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lvc.database.ReflectionException;
import com.lvc.database.util.DataSerializerByte;
import com.alteren.osmobile.bridge.ModelLoader;
import com.alteren.osmobile.kernel.WorkflowLoader;
import com.alteren.osmobile.kernel.WorkflowRuntime;
import com.alteren.osmobile.kernel.WorkflowRuntimeCache;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WorkflowDAO extends BaseDAOOS<Workflow> implements WorkflowRepository {

    /**
     * Set by getInstance on first use and returned on every later call, ignoring the Context
     * passed then.
     */
    private static volatile WorkflowDAO instance;
    private static final String ABTM_APP_ID = "com.alteren.osmobile.abtm";

    public WorkflowDAO(Context ctx){
        super(ctx);
    }

    public static WorkflowDAO getInstance(Context ctx) {
        if(instance == null) {
            instance = new WorkflowDAO(ctx);
        }
        return instance;
    }

    @Override
    public Class<Workflow> getEntityClass() {
        return Workflow.class;
    }

    @Override
    public List<Workflow> retrieveAll() {
        return getAllElements();
    }

    private List<Workflow> retrieveAllWorkflowsWithBindTasks() {
        // Sorting uses Workflow's natural order, after generateValidModels has dropped workflows
        // whose task list came back empty.
        List<Workflow> workflows = generateValidModels(retrieveWorkflowsWithTask());
        Collections.sort(workflows);
        return workflows;
    }

    public List<Workflow> retrieveWorkflowsWithTask() {
        // Joins each workflow to its tasks and groups by workflow number, so a non-navigation
        // workflow yields one row if it has any task and no row otherwise.
        String SQL =    "SELECT * " +
                        "FROM Workflow " +
                        "INNER JOIN Task " +
                        "ON Workflow.number = Task.workflowNumber " +
                        "WHERE navigation = ? " +
                        "GROUP BY WorkFlow.number";
        String[] params =   {
                                "0"
                            };
        return getElementsRawQuery(SQL, params);
    }

    @Override
    public List<Workflow> getAllWorkflowToExpandList() {
        List<Workflow> models = retrieveAllWorkflowsWithBindTasks();
        // Navigation workflows are appended after the sorted task-bearing ones, in the order the
        // query returns them, and are not sorted with the rest.
        models.addAll(retrieveNavigationWorkflows());
        return models;
    }

    private List<Workflow> generateValidModels(List<Workflow> workflowsWithTask) {
        // Obtained once and reused for every workflow in the loop.
        TaskRepository taskRepository = RepositoryFactory.getInstance().createTaskRepository();

        List<Workflow> returnWorkflows = new ArrayList<Workflow>();

        for (Workflow workflow : workflowsWithTask) {
            bindTaskAndWorflow(workflow, returnWorkflows, taskRepository);
        }

        return returnWorkflows;
    }

    private void bindTaskAndWorflow(Workflow workflow, List<Workflow> returnWorkflows, TaskRepository taskRepository) {
        // Navigation workflows are kept unchanged. Any other workflow is kept only if it has
        // tasks, and those tasks are sorted and attached to it.
        if (!workflow.isNavigation()) {

            int workflowNumber = workflow.getNumber();
            List<Task> tasks = new ArrayList<Task>();
            // If the task lookup throws, the exception is reported through
            // FirebaseCrashlyticsUtils and the empty list remains, so only that workflow is
            // dropped instead of the whole list failing.
            try {
                tasks = taskRepository.findTasksByWorkflow(workflowNumber);
            } catch (Exception e) {
                FirebaseCrashlyticsUtils.saveException(e);
            }

            if (!tasks.isEmpty()) {
                Collections.sort(tasks);
                workflow.setTasks(tasks);
                returnWorkflows.add(workflow);
            }
        } else {
            returnWorkflows.add(workflow);
        }
    }

    @Override
    public Workflow findWorkflowByWorkflowNumber(int workflowNumber) {

        // Returns the first row with this number, or null when none exists.
        List<Workflow> tempWorkflows = getElements("number = ?", new String[] { String.valueOf(workflowNumber) });

        if(!tempWorkflows.isEmpty()){
            return tempWorkflows.get(0);
        }
        else {
            return null;
        }
    }

    @Override
    public HashMap<Integer, Integer> retrieveWorkflowVersions() {
        List<Workflow> workflows = retrieveAll();

        HashMap<Integer, Integer> hashWorkflowTable = new HashMap<Integer, Integer>();
        // Maps number to version; when two rows share a number, the later one overwrites the
        // earlier, e.g. (5, 2) then (5, 3) leaves 5 mapped to 3.
        for (Workflow workflow : workflows) {
            hashWorkflowTable.put(workflow.getNumber(), workflow.getVersion());
        }

        return hashWorkflowTable;
    }

    @Override
    public WorkflowRuntime findWorkflowRuntimeByWorkflowNumber(int workflowNumber) {
        List<Workflow> tempModels = getElements("number = ?", new String[] { String.valueOf(workflowNumber) });

        if(!tempModels.isEmpty()){
            // fixSteps runs on every call, including when loadWorkflow returns a cached runtime;
            // findNavigationWorkflowByName returns its runtime without calling it.
            WorkflowRuntime workflowRuntime = loadWorkflow(tempModels.get(0));
            workflowRuntime.fixSteps();
            return workflowRuntime;
        }else{
            return null;
        }
    }

    private WorkflowRuntime loadWorkflow(Workflow workflow) {
        Log.i("LOAD", "Loading workflow");

        // A cache hit returns at once and skips both parsers. On a miss, the parsed runtime is
        // stored under this workflow for later calls.
        WorkflowRuntime workflowRuntime = WorkflowRuntimeCache.getInstance().get(workflow);

        if(workflowRuntime != null) {
            return workflowRuntime;
        }

        // The serialization flag picks the parser: WorkflowLoader is given the whole Workflow,
        // while ModelLoader is built from its workflowString.
        if (workflow.isSerializationTwo()) {
            WorkflowLoader workflowLoader = new WorkflowLoader();
            workflowRuntime = workflowLoader.loadWorkflow(workflow);
        } else {
            ModelLoader modelLoader = new ModelLoader(workflow.getWorkflowString());
            workflowRuntime = modelLoader.loadModel(workflow);
        }

        WorkflowRuntimeCache.getInstance().put(workflow, workflowRuntime);
        return workflowRuntime;
    }

    @Override
    public WorkflowRuntime findNavigationWorkflowByName(String name) {
        // Only rows with navigation = 1 match. If several rows share the name, the first is
        // loaded; if none match, the result is null.
        List<Workflow> models = getElements("name = ? and navigation = ?", new String[] { name,  "1" });
        if(models.isEmpty()){
            return null;
        } else {
            return loadWorkflow(models.get(0));
        }
    }

    @Override
    public List<Workflow> retrieveNavigationWorkflows() {
        return getElements("navigation = ?", new String[]{"1"});
    }

    @Override
    public List<Workflow> retrieveOfflineWorkflows() {
        // Selects non-navigation workflows flagged as offline; generateContentValues stores both
        // flags as booleans, kept by SQLite as 0 or 1.
        return getElements("navigation = ? and offline = ?", new String[]{"0", "1"});
    }

    @Override
    public ContentValues generateContentValues(Workflow entitie, boolean ignorePrimaryKey) throws ReflectionException {
        ContentValues values = new ContentValues();

        // id is written only when ignorePrimaryKey is false. options is stored as a serialized
        // blob and the flags as booleans, which cursorToEntitie reads back as integers above zero.
        if (!ignorePrimaryKey) {
            values.put("id", entitie.getId());
        }
        values.put("number", entitie.getNumber());
        values.put("version", entitie.getVersion());
        values.put("workflowString", entitie.getWorkflowString());
        values.put("name", entitie.getName());
        values.put("useGps", entitie.isUseGps());
        values.put("navigation", entitie.isNavigation());
        values.put("offline", entitie.isOffline());
        values.put("options", DataSerializerByte.toByte(entitie.getOptions()));
        values.put("oldMobileScript", entitie.getOldMobileScript());

        return values;
    }

    @Override
    public Workflow cursorToEntitie(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {

        int columnIndexOfId = cursor.getColumnIndex("id");
        int columnIndexOfNumber = cursor.getColumnIndex("number");
        int columnIndexOfVersion = cursor.getColumnIndex("version");
        int columnIndexOfWorkflowString = cursor.getColumnIndex("workflowString");
        int columnIndexOfName = cursor.getColumnIndex("name");
        int columnIndexOfUseGps = cursor.getColumnIndex("useGps");
        int columnIndexOfNavigation = cursor.getColumnIndex("navigation");
        int columnIndexOfOffline = cursor.getColumnIndex("offline");
        int columnIndexOfOptions = cursor.getColumnIndex("options");
        int columnIndexOfOldMobileScript = cursor.getColumnIndex("oldMobileScript");

        Long id = cursor.getLong(columnIndexOfId);
        int number = cursor.getInt(columnIndexOfNumber);
        int version = cursor.getInt(columnIndexOfVersion);
        String workflowString = cursor.getString(columnIndexOfWorkflowString);
        String name = cursor.getString(columnIndexOfName);
        boolean useGps = cursor.getInt(columnIndexOfUseGps) > 0;
        boolean navigation = cursor.getInt(columnIndexOfNavigation) > 0;
        boolean offline = cursor.getInt(columnIndexOfOffline) > 0;
        String oldMobileScript = cursor.getString(columnIndexOfOldMobileScript);
        byte[] byteOptions = cursor.getBlob(columnIndexOfOptions);
        // Unchecked cast: the blob must hold a HashMap<String, String> written by
        // DataSerializerByte.toByte, as generateContentValues writes it.
        HashMap<String, String> options = (HashMap<String, String>) DataSerializerByte.toObject(byteOptions);

        Workflow workflow = new Workflow();

        workflow.setId(id);
        workflow.setNumber(number);
        workflow.setVersion(version);
        workflow.setWorkflowString(workflowString);
        workflow.setName(name);
        workflow.setUseGps(useGps);
        workflow.setNavigation(navigation);
        workflow.setOffline(offline);
        workflow.setOptions(options);
        workflow.setOldMobileScript(oldMobileScript);

        return workflow;
    }

}
