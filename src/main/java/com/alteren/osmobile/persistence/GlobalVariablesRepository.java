/*
 * Contract for saving GlobalVariables, and for finding or deleting them by task number.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.GlobalVariables;

public interface GlobalVariablesRepository {

    public GlobalVariables findGlobalVariablesByTaskNumber(int taskNumber);

    public void deleteByTaskNumber(int taskNumber);

    public long save(GlobalVariables globalVariables);
}
