package com.alteren.osmobile.controller.impl;

/**
 * Runs a ProcessListener on its own thread, so the caller returns at once.
 */
public class Process {

    private Process() {
    }

    public static Process createNewInstance() {
        return new Process();
    }

    public void execute(ProcessListener processListener) {
        new Thread(processListener).start();
    }
}
