package com.alteren.osmobile.util;

import android.content.ContentValues;

import com.alteren.osmobile.model.resourceDynamic.ResourceField;

import java.util.HashMap;
import java.util.List;

/**
 * SQL helpers for the tables that hold dynamic resource rows. Each schema field is a text column
 * of the same name, bracket-quoted; the first identity field (type 0) is the primary key.
 */
public class TableUtilsPrime {

    private static final String TABLE_PREFIX = "ResourceDynamic_";

    /**
     * The prefix keeps schema tables apart from the entity tables. Characters other than ASCII
     * letters, digits and "_" become "_", so the name needs no quoting: "Peças 2" gives
     * "ResourceDynamic_Pe_as_2".
     */
    public static String getTableName(String schemaName) {
        return TABLE_PREFIX + schemaName.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static String createTableScript(String tableName, List<ResourceField> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        boolean hasPrimaryKey = false;
        for (int i = 0; i < fields.size(); i++) {
            ResourceField field = fields.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(field.retrieveColumnName()).append(" TEXT");
            if (!hasPrimaryKey && field.getType() == ResourceField.IDENTY_TYPE) {
                sql.append(" PRIMARY KEY");
                hasPrimaryKey = true;
            }
        }
        return sql.append(")").toString();
    }

    /**
     * Returns one row per column of the table, so no row when the table does not exist.
     */
    public static String existTableQuery(String tableName) {
        return "PRAGMA table_info(" + tableName + ")";
    }

    /**
     * Only the schema's fields present in the item are written, so an update leaves the other
     * columns as they are and unknown keys are dropped.
     */
    public static ContentValues generateContentValues(HashMap<String, String> item, List<ResourceField> fields) {
        ContentValues values = new ContentValues();
        for (ResourceField field : fields) {
            if (item.containsKey(field.getName())) {
                values.put(field.retrieveColumnName(), item.get(field.getName()));
            }
        }
        return values;
    }

    /**
     * NULL columns are left out of the map.
     */
    public static HashMap<String, String> contentValuesToObject(ContentValues values, List<ResourceField> fields) {
        HashMap<String, String> item = new HashMap<>();
        for (ResourceField field : fields) {
            String value = values.getAsString(field.getName());
            if (value != null) {
                item.put(field.getName(), value);
            }
        }
        return item;
    }
}
