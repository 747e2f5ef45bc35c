/*
 * Persists Lbs readings and reads them back all at once, by id, or as a row count.
 * generateContentValues and cursorToEntitie map each field to a column by hand and must agree on
 * column names; the other methods delegate to BaseDAOOS helpers. A single instance is created
 * lazily by getInstance.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lvc.database.ReflectionException;
import com.alteren.osmobile.model.Lbs;

import java.util.List;

public class LbsDAO extends BaseDAOOS<Lbs> implements LbsRepository {

    private static volatile LbsDAO instance = null;

    public LbsDAO(Context context) {
        super(context);
    }

    public static LbsDAO getInstance(Context context) {
        // The context of the first call builds the instance; later calls return it and do not use
        // their argument.
        if (instance == null) {
            instance = new LbsDAO(context);
        }

        return instance;
    }

    @Override
    public Class<Lbs> getEntityClass() {
        return Lbs.class;
    }

    @Override
    public List<Lbs> retrieveAll() {
        return getAllElements();
    }

    @Override
    public Lbs findLbsById(long id) {
        return getEntityByID(id);
    }

    @Override
    public int retrieveNumberOfLbs() {
        // Delegates to count() without a clause, so every stored row is counted.
        return count();
    }

    @Override
    public ContentValues generateContentValues(Lbs entitie, boolean inst) throws ReflectionException {
        ContentValues values = new ContentValues();
        if (!inst) {
            values.put("id", entitie.getId());
        }
        values.put("cellId", entitie.getCellId());
        values.put("mcc", entitie.getMcc());
        values.put("mnc", entitie.getMnc());
        values.put("lac", entitie.getLac());
        values.put("captureTime", entitie.getCaptureTime());
        values.put("authenticationCode", entitie.getAuthenticationCode());
        values.put("user", entitie.getUser());
        return values;
    }

    @Override
    public Lbs cursorToEntitie(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {
        int id = cursor.getColumnIndex("id");
        int cellId = cursor.getColumnIndex("cellId");
        int mcc = cursor.getColumnIndex("mcc");
        int mnc = cursor.getColumnIndex("mnc");
        int lac = cursor.getColumnIndex("lac");
        int captureTime = cursor.getColumnIndex("captureTime");
        int authenticationCode = cursor.getColumnIndex("authenticationCode");
        int user = cursor.getColumnIndex("user");

        Long value1 = cursor.getLong(id);
        String value2 = cursor.getString(cellId);
        String value3 = cursor.getString(mcc);
        String value4 = cursor.getString(mnc);
        String value5 = cursor.getString(lac);
        long value6 = cursor.getLong(captureTime);
        long value7 = cursor.getLong(authenticationCode);
        String value8 = cursor.getString(user);

        Lbs obj = new Lbs();
        obj.setId(value1);
        obj.setCellId(value2);
        obj.setMcc(value3);
        obj.setMnc(value4);
        obj.setLac(value5);
        obj.setCaptureTime(value6);
        obj.setAuthenticationCode(value7);
        obj.setUser(value8);
        return obj;
    }
}
