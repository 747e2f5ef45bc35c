/*
 * Declares the persistence contract for Task records on top of the transaction-control and base
 * repository contracts. It covers saving and deleting single tasks, lookups by task number or
 * workflow, filtered lists (finished, shared, not blocked, with locations), counts, and batch
 * updates or deletions. The batch operations take the affected tasks as an int array of IDs rather
 * than as Task objects.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Task;

import java.util.List;

public interface TaskRepository extends TransactionControl, BaseRepository {

    public long save(Task entity);

    public void delete(Task task);

    public List<Task> retrieveAll();

    public List<Task> retrieveAllNotFinishedWithLocations(boolean consultByBackground);

    public List<Task> retrieveAllTaskCompleted();

    public Task findTaskByTaskNumber(int taskNumber);

    public List<Task> retrieveAllShared();

    public List<Task> retrieveAllNotBlocked();

    public List<Task> findTasksByWorkflow(int workflowNumber);

    public int retrieveNumberOfTasksByWorkflow(int workflowNumber);

    public int retrieveNumberOfTasksActivePersisted();

    public void putTasksNotEligibleToQueryByLocation(final int[] activeTaskIDs);

    public void deleteTasks(final int[] activeTaskIDs);

    public void putWorkflowRuntimeAtTaskIfNecessary(final Task task);

    public void updateTasksToLock(final int[] activeTaskIDs);

    public void deleteBlockedTaskByTaskNumber(final int[] activeTaskIDs);

    public Task retrieveTaskVirtual(final int workflowNumber);

    public List<Task> getAllTasksNotFinishedToFragment();

    public List<Task> findTaskByTaskNumbers(final int[] activeTaskIDs);
}
