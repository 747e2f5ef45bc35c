/*
 * Subclasses supply only getEntityClass, from which the table name and the cached column list are
 * derived. Writes go through generateContentValues, and reads go through cursorToList, which calls
 * the public cursorToEntitie once per row; a subclass overriding both changes both directions
 * together. The key column is looked up in the column list each time it is needed. save wraps any
 * failure, delete wraps reflection failures, and row reading wraps instantiation and reflection
 * failures, each as AndroidDataBaseException with a localized message prefix.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lvc.database.AndroidDataBaseException;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.ReflectionException;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;
import com.lvc.database.util.DataSerializerByte;
import com.alteren.osmobile.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO over the table that TableUtils builds for the entity class: the table is named after the
 * class and each stored field is a column of the same name. Rows are mapped by reflection unless a
 * subclass overrides generateContentValues and cursorToEntitie. Every DAO shares the database of
 * OpenHelperPB, so a transaction started through one DAO covers the others.
 */
public abstract class BaseDAOOS<T extends EntitiePersistable> {

    /**
     * Protected so subclasses can run their own statements on the same shared connection, and so
     * inside the same transactions.
     */
    protected SQLiteDatabase dataBase;
    private final Context context;
    /**
     * Filled lazily by getColumns and stays null until first use.
     */
    private List<Field> columns;

    public BaseDAOOS(Context context) {
        // Keeps the application context, so the static singletons of the subclasses do not hold on
        // to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.dataBase = OpenHelperPB.getInstance(context).getWritableDatabase();
    }

    public abstract Class<T> getEntityClass();

    public String getTableName() {
        // Uses the simple name only, regardless of package; for example JSChangedData maps to the
        // table JSChangedData.
        return getEntityClass().getSimpleName();
    }

    /**
     * Inserts an entity whose auto-increment key is null or 0 (or that has no key) and writes the
     * new row id back into the key. Any other entity updates the row with its key, or is inserted
     * with that key when no row has it. Returns the row id.
     */
    public long save(T entitie) throws AndroidDataBaseException {
        try {
            Field primaryKey = getPrimaryKeyField();
            // With no key field, every save is an insert.
            if (primaryKey == null || isNew(primaryKey, entitie)) {
                // insertOrThrow raises an exception on a constraint failure instead of returning
                // -1, so the catch below can wrap it.
                long id = dataBase.insertOrThrow(getTableName(), null, generateContentValues(entitie, true));
                if (primaryKey != null) {
                    // Writing the id back makes a later save of the same object update its row
                    // instead of inserting another.
                    setPrimaryKey(primaryKey, entitie, id);
                }
                return id;
            }
            Object key = primaryKey.get(entitie);
            // The key stays in the values so the fallback insert below reuses it.
            ContentValues values = generateContentValues(entitie, false);
            int updated = dataBase.update(getTableName(), values, primaryKey.getName() + " = ?",
                    new String[]{String.valueOf(key)});
            // No row had this key, for example after deleteAll, so the row is inserted again with
            // the same id.
            if (updated == 0) {
                return dataBase.insertOrThrow(getTableName(), null, values);
            }
            // The key itself is the result; an entity with id 7 that updates one row returns 7.
            return ((Number) key).longValue();
        } catch (Exception e) {
            // Covers reflection errors and a key that is not a Number as well as SQL failures.
            throw new AndroidDataBaseException(e, message(R.string.falha_salvar, e));
        }
    }

    public void saveOrUpdate(T entitie) throws AndroidDataBaseException {
        // save already chooses between insert and update.
        save(entitie);
    }

    /**
     * Deletes the row with the entity's key. A null entity deletes nothing.
     */
    public void delete(T entitie) throws AndroidDataBaseException {
        if (entitie == null) {
            return;
        }
        try {
            Field primaryKey = getPrimaryKeyField();
            delete(primaryKey.getName() + " = ?", new String[]{String.valueOf(primaryKey.get(entitie))});
        } catch (IllegalAccessException e) {
            throw new AndroidDataBaseException(e, message(R.string.falha_alterar, e));
        }
    }

    public void delete(String whereClause, String[] whereArgs) {
        dataBase.delete(getTableName(), whereClause, whereArgs);
    }

