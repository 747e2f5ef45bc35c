/*
 * Plain mutable holder for an unlock answer. Each field is filled through its own setter, and
 * nothing is validated.
 */
package com.alteren.osmobile.communication.vo;

import java.util.HashMap;

/**
 * Result of an unlock request: the status, the task number, its current step and its variables.
 */
public class UnlockObject {

    /**
     * The code stores and returns any int here as-is.
     */
    private int unlockStatus;
    private int actualActivityId;
    private int osNumber;
    /**
     * The task variables by name. The field stays null until setVarMap is called, so readers get
     * null rather than an empty map.
     */
    private HashMap<String, String> varMap;

    public int getUnlockStatus() {
        return unlockStatus;
    }

    public void setUnlockStatus(int unlockStatus) {
        this.unlockStatus = unlockStatus;
    }

    public int getActualActivityId() {
        return actualActivityId;
    }

    public void setActualActivityId(int actualActivityId) {
        this.actualActivityId = actualActivityId;
    }

    public void setOsNumber(int osNumber) {
        this.osNumber = osNumber;
    }

    public HashMap<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(HashMap<String, String> varMap) {
        this.varMap = varMap;
    }
}
