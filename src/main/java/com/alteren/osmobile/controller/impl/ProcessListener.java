package com.alteren.osmobile.controller.impl;

/**
 * Work run by Process, which also receives the progress of that work and its end.
 */
public interface ProcessListener extends Runnable {

    void updateStatusProgress(String description, int progress);

    void updateStatusProgress(String description);

    void endProcess();
}