    public void deleteAll() {
        // A null where clause deletes every row of the table.
        dataBase.delete(getTableName(), null, null);
    }

    public void deleteByIds(long[] ids) {
        // Issues one DELETE per id, and an empty array deletes nothing. A caller that wants all or
        // nothing must wrap the call in beginTransaction and endTransaction.
        String where = getPrimaryKeyField().getName() + " = ?";
        for (long id : ids) {
            delete(where, new String[]{String.valueOf(id)});
        }
    }

    /**
     * Runs UPDATE with a SET clause written by the caller, for example "locked = 1".
     */
    public void update(String setClause, String whereClause, String[] whereArgs) {
        // whereArgs are bound to the placeholders, but the SET clause goes in as text, so any
        // values it needs must already be written into it. whereClause must not be null, because
        // WHERE is always added.
        dataBase.execSQL("UPDATE " + getTableName() + " SET " + setClause + " WHERE " + whereClause,
                whereArgs == null ? new Object[0] : whereArgs);
    }

    public int count() {
        return count(null, null);
    }

    public int count(String whereClause, String[] whereArgs) {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(dataBase, getTableName(), whereClause, whereArgs);
    }

    /**
     * Null when no row has the key.
     */
    public T getEntityByID(long id) {
        List<T> elements = getElements(getPrimaryKeyField().getName() + " = ?", new String[]{String.valueOf(id)});
        return elements.isEmpty() ? null : elements.get(0);
    }

    public List<T> getAllElements() {
        return getElements(null, null);
    }

    /**
     * sql is a complete SELECT statement over this table.
     */
    public List<T> getAllElements(String sql) {
        // No arguments are bound, so the statement must contain no ? placeholders.
        return getElementsRawQuery(sql, null);
    }

    public List<T> getElements(String whereClause, String[] whereArgs) {
        return getElements(whereClause, whereArgs, null);
    }

    public List<T> getElements(String whereClause, String[] whereArgs, String orderBy) {
        return getElements(whereClause, whereArgs, orderBy, null);
    }

    public List<T> getElements(String whereClause, String[] whereArgs, String orderBy, String limit) {
        // A null projection selects every column, so each field finds its column; cursorToList
        // closes the cursor.
        return cursorToList(dataBase.query(getTableName(), null, whereClause, whereArgs, null, null, orderBy, limit));
    }

    public List<T> getElementsByWhereClause(String whereClause) {
        return getElements(whereClause, null);
    }

    public List<T> getElementsRawQuery(String sql, String[] selectionArgs) {
        // The query may select any columns; fields whose column is missing from the result keep
        // their constructor values.
        return cursorToList(dataBase.rawQuery(sql, selectionArgs));
    }

    public void beginTransaction() {
        // The transaction is on the shared database, so writes made through any DAO before
        // endTransaction belong to it. Each begin needs a matching endTransaction, and the changes
        // commit only if setTransactionSuccessful was called first.
        dataBase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        dataBase.setTransactionSuccessful();
    }

    public void endTransaction() {
        dataBase.endTransaction();
    }

