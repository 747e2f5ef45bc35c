/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database and builds its tables from the scripts the subclass supplies.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public abstract String[] getScriptsCreateDataBase() throws ReflectionException;

    public abstract String[] getScriptsUpdateDataBase() throws ReflectionException;

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            executeScripts(db, getScriptsCreateDataBase());
        } catch (ReflectionException e) {
            throw new AndroidDataBaseException(e, e.getMessage());
        }
    }

    /**
     * Drops the tables with the update scripts, then creates them again: stored rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            executeScripts(db, getScriptsUpdateDataBase());
        } catch (ReflectionException e) {
            throw new AndroidDataBaseException(e, e.getMessage());
        }
        onCreate(db);
    }

    private void executeScripts(SQLiteDatabase db, String[] scripts) {
        for (String script : scripts) {
            db.execSQL(script);
        }
    }
}
