/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database;

import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Builds the SQL of an entity's table. The table is named after the class; each declared field that
 * is not static, transient or marked IgnoreColumn becomes a column of the same name, in field order.
 */
public class TableUtils {

    public static String createTableScript(Class<?> entityClass) throws ReflectionException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(entityClass.getSimpleName()).append(" (");
        boolean first = true;
        for (Field field : entityClass.getDeclaredFields()) {
            if (!isColumn(field)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            first = false;
            String type = columnType(field);
            sql.append(field.getName()).append(' ').append(type);
            PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
            if (primaryKey != null) {
                sql.append(" PRIMARY KEY");
                if (primaryKey.autoIncrement()) {
                    // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY.
                    if (!type.equals("INTEGER")) {
                        throw new ReflectionException("Auto increment key " + field.getName() + " is not an integer");
                    }
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        if (first) {
            throw new ReflectionException(entityClass.getName() + " has no column");
        }
        return sql.append(")").toString();
    }

    public static String createDropTableScript(Class<?> entityClass) {
        return "DROP TABLE IF EXISTS " + entityClass.getSimpleName();
    }

    private static boolean isColumn(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                && !field.isAnnotationPresent(IgnoreColumn.class);
    }

    /**
     * Booleans are kept as 0 or 1 and dates as milliseconds; SaveAsBytes fields and byte arrays as
     * BLOB.
     */
    private static String columnType(Field field) throws ReflectionException {
        Class<?> type = field.getType();
        if (field.isAnnotationPresent(SaveAsBytes.class) || type == byte[].class) {
            return "BLOB";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "TINYINT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == Date.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class) {
            return "FLOAT";
        }
        if (type == double.class || type == Double.class) {
            return "DOUBLE";
        }
        if (type == String.class) {
            return "TEXT";
        }
        throw new ReflectionException("No column type for field " + field.getName() + " of " + type.getName());
    }
}