    /**
     * One value per column; the key is left out when ignorePrimaryKey is true. Booleans are
     * written as 1 or 0, dates as milliseconds and SaveAsBytes fields as serialized bytes.
     */
    public ContentValues generateContentValues(T entitie, boolean ignorePrimaryKey) throws ReflectionException {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumns()) {
                // On insert the key is skipped so SQLite assigns the next row id; on update it is
                // kept and rewritten with its own value.
                if (ignorePrimaryKey && field.isAnnotationPresent(PrimaryKey.class)) {
                    continue;
                }
                putValue(values, field, field.get(entitie));
            }
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e.getMessage());
        }
        return values;
    }

    public T cursorToEntitie(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {
        // Uses the cached column list; subclasses can pass a narrower list to the protected
        // overload.
        return cursorToEntitie(cursor, getColumns());
    }

    /**
     * Builds the entity with its no-argument constructor. A column that is NULL or absent from
     * the cursor leaves the field with the value the constructor gave it.
     */
    protected T cursorToEntitie(Cursor cursor, List<Field> listFields) throws InstantiationException, IllegalAccessException, ReflectionException {
        T entitie = newEntity();
        for (Field field : listFields) {
            int index = cursor.getColumnIndex(field.getName());
            // Skipping NULL keeps field.set from receiving null for a primitive field and keeps a
            // null blob from being deserialized.
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            field.set(entitie, readValue(cursor, index, field));
        }
        return entitie;
    }

    private List<T> cursorToList(Cursor cursor) {
        List<T> elements = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                elements.add(cursorToEntitie(cursor));
            }
        } catch (InstantiationException | IllegalAccessException | ReflectionException e) {
            // A failure on any row aborts the whole list, and the rows read so far are discarded.
            throw new AndroidDataBaseException(e, message(R.string.falha_recuperar, e));
        } finally {
            // Closed in finally, so a failing row does not leave the cursor open.
            cursor.close();
        }
        return elements;
    }

    private T newEntity() throws InstantiationException, IllegalAccessException {
        try {
            // Works with a private no-argument constructor; an entity without one fails here with
            // InstantiationException.
            Constructor<T> constructor = getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException | InvocationTargetException e) {
            throw new InstantiationException(getEntityClass().getName() + ": " + e);
        }
    }

    /**
     * The stored fields, in declaration order: not static, transient or marked IgnoreColumn.
     */
    private List<Field> getColumns() {
        if (columns == null) {
            List<Field> fields = new ArrayList<Field>();
            // getDeclaredFields covers only fields declared on the entity class itself, not
            // inherited ones.
            for (Field field : getEntityClass().getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static fields such as serialVersionUID and synthetic fields are not columns.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(IgnoreColumn.class)) {
                    continue;
                }
                // Lets the DAO read and write private fields.
                field.setAccessible(true);
                fields.add(field);
            }
            columns = fields;
        }
        return columns;
    }

    private Field getPrimaryKeyField() {
        for (Field field : getColumns()) {
            // The first annotated field in declaration order is the key; with none, the result is
            // null and save always inserts.
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private boolean isNew(Field primaryKey, T entitie) throws IllegalAccessException {
        Object key = primaryKey.get(entitie);
        // A zero key counts as new only with autoIncrement, so a manually keyed entity with id 0
        // is updated, or inserted with key 0. For example, a Long 0 on an autoIncrement key leads
        // to an insert.
        return key == null || (primaryKey.getAnnotation(PrimaryKey.class).autoIncrement()
                && ((Number) key).longValue() == 0);
    }

    private void setPrimaryKey(Field primaryKey, T entitie, long id) throws IllegalAccessException {
        Class<?> type = primaryKey.getType();
        // Key types other than long and int are left unchanged. An int key receives the id
        // narrowed, so 5 stays 5.
        if (type == long.class || type == Long.class) {
            primaryKey.set(entitie, id);
        } else if (type == int.class || type == Integer.class) {
            primaryKey.set(entitie, (int) id);
        }
    }

    private void putValue(ContentValues values, Field field, Object value) {
        String column = field.getName();
        if (value == null) {
            values.putNull(column);
        } else if (field.isAnnotationPresent(SaveAsBytes.class)) {
            values.put(column, DataSerializerByte.toByte(value));
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Short) {
            values.put(column, (Short) value);
        } else if (value instanceof Byte) {
            values.put(column, (Byte) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else {
            // Any other type, String included, is stored as its toString text.
            values.put(column, value.toString());
        }
    }

    private Object readValue(Cursor cursor, int index, Field field) {
        Class<?> type = field.getType();
        if (field.isAnnotationPresent(SaveAsBytes.class)) {
            return DataSerializerByte.toObject(cursor.getBlob(index));
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any value above 0 reads as true, matching the 1 or 0 written on save.
            return cursor.getInt(index) > 0;
        } else if (type == Date.class) {
            // Reverses the millisecond storage done in putValue.
            return new Date(cursor.getLong(index));
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        // Fallback for String and any type not listed above.
        return cursor.getString(index);
    }

    private String message(int resource, Exception e) {
        // A null exception message appears as "null" because of the + "" concatenation.
        return context.getString(resource).concat(e.getMessage() + "");
    }
}
