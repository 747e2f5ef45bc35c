/*
 * Stores Task records through BaseDAOOS and answers the app's task queries by status, step number,
 * workflow, task number and stored location. Numeric filters are sent as bound string arguments,
 * and a list of task numbers becomes an IN clause with one placeholder per number. Related data
 * lives in repositories from RepositoryFactory: reads by task number attach the workflow runtime,
 * and delete and deleteTasks also remove the tasks' global variables. The ableToQueryByLocation
 * flag cleared by putTasksNotEligibleToQueryByLocation is the one the background location query
 * filters on.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;

import com.lvc.database.AndroidDataBaseException;
import com.alteren.osmobile.model.Task;

import java.util.Collections;
import java.util.List;

public class TaskDAO extends BaseDAOOS<Task> implements TaskRepository {

    private static volatile TaskDAO instance;

    private TaskDAO(Context context) {
        super(context);
    }

    public static TaskDAO getInstance(Context context) {
        // Lazily creates one shared instance; the private constructor leaves this as the only way
        // to get one.
        if (instance == null) {
            instance = new TaskDAO(context);
        }
        return instance;
    }

    @Override
    public Class<Task> getEntityClass() {
        return Task.class;
    }

    @Override
    public long save(Task entity) throws AndroidDataBaseException {
        // Coordinates are copied from the variable map only when both are present and non-blank;
        // otherwise the task's existing latitude and longitude are saved unchanged. Example:
        // latitude "-23.5" with longitude "  " copies neither.
        String latitude = entity.getVariableMap().get("os_location_var_latitude");
        String longitude = entity.getVariableMap().get("os_location_var_longitude");

        if (isAValidLocation(latitude, longitude)) {
            entity.setLatitude(latitude);
            entity.setLongitude(longitude);
        }
        return super.save(entity);
    }

    private boolean isAValidLocation(String latitude, String longitude) {
        return latitude != null && longitude != null && !latitude.trim().isEmpty() && !longitude.trim().isEmpty();
    }

    @Override
    public List<Task> retrieveAllNotBlocked() {
        return getElements("status = ?", new String[]{"0"});
    }

    @Override
    public List<Task> retrieveAll() {
        return getAllElements();
    }

	@Override
    public List<Task> retrieveAllNotFinishedWithLocations(boolean consultByBackground) {
        // Tasks with actualStepNumber above -1 count as active here. Their coordinates must be
        // non-null and not the text 0.0, the task must not be canceled, and its status must be 0.
        // Arguments follow placeholder order: -1, 0.0, 0.0, 0.
        String query = "actualStepNumber > ?" +
                " AND latitude IS NOT NULL" +
                " AND longitude IS NOT NULL" +
                " AND latitude <> ?" +
                " AND longitude <> ?" +
                " AND canceled = ?" +
                " AND status = 0";
        if (consultByBackground) {
            // Background callers also require ableToQueryByLocation = 1, which
            // putTasksNotEligibleToQueryByLocation clears.
            query += " AND ableToQueryByLocation = 1";
        }
        return getElements(query, new String[]{"-1", "0.0", "0.0", "0"});
    }

    @Override
    public void putTasksNotEligibleToQueryByLocation(int[] taskNumbers) {
        String where = generateWhereClause(taskNumbers);
        String[] whereArgs = generateWhereArgs(taskNumbers);
        // Sets ableToQueryByLocation to 0 for every listed task, which drops them from background
        // location queries.
        update("ableToQueryByLocation = 0", "taskNumber IN " + where, whereArgs);
    }


    @Override
    public List<Task> retrieveAllTaskCompleted() {
        // actualStepNumber <= -1 is the complement of the > -1 test used for active tasks.
        return getElements("actualStepNumber <= ?", new String[]{"-1"});
    }

    @Override
    public List<Task> retrieveAllShared() {
        return getElements("status = ?", new String[]{"2"});
    }

    @Override
    public Task findTaskByTaskNumber(int taskNumber) {
        // Returns only the first matching task, with its workflow runtime looked up by workflow
        // number and attached.
        WorkflowRepository workflowRepository = RepositoryFactory.getInstance().createWorkflowRepository();
        List<Task> tasks = getElements("taskNumber = ?", new String[]{String.valueOf(taskNumber)});
        if (tasks.isEmpty()) {
            return null;
        } else {
            Task task = tasks.get(0);
            task.setWorkflowRuntime(workflowRepository.findWorkflowRuntimeByWorkflowNumber(task.getWorkflowNumber()));
            return task;
        }
    }

    @Override
    public List<Task> findTaskByTaskNumbers(int[] taskNumbers) {
        // Example: task numbers [3, 8] give taskNumber IN (?,?); with arguments "3" and "8".
        String where = generateWhereClause(taskNumbers);
        String[] whereArgs = generateWhereArgs(taskNumbers);
        return getElements("taskNumber IN " + where, whereArgs);
    }

	@Override
    public List<Task> findTasksByWorkflow(int workflowNumber) {
        String where = "workflowNumber = ? and actualStepNumber > ?";
        String[] whereArgs = new String[]{
                String.valueOf(workflowNumber),
                String.valueOf(-1)
        };
        return getElements(where, whereArgs);
    }

    @Override
    public int retrieveNumberOfTasksActivePersisted() {
        // Counts active tasks with uniqueTask 0, the same filter getAllTasksNotFinishedToFragment
        // lists.
        String where = "uniqueTask = ? and actualStepNumber > ?";
        String[] whereArgs = new String[]{
                String.valueOf(0),
                String.valueOf(-1)
        };
        return count(where, whereArgs);
    }

	@Override
    public int retrieveNumberOfTasksByWorkflow(int workflowNumber) {
        String where = "workflowNumber = ?";
        String[] whereArgs = new String[]{
                String.valueOf(workflowNumber)
        };
        return count(where, whereArgs);
    }

    @Override
    public void putWorkflowRuntimeAtTaskIfNecessary(Task task) {
        // Loads the workflow runtime only when it is missing, so one already attached is kept.
        if (task.getWorkflowRuntime() == null) {
            WorkflowRepository workflowRepository = RepositoryFactory.getInstance().createWorkflowRepository();
            task.setWorkflowRuntime(workflowRepository.findWorkflowRuntimeByWorkflowNumber(task.getWorkflowNumber()));
        }
    }

    @Override
    public Task retrieveTaskVirtual(int workflowNumber) {
        try {
            String where = "uniqueTask = ? and workflowNumber = ?";
            String[] whereArgs = new String[]{
                    String.valueOf(1),
                    String.valueOf(workflowNumber)
            };
            // Any failure, including an empty result where get(0) throws, yields null.
            return getElements(where, whereArgs).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void delete(Task entityToDelete) throws AndroidDataBaseException {
        // The row is deleted first, so if that throws, the task's global variables stay in place.
        super.delete(entityToDelete);
        GlobalVariablesRepository repository = RepositoryFactory.getInstance().createGlobalVariablesRepository();
        repository.deleteByTaskNumber(entityToDelete.getTaskNumber());
    }

    @Override
    public void updateTasksToLock(int[] taskNumbers) {
        String where = generateWhereClause(taskNumbers);
        String[] whereArgs = generateWhereArgs(taskNumbers);
        ContentValues values = new ContentValues();
        values.put("locked", 1);
        // Writes locked = 1 for each listed task through the inherited dataBase directly; the
        // number of rows changed is not returned.
        dataBase.update(getTableName(), values, "taskNumber in " + where, whereArgs);
    }

    @Override
    public void deleteTasks(int[] taskNumbers) {
        String where = generateWhereClause(taskNumbers);
        String[] whereArgs = generateWhereArgs(taskNumbers);
        delete("taskNumber in " + where, whereArgs);
        GlobalVariablesRepository repository = RepositoryFactory.getInstance().createGlobalVariablesRepository();
        // Global variables are removed for every listed number, whether or not a task row matched
        // it.
        for (int taskNumber : taskNumbers) {
            repository.deleteByTaskNumber(taskNumber);
        }
    }

    @Override
    public void deleteBlockedTaskByTaskNumber(int[] taskNumbers) {
        String where = generateWhereClause(taskNumbers);
        String[] whereArgs = generateWhereArgs(taskNumbers);
        // Only tasks with status 1 are removed, and their global variables are left untouched
        // here.
        delete("status = 1 and taskNumber in " + where, whereArgs);
    }

    @Override
    public List<Task> getAllTasksNotFinishedToFragment() {
        String where = "uniqueTask = ? and actualStepNumber > ?";
        String[] whereArgs = {"0", "-1"};
        List<Task> tasks = getElements(where, whereArgs);
        // Sorted by Task's natural order.
        Collections.sort(tasks);
        return tasks;
    }

    private String[] generateWhereArgs(int[] taskNumbers) {
        String[] whereArgs = new String[taskNumbers.length];
        // Arguments are produced in array order, so each lines up with a placeholder from
        // generateWhereClause.
        for (int i = 0; i < taskNumbers.length; i++) {
            whereArgs[i] = String.valueOf(taskNumbers[i]);
        }
        return whereArgs;
    }

    /**
     * Produces one placeholder per number: three numbers give (?,?,?); and an empty array gives
     * ();.
     */
    private String generateWhereClause(int[] taskNumbers) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("(");
        for (int i = 0; i < taskNumbers.length; i++) {
            if (i != 0) {
                whereBuilder.append(",");
            }
            whereBuilder.append("?");
        }
        whereBuilder.append(");");
        return whereBuilder.toString();
    }
}
