package com.alteren.osmobile.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.persistence.AuthenticationDAO;
import com.alteren.osmobile.persistence.OpenHelperPB;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PersistenceUtil {

    private static final Random RANDOM = new Random();

    /**
     * Random non-negative code that tells a record apart on the server.
     */
    public static long createAuthenticationCode() {
        return RANDOM.nextLong() & Long.MAX_VALUE;
    }

    /**
     * Deletes the rows of every table, the dynamic resource tables included; the tables stay.
     * The authentication held in memory is dropped too.
     */
    public static void clearTables() {
        Context context = ApplicationContext.getAppContext();
        SQLiteDatabase dataBase = OpenHelperPB.getInstance(context).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        Cursor cursor = dataBase.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
                new String[]{"table", "sqlite_%", "android_metadata"});
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            dataBase.delete(table, null, null);
        }
        AuthenticationDAO.getInstance(context).deleteAll();
    }
}
