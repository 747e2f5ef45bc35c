/*
 * Keeps a first-in, first-out queue of ScheduleCommand objects, usually reached through the lazily
 * created static instance. Callers add commands, check hasOperations, and then call
 * executeFirstOperation, which removes the head and runs it. The dialog commands call it again
 * when they close, so queued dialogs run one after another.
 */
package com.alteren.osmobile.scheduleoperation;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class OperationManager {

    private LinkedList<ScheduleCommand> operations;
    private static OperationManager instance;

    public OperationManager() {
        operations = new LinkedList<>();
    }

    public static OperationManager getInstance() {
        // The instance is created on first call and not guarded against concurrent first calls.
        if (instance == null)
            instance = new OperationManager();
        return instance;
    }

    public boolean hasOperations() {
        return !operations.isEmpty();
    }

    /**
     * The queue must not be empty: poll returns null on an empty queue, and execute would then
     * fail.
     */
    public void executeFirstOperation(Activity context) {
        getFirstOperation().execute(context);
    }

    private ScheduleCommand getFirstOperation() {
        return operations.poll();
    }

    public void addOperation(ScheduleCommand operation) {
        operations.add(operation);
    }

    /**
     * Returns the backing list itself, so any change made through it also changes the queue.
     */
    public List<ScheduleCommand> getOperations() {
        return operations;
    }

}
