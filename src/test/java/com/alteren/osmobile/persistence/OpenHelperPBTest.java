package com.alteren.osmobile.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OpenHelperPBTest {

    /**
     * Tables that must exist after creation. The check only tests that each one is contained, so
     * extra tables do not fail it.
     */
    private static final String[] TABLES = {"JSChangedData", "Authentication", "Coordinate", "Task", "Parameter",
            "Resource", "Transition", "Lbs", "Workflow", "MobileTask", "DeviceLogMessage", "AddressRequestResult",
            "GlobalVariables", "ResourceMetadataSchema", "MobileVMData", "TransitionPhoto", "Token", "Customer",
            "ResourceExcludedData"};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getColumnIndexOrThrow throws if the query returns no such column. The try-with-resources
     * block closes the cursor even when it does.
     */
    private static List<String> column(SQLiteDatabase db, String sql, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        return column(db, "pragma table_info(" + table + ")", "name");
    }

    @Test
    public void theAppCreatesPrimebuilderAtVersion51WithEveryTable() {
        // A repository read first, so the app itself opens and creates the database before the
        // test inspects it.
        RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();

        SQLiteDatabase db = OpenHelperPB.getInstance(app).getReadableDatabase();
        assertEquals(OpenHelperPB.DATA_BASE_NAME, new File(db.getPath()).getName());
        assertEquals(51, db.getVersion());
        Set<String> tables = new HashSet<>(column(db, "SELECT name FROM sqlite_master WHERE type = 'table'", "name"));
        for (String table : TABLES) {
            assertTrue(table, tables.contains(table));
        }
    }

    /** A version-43 database: the columns that later steps add are missing, rows are kept. */
    @Test
    public void upgradeFromVersion43RunsEveryStepAndKeepsTheRows() throws Exception {
        OpenHelperPB helper = OpenHelperPB.getInstance(app);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The creation scripts give the current schema. Dropping the columns listed below then
        // turns it into a version-43 shape.
        for (String script : helper.getScriptsCreateDataBase()) {
            db.execSQL(script);
        }
        String[][] added = {{"Transition", "informations"}, {"Parameter", "gpsOpenTaskRange"}, {"Task", "shared"},
                {"Customer", "additionalFields"}, {"Resource", "jsonFormat"}};
        for (String[] column : added) {
            db.execSQL("ALTER TABLE " + column[0] + " DROP COLUMN " + column[1]);
        }
        // A table that the upgrade is expected to drop.
        db.execSQL("CREATE TABLE WarningMessage (id INTEGER)");
        // A row with version 12. After the upgrade the assertions expect its version to be 0,
        // gpsOpenTaskRange to be 300 and the row itself to be kept.
        db.execSQL("INSERT INTO Parameter (id, applicationTitle, version) VALUES (7, 'Campo', 12)");
        db.execSQL("INSERT INTO Resource (id, serverCode) VALUES (3, 'materiais')");

        helper.onUpgrade(db, 43, 51);

        for (String[] column : added) {
            assertTrue(column[1], columns(db, column[0]).contains(column[1]));
        }
        // enableChat must not be added on the way from 43 to 51.
        assertFalse(columns(db, "Parameter").contains("enableChat"));
        assertFalse(column(db, "SELECT name FROM sqlite_master", "name").contains("WarningMessage"));
        assertEquals(List.of("Campo"), column(db, "SELECT applicationTitle FROM Parameter WHERE version = 0", "applicationTitle"));
        assertEquals(List.of("300"), column(db, "SELECT gpsOpenTaskRange FROM Parameter", "gpsOpenTaskRange"));
        assertEquals(List.of("0"), column(db, "SELECT jsonFormat FROM Resource WHERE serverCode = 'materiais'", "jsonFormat"));
        db.close();
    }

    @Test
    public void upgradeFromBefore43RebuildsTheTables() throws Exception {
        OpenHelperPB helper = OpenHelperPB.getInstance(app);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // A pre-43 Parameter table with one row. The upgrade from 42 rebuilds the tables, so the
        // row is gone and the new columns and the Customer table exist.
        db.execSQL("CREATE TABLE Parameter (id INTEGER PRIMARY KEY, version INTEGER)");
        db.execSQL("INSERT INTO Parameter VALUES (1, 5)");

        helper.onUpgrade(db, 42, 51);

        assertTrue(columns(db, "Parameter").contains("gpsOpenTaskRange"));
        assertEquals(0, column(db, "SELECT id FROM Parameter", "id").size());
        assertTrue(columns(db, "Customer").contains("additionalFields"));
        db.close();
    }
}
