/*
 * Reads and deletes GlobalVariables rows keyed by task number. Deleting also drops the matching
 * in-memory JavaScript context held by JSContextManager.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.kernel.JSContextManager;
import com.alteren.osmobile.model.GlobalVariables;

import java.util.List;

public class GlobalVariablesDAO extends BaseDAOOS<GlobalVariables> implements GlobalVariablesRepository {
    private static volatile GlobalVariablesDAO instance;

    public GlobalVariablesDAO(Context applicationContext) {
        super(applicationContext);
    }

    public static GlobalVariablesDAO getInstance(Context applicationContext) {
        if(instance == null){
            instance = new GlobalVariablesDAO(applicationContext);
        }
        return instance;
    }

    @Override
    public Class<GlobalVariables> getEntityClass() {
        return GlobalVariables.class;
    }

    @Override
    public GlobalVariables findGlobalVariablesByTaskNumber(int taskNumber) {
        // When more than one row has the task number, the first one returned is used; null means
        // no row has it.
        List<GlobalVariables> entities = getElements("taskNumber = ?", new String[]{String.valueOf(taskNumber)});
        if (!entities.isEmpty()) {
            return entities.get(0);
        }else{
            return null;
        }
    }

    @Override
    public void deleteByTaskNumber(int taskNumber) {
        String where = "taskNumber = ?";
        String[] whereArgs = new String[]{String.valueOf(taskNumber)};
        delete(where, whereArgs);

        // This runs after the row delete, so one call removes both the stored variables and the
        // context for that task.
        JSContextManager.getInstance().removeJSContext(taskNumber);
    }
}
