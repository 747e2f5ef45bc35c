package com.alteren.osmobile.util.taskcontrol;

/**
 * Work run by PrimeTaskManager: executeTask off the UI thread, then processAfterTask or
 * processAfterFailTask on the UI thread.
 */
public interface PrimeSimpleTask {

    PrimeTaskResult executeTask() throws PrimeAndroidAppException;

    void processAfterTask(PrimeTaskResult result);

    void processAfterFailTask(PrimeAndroidAppException exception);
}
