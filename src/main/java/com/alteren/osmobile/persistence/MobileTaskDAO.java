/*
 * Persists MobileTask records, reads them back, and deletes batches by id, all through one lazily
 * created shared instance. The column mapping is written out by hand: generateContentValues turns
 * a task into named column values for a write, and cursorToEntitie reads the same names back into
 * a new task. A column that is added or renamed must change in both.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lvc.database.ReflectionException;
import com.alteren.osmobile.model.MobileTask;

import java.util.List;

public class MobileTaskDAO extends BaseDAOOS<MobileTask> implements MobileTaskRepository {
    private static volatile MobileTaskDAO instance = null;
    public MobileTaskDAO(Context context) {
        super(context);
    }

    public static MobileTaskDAO getInstance(Context context) {
        // Built from the context of the first caller; later calls return the same object.
        if (instance == null) {
            instance = new MobileTaskDAO(context);
        }
        return instance;
    }

    @Override
    public Class<MobileTask> getEntityClass() {
        return MobileTask.class;
    }

    @Override
    public void delete(long[] mobileInstances) {
        deleteByIds(mobileInstances);
    }

    @Override
    public List<MobileTask> retrieveAll() {
        return getAllElements();
    }

    @Override
    public ContentValues generateContentValues(MobileTask entitie, boolean inst) throws ReflectionException {
        ContentValues values = new ContentValues();
        if (!inst) {
            values.put("id", entitie.getId());
        }
        values.put("taskNumber",entitie.getTaskNumber());
        values.put("workflowNumber",entitie.getWorkflowNumber());
        values.put("createdDate",entitie.getCreatedDate());
        values.put("observation",entitie.getObservation());
        values.put("taskCode",entitie.getTaskCode());
        values.put("clientCode",entitie.getClientCode());
        values.put("address",entitie.getAddress());
        // Latitude and longitude are written as numbers here and read back with getDouble.
        values.put("latitude",entitie.getLatitude());
        values.put("longitude",entitie.getLongitude());
        values.put("userLogin",entitie.getUserLogin());
        values.put("workflowName",entitie.getWorkflowName());
        return values;
    }

    @Override
    public MobileTask cursorToEntitie(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {
        // Indexes are resolved by column name, so the column order of the query does not matter.
        int id = cursor.getColumnIndex("id");
        int taskNumber = cursor.getColumnIndex("taskNumber");
        int workflowNumber = cursor.getColumnIndex("workflowNumber");
        int createdDate = cursor.getColumnIndex("createdDate");
        int observation = cursor.getColumnIndex("observation");
        int taskCode = cursor.getColumnIndex("taskCode");
        int clientCode = cursor.getColumnIndex("clientCode");
        int address = cursor.getColumnIndex("address");
        int latitude = cursor.getColumnIndex("latitude");
        int longitude = cursor.getColumnIndex("longitude");
        int userLogin = cursor.getColumnIndex("userLogin");
        int workflowName = cursor.getColumnIndex("workflowName");

        Long value1 = cursor.getLong(id);
        // taskNumber, workflowNumber and clientCode are read as ints, createdDate as a long, and
        // latitude and longitude as doubles, so the stored column types must allow these reads.
        int value2 = cursor.getInt(taskNumber);
        int value3 = cursor.getInt(workflowNumber);
        long value4 = cursor.getLong(createdDate);
        String value5 = cursor.getString(observation);
        String value6 = cursor.getString(taskCode);
        int value7 = cursor.getInt(clientCode);
        String value8 = cursor.getString(address);
        double value9 = cursor.getDouble(latitude);
        double value10 = cursor.getDouble(longitude);
        String value11 = cursor.getString(userLogin);
        String value12 = cursor.getString(workflowName);

        // A new MobileTask is filled field by field; the setters called here restore the only
        // values taken from the row.
        MobileTask obj = new MobileTask();
        obj.setId(value1);
        obj.setTaskNumber(value2);
        obj.setWorkflowNumber(value3);
        obj.setCreatedDate(value4);
        obj.setObservation(value5);
        obj.setTaskCode(value6);
        obj.setClientCode(value7);
        obj.setAddress(value8);
        obj.setLatitude(value9);
        obj.setLongitude(value10);
        obj.setUserLogin(value11);
        obj.setWorkflowName(value12);
        return obj;
    }
}
