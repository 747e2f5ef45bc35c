/*
 * Stores and reads rows of a table whose name and columns come from a ResourceMetadataSchema, with
 * each row handled as a HashMap from column name to string value. The constructor derives the
 * table name and field list from the schema and opens the writable database. Every method then
 * shares that connection through the dataBase field. TableUtilsPrime converts between maps and
 * ContentValues in both directions and builds the create and existence scripts, so callers run
 * createTableIfNecessary before writing. Writes choose insert or update by looking up the identity
 * field's value, and list reads go through cursorToList, which turns each row back into a map and
 * closes the cursor.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.lvc.database.AndroidDataBaseException;
import com.lvc.database.ReflectionException;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.model.resourceDynamic.ResourceField;
import com.alteren.osmobile.model.resourceDynamic.ResourceFilter;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TableUtilsPrime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ResourceDynamicDataBaseDao {

    private static final String DELETE_FROM = "DELETE FROM ";
    private static final String SELECT_ALL_FROM = "SELECT  * FROM ";

    /**
     * Shared by every query here and replaced whenever openConnection runs.
     */
    protected SQLiteDatabase dataBase;
    private final String tableName;
    /**
     * Schema fields: the one typed ResourceField.IDENTY_TYPE serves as the primary key, and the
     * whole list drives conversion between maps and ContentValues.
     */
    private final List<ResourceField> fields;

    public ResourceDynamicDataBaseDao(ResourceMetadataSchema schema) {
        this.tableName = TableUtilsPrime.getTableName(schema.getName());
        this.fields = schema.getFields();
        // The connection is opened at construction, so a new DAO can query at once.
        openConnection();
    }

    public void openConnection() {
        // Replaces dataBase with the writable database from OpenHelperPB for the application
        // context; the previous reference is not closed here.
        dataBase = OpenHelperPB.getInstance(getContext()).getWritableDatabase();
    }

    public void reopenConnectionIfClose() {
        // Only createTableIfNecessary and existTable call this guard; the other methods use
        // dataBase as it stands.
        if (this.dataBase == null || !this.dataBase.isOpen()) {
            openConnection();
        }
    }

    private void executeSQL(String sql) {
        try {
            this.dataBase.execSQL(sql);
        } catch (Exception e) {
            // Any execSQL failure is wrapped unchecked, so callers of createTableIfNecessary,
            // deleteById and deleteAll see a RuntimeException rather than
            // AndroidDataBaseException.
            throw new RuntimeException(e);
        }
    }

    public Context getContext() {
        return ApplicationContext.getAppContext();
    }

    public void createTableIfNecessary() throws ReflectionException {
        reopenConnectionIfClose();
        // The existence check runs first, so an existing table and its rows are left as they are;
        // the create script is built only when the check finds nothing.
        if (!existTable()) {
            String sql = TableUtilsPrime.createTableScript(tableName, fields);
            executeSQL(sql);
        }
    }


    public boolean existTable() {
        boolean exist = false;
        String sql = TableUtilsPrime.existTableQuery(tableName);
        reopenConnectionIfClose();
        Cursor cursor = dataBase.rawQuery(sql, null);
        if (cursor != null) {
            // Any row returned by the existence query counts as the table being present.
            exist = cursor.getCount() > 0;
            cursor.close();
        }
        return exist;
    }


    /**
     * All items are written in one transaction. If any item throws, setTransactionSuccessful is
     * skipped and endTransaction rolls the whole batch back. The exception is then reported and
     * rethrown as AndroidDataBaseException, so the caller can tell a rollback from success.
     */
    public void saveOrUpdate(List<HashMap<String, String>> itemList) {
        try {
            beginTransaction();

            try {
                for (HashMap<String, String> model : itemList) {
                    // Each item goes through the single-map saveOrUpdate, so one batch can mix
                    // inserts and updates by primary key.
                    saveOrUpdate(model);
                }

                setTransactionSuccessful();

            } finally {
                endTransaction();
            }
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            // e.getMessage() + "" turns a null message into the text "null" instead of failing the
            // concat; the same pattern recurs in every error path below.
            String message = getContext().getString(R.string.falha_salvar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
    }


    /**
     * A caller can wrap its own writes the same way the batch saveOrUpdate does by calling these
     * three in order; endTransaction commits only if setTransactionSuccessful ran after
     * beginTransaction.
     */
    public void beginTransaction() {
        dataBase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        dataBase.setTransactionSuccessful();
    }

    public void endTransaction() {
        dataBase.endTransaction();
    }


    /**
     * With no key value it inserts; otherwise it reads the row by that key and updates only if one
     * exists. Example: if the identity field is id and the item maps id to "7", an existing row 7
     * gets the new values, while a missing row 7 is inserted.
     */
    public void saveOrUpdate(HashMap<String, String> item) throws IOException, ReflectionException {

        ContentValues values = TableUtilsPrime.generateContentValues(item, fields);
        String primaryKeyColumn = getPrimaryKeyColumnName();
        // The key is read from the raw item, not from values, so it must appear under the exact
        // column name.
        String idValue = getPrimaryKeyValueOrReturnNull(item, primaryKeyColumn);
        if (idValue == null) {
            insert(values);
        } else {
            // getEntityByID costs one extra SELECT per item; a null result means no row has that
            // key.
            if (getEntityByID(idValue) == null) {
                insert(values);
            } else {
                update(values, getPrimaryKeyColumnName(), idValue);
            }
        }
    }

    public long insert(HashMap<String, String> item) throws IOException, ReflectionException {
        ContentValues values = TableUtilsPrime.generateContentValues(item, fields);
        return this.insert(values);
    }

    private long insert(ContentValues values) throws AndroidDataBaseException {
        long id;
        try {
            // insertOrThrow raises on constraint failures instead of returning -1, so a failed
            // insert surfaces as AndroidDataBaseException; on success the new row id is returned.
            id = dataBase.insertOrThrow(tableName, null, values);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            String message = getContext().getString(R.string.falha_salvar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
        return id;
    }


    /**
     * Updates every row whose key column equals primaryKeyValue, bound as an argument. The
     * null-key exception is thrown inside the try, so it also arrives wrapped with the
     * falha_alterar message.
     */
    private void update(ContentValues values, String primaryKeyColumnName, String primaryKeyValue) throws AndroidDataBaseException {
        try {
            if (primaryKeyValue != null)
                dataBase.update(tableName, values, primaryKeyColumnName + " = ?", new String[]{primaryKeyValue});
            else
                throw new IllegalArgumentException("There is NO ID - Primary Key at " + tableName + " Please verify if this object was persisted before you update!");
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            String message = getContext().getString(R.string.falha_alterar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
    }

    /**
     * Returns the name of the first field typed ResourceField.IDENTY_TYPE, or an empty string when
     * none is.
     */
    private String getPrimaryKeyColumnName() {
        for (ResourceField field : fields) {
            if (field.getType() == ResourceField.IDENTY_TYPE) {
                return field.getName();
            }
        }
        return "";
    }

    private String getPrimaryKeyValueOrReturnNull(HashMap<String, String> item, String primaryKeyColumn) {
        String value;
        try {
            // HashMap.get returns null for an absent key, which sends saveOrUpdate down the insert
            // path.
            value = item.get(primaryKeyColumn);
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }

    /**
     * Looks up one row by the identity column and returns it as a map from cursorToEntity, or null
     * when nothing matches. The cursor is closed in finally on every path, including the early
     * return.
     */
    public Object getEntityByID(String columnNameValue) throws AndroidDataBaseException {
        Cursor cursor = null;
        try {
            // The column name is bracket-quoted in the SQL, while the key value travels only
            // through the argument array.
            String sql = SELECT_ALL_FROM + tableName + " WHERE [" + getColumnNamePrimaryKey() + "] = ?";
            cursor = dataBase.rawQuery(sql, new String[]{String.valueOf(columnNameValue)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursorToEntity(cursor);
                }
            }
        } catch (Exception e) {
            String message = getContext().getString(R.string.falha_recuperar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    protected HashMap<String, String> cursorToEntity(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {
        // A null or empty cursor yields null. Otherwise the current row is copied, so the caller
        // must have positioned the cursor first.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return TableUtilsPrime.contentValuesToObject(values, fields);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Same lookup as getPrimaryKeyColumnName, used to build the getEntityByID query.
     */
    private String getColumnNamePrimaryKey() {
        for (ResourceField field : fields) {
            if (field.getType() == ResourceField.IDENTY_TYPE) {
                return field.getName();
            }
        }
        return "";
    }


    /**
     * Deletes rows where columnName equals the value. columnName is placed into the SQL as
     * written, and a null value becomes the text 'null' through String.valueOf.
     */
    public void deleteById(String columnName, String columnNamePrimaryKeyValue) {
        // Single quotes are doubled so the value stays inside the SQL literal
        String sql = DELETE_FROM + tableName + " WHERE " + columnName + " = '"
                + String.valueOf(columnNamePrimaryKeyValue).replace("'", "''") + "'";
        executeSQL(sql);
    }


    public void deleteAll() {
        String sql = DELETE_FROM + tableName;
        executeSQL(sql);
    }


    /**
     * Counts by running SELECT * and reading getCount, which walks the full result; the cursor is
     * closed in finally.
     */
    public int count() {
        Cursor cursor = null;
        int count = 0;
        String sql = SELECT_ALL_FROM + tableName;
        try {
            cursor = dataBase.rawQuery(sql, new String[]{});
            count = cursor.getCount();
        } finally {
            closeCursor(cursor);
        }
        return count;
    }


    public List<HashMap<String, String>> getAllElements() {
        try {
            String sql = SELECT_ALL_FROM.concat(tableName);
            // Returns every row with no paging. Failures are rethrown with the falha_recuperar
            // message but, unlike the paged reads, are not passed to FirebaseCrashlyticsUtils.
            return cursorToList(dataBase.rawQuery(sql, null));
        } catch (Exception e) {
            String message = getContext().getString(R.string.falha_recuperar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
    }

    public List<HashMap<String, String>> getAllElements(int limit, int offset)
            throws AndroidDataBaseException {
        // A null where clause makes SQLiteDatabase.query leave out the WHERE, so this pages over
        // all rows.
        return getElements(null, null, limit, offset);
    }

    public List<HashMap<String, String>> getElements(String whereClause,
                                                     String[] whereArgs, int limit, int offset)
            throws AndroidDataBaseException {
        try {
            // The limit string puts the offset first, then the count, which SQLite reads as LIMIT
            // offset,count. Example: limit 20 and offset 40 give "40,20", which skips 40 rows and
            // returns up to 20.
            String limitString = String.valueOf(offset);
            limitString = limitString.concat("," + limit);
            return cursorToList(dataBase.query(false, tableName, null, whereClause,
                    whereArgs, null, null, null, limitString));
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            String message = getContext().getString(R.string.falha_recuperar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
    }

    public List<HashMap<String, String>> getElements(int limit, int offset)
            throws AndroidDataBaseException {
        try {
            // Same paging as getAllElements(limit, offset) but through rawQuery, with limit and
            // offset bound as the two arguments in that order.
            String sql = SELECT_ALL_FROM.concat(tableName).concat(" LIMIT ?").concat(" OFFSET ?");
            String[] args = {String.valueOf(limit), String.valueOf(offset)};
            return cursorToList(dataBase.rawQuery(sql, args));
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            String message = getContext().getString(R.string.falha_recuperar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
    }


    public List<HashMap<String, String>> getElementsLikeClause(HashMap<String, String> paramsMap)
            throws AndroidDataBaseException {
        String whereClause = generateWhereClauseSimple(paramsMap);
        // -1 for both limit and offset turns paging off in executeQuery. Conditions are joined
        // with OR, so a row matches if any one field starts with its value.
        return executeQuery(whereClause, -1, -1);
    }


    public List<HashMap<String, String>> getElementsLikeClause(HashMap<ResourceFilter, EditText> paramsMap,
                                                               int limit, int offset)
            throws AndroidDataBaseException {
        // Starts empty, so any failure is reported and then yields an empty list instead of an
        // exception.
        List<HashMap<String, String>> listHashes = new ArrayList<>();
        try {
            String whereClause = generateWhereClause(paramsMap);
            listHashes = executeQuery(whereClause, limit, offset);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
        return listHashes;
    }


    private List<HashMap<String, String>> executeQuery(String whereClause, int limit, int offset)
            throws AndroidDataBaseException {
        try {
            String sql = SELECT_ALL_FROM.concat(tableName).concat(" WHERE ").concat(whereClause);
            String[] args = {};
            // Paging is added only when both values are zero or more; any negative value returns
            // all matches. An empty whereClause leaves nothing after WHERE, so the query fails and
            // is rethrown.
            if (limit > -1 && offset > -1) {
                sql = sql.concat(" LIMIT ?").concat(" OFFSET ?");
                args = new String[]{String.valueOf(limit), String.valueOf(offset)};
            }
            return cursorToList(dataBase.rawQuery(sql, args));
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            String message = getContext().getString(R.string.falha_recuperar).concat(e.getMessage() + "");
            throw new AndroidDataBaseException(e, message);
        }
    }


    /**
     * ORs a prefix match for every field of every filter against the text of that filter's
     * EditText. Example: a filter over fields name and code with text ab gives [name] LIKE 'ab%'
     * OR [code] LIKE 'ab%', and a second filter is appended with OR as well.
     */
    private String generateWhereClause(HashMap<ResourceFilter, EditText> filters) {
        Set<ResourceFilter> keySet = filters.keySet();
        StringBuilder whereClauseBuilder = new StringBuilder();
        boolean isFirst = true;
        for (ResourceFilter filter : keySet) {
            EditText valueEditText = filters.get(filter);
            String value = valueEditText.getText().toString();
            for (String nameField : filter.getConfiguration().getFields()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    whereClauseBuilder.append(" OR ");
                }
                // Single quotes are doubled so the value stays inside the SQL literal
                whereClauseBuilder.append("[").append(nameField).append("] LIKE '")
                        .append(value.replace("'", "''")).append("%'");
            }
        }
        return whereClauseBuilder.toString();
    }


    /**
     * Same shape as generateWhereClause with one field per map entry; a null value becomes the
     * prefix 'null' through String.valueOf.
     */
    private String generateWhereClauseSimple(HashMap<String, String> filters) {
        Set<String> keySet = filters.keySet();
        StringBuilder whereClauseBuilder = new StringBuilder();
        boolean isFirst = true;
        for (String field : keySet) {
            String value = filters.get(field);
            if (isFirst) {
                isFirst = false;
            } else {
                whereClauseBuilder.append(" OR ");
            }
            // Single quotes are doubled so the value stays inside the SQL literal
            whereClauseBuilder.append("[").append(field).append("] LIKE '")
                    .append(String.valueOf(value).replace("'", "''")).append("%'");
        }
        return whereClauseBuilder.toString();
    }


    /**
     * Maps each row through cursorToEntity and closes the cursor in finally, even if conversion
     * throws; an empty result gives an empty list.
     */
    private List<HashMap<String, String>> cursorToList(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {
        List<HashMap<String, String>> list = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToEntity(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds an AND-joined where clause together with its positional arguments, adding one
     * argument for each placeholder so the two stay aligned.
     */
    public static class QueryFilter {
        String where = "";
        List<String> whereArgs = new ArrayList<>();

        public String getWhere() {
            return where;
        }

        public void setWhere(String where) {
            this.where = where;
        }

        public List<String> getWhereArgs() {
            return this.whereArgs;
        }

        public void setWhereArgs(List<String> whereArgs) {
            // Appends to the existing arguments rather than replacing them.
            this.whereArgs.addAll(whereArgs);
        }

        /**
         * Types 2, 3 and 5 add an exact match, types 1, 4, 1001 and 1002 add a case-insensitive
         * contains match, and any other type returns with nothing added. Example:
         * addFilter("name","ab",1) then addFilter("code","7",2) gives where " UPPER(name)  LIKE ?
         * AND code = ?" with args ["%AB%", "7"].
         */
        public void addFilter(String key, String value, int typeFilter) {
            String valueAdd = "";
            String keyFilter = "";

            switch (typeFilter) {
                case 2:
                case 3:
                case 5:
                    keyFilter = key + " = ?";
                    valueAdd = value;
                    break;
                case 1:
                case 4:
                case 1001:
                case 1002:
                    keyFilter = " UPPER(" + key + ")  LIKE ?";
                    valueAdd = "%" + value.toUpperCase() + "%";
                    break;
                default:
                    return;
            }
            if (!where.isEmpty()) {
                where += " AND ";
            }
            where += keyFilter;
            // Inserting at index size appends, keeping each argument in the same position as its
            // placeholder.
            whereArgs.add(whereArgs.size(), valueAdd);
        }

        public String[] getWhereArgsToStringArray() {
            String[] whereArgsString = new String[whereArgs.size()];
            return whereArgs.toArray(whereArgsString);
        }
    }
}
