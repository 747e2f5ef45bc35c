/*
 * Manages the local SQLite schema through a single helper instance. It supplies CREATE scripts and
 * DROP scripts for the same nineteen model tables, built by TableUtils from the model classes.
 * onUpgrade moves an installed database forward in steps. Databases older than version 43 are
 * passed to the superclass. From 43 on, each private upgradeVersionN step moves the schema from N
 * to N+1 by adding columns, dropping tables or, for Parameter, rebuilding the whole table.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lvc.database.DatabaseHelper;
import com.lvc.database.ReflectionException;
import com.lvc.database.TableUtils;
import com.alteren.osmobile.maps.AddressRequestResult;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.DeviceLogMessage;
import com.alteren.osmobile.model.GlobalVariables;
import com.alteren.osmobile.model.Lbs;
import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Token;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.model.TransitionPhoto;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.model.resourceDynamic.JSChangedData;
import com.alteren.osmobile.model.resourceDynamic.ResourceExcludedData;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.oldmobilescript.MobileVMData;

import java.util.ArrayList;
import java.util.List;

public class OpenHelperPB extends DatabaseHelper {
	public static final String DATA_BASE_NAME = "primebuilder";
	/**
	 * Must be one above the target of the last step in onUpgrade (upgradeVersion50 reaches 51);
	 * raising it needs a matching "oldVersion < N" step there.
	 */
	private static final int DATA_BASE_VERSION = 51;

	private static OpenHelperPB instance;

	/**
	 * Created lazily without locking; the application context is kept so the static instance does
	 * not hold on to a shorter-lived Activity context.
	 */
	public static OpenHelperPB getInstance(Context context) {
		if (instance == null) {
			instance = new OpenHelperPB(context.getApplicationContext());
		}
		return instance;
	}

	private OpenHelperPB(Context context) {
		super(context, DATA_BASE_NAME, DATA_BASE_VERSION);
	}

	@Override
	public String[] getScriptsCreateDataBase() throws ReflectionException {
		// One CREATE script per model class; each table's columns come from its class through
		// TableUtils, so existing tables only change through the steps in onUpgrade.
		return new String[]{
				TableUtils.createTableScript(JSChangedData.class),
				TableUtils.createTableScript(Authentication.class),
				TableUtils.createTableScript(Coordinate.class),
				TableUtils.createTableScript(Task.class),
				TableUtils.createTableScript(Parameter.class),
				TableUtils.createTableScript(Resource.class),
				TableUtils.createTableScript(Transition.class),
				TableUtils.createTableScript(Lbs.class),
				TableUtils.createTableScript(Workflow.class),
				TableUtils.createTableScript(MobileTask.class),
				TableUtils.createTableScript(DeviceLogMessage.class),
				TableUtils.createTableScript(AddressRequestResult.class),
				TableUtils.createTableScript(GlobalVariables.class),
				TableUtils.createTableScript(ResourceMetadataSchema.class),
				TableUtils.createTableScript(MobileVMData.class),
				TableUtils.createTableScript(TransitionPhoto.class),
				TableUtils.createTableScript(Token.class),
				TableUtils.createTableScript(Customer.class),
				TableUtils.createTableScript(ResourceExcludedData.class)};
	}

	@Override
	public String[] getScriptsUpdateDataBase() throws ReflectionException {
		// DROP scripts for the same nineteen tables as the create list, in a slightly different
		// order.
		return new String[]{
				TableUtils.createDropTableScript(Authentication.class),
				TableUtils.createDropTableScript(Coordinate.class),
				TableUtils.createDropTableScript(Task.class),
				TableUtils.createDropTableScript(Parameter.class),
				TableUtils.createDropTableScript(MobileVMData.class),
				TableUtils.createDropTableScript(Resource.class),
				TableUtils.createDropTableScript(Transition.class),
				TableUtils.createDropTableScript(Lbs.class),
				TableUtils.createDropTableScript(Workflow.class),
				TableUtils.createDropTableScript(MobileTask.class),
				TableUtils.createDropTableScript(DeviceLogMessage.class),
				TableUtils.createDropTableScript(AddressRequestResult.class),
				TableUtils.createDropTableScript(GlobalVariables.class),
				TableUtils.createDropTableScript(ResourceMetadataSchema.class),
				TableUtils.createDropTableScript(JSChangedData.class),
				TableUtils.createDropTableScript(TransitionPhoto.class),
				TableUtils.createDropTableScript(Token.class),
				TableUtils.createDropTableScript(Customer.class),
				TableUtils.createDropTableScript(ResourceExcludedData.class)};
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No incremental steps exist below 43, so the superclass handles those versions and none
		// of the steps below run.
		if (oldVersion < 43) {
			super.onUpgrade(db, oldVersion, newVersion);
			return;
		}
		// The conditions are not exclusive, so every step above oldVersion runs, in ascending
		// order. E.g. oldVersion 46 skips the first three and runs upgradeVersion46 through
		// upgradeVersion50; oldVersion 50 runs only upgradeVersion50.
		if (oldVersion < 44) upgradeVersion43(db);
		if (oldVersion < 45) upgradeVersion44(db);
		if (oldVersion < 46) upgradeVersion45(db);
		if (oldVersion < 47) upgradeVersion46(db);
		if (oldVersion < 48) upgradeVersion47(db);
		if (oldVersion < 49) upgradeVersion48(db);
		if (oldVersion < 50) upgradeVersion49(db);
		if (oldVersion < 51) upgradeVersion50(db);
	}

	/* Updates */
	private void upgradeVersion43(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Transition ADD COLUMN informations BLOB DEFAULT null");
	}

	private void upgradeVersion44(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Parameter ADD COLUMN gpsOpenTaskRange FLOAT DEFAULT 300");
	}

	private void upgradeVersion45(SQLiteDatabase db) {
		// Adds two columns with defaults, then zeroes version on every row; upgradeVersion47
		// repeats that reset after rebuilding the table.
		db.execSQL("ALTER TABLE Parameter ADD COLUMN enableChat TINYINT DEFAULT 0");
		db.execSQL("ALTER TABLE Parameter ADD COLUMN firebaseSettings TEXT DEFAULT null");
		db.execSQL("UPDATE Parameter SET version = 0");
	}

	private void upgradeVersion46(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Task ADD COLUMN shared TINYINT DEFAULT 0");
	}

	private void upgradeVersion47(SQLiteDatabase db) {
		// The old table is renamed aside, a fresh one is created from the current Parameter class,
		// rows are copied, and the old table is dropped. The create must come before
		// getParameterColumn, which reads the new table's columns.
		db.execSQL("ALTER TABLE Parameter RENAME TO Parameter_old");

		try {
			db.execSQL(TableUtils.createTableScript(Parameter.class));
		} catch (ReflectionException e) {
			// onUpgrade cannot throw the checked ReflectionException, so it is wrapped and aborts
			// the upgrade.
			throw new RuntimeException(e);
		}

		// The SELECT names the new table's columns minus enableChat and firebaseSettings and reads
		// them from Parameter_old; with no column list, the INSERT fills Parameter's columns by
		// position.
		db.execSQL("INSERT INTO Parameter SELECT " + getParameterColumn(db) + " FROM Parameter_old");
		db.execSQL("DROP TABLE Parameter_old");
		db.execSQL("UPDATE Parameter SET version = 0");
	}

	private String getParameterColumn(SQLiteDatabase db) {
		List<String> namesList = new ArrayList<>();
		Cursor cursor = db.rawQuery("pragma table_info(\"Parameter\");", null);
		while (cursor.moveToNext()) {
			String columnName = cursor.getString(cursor.getColumnIndex("name"));
			if (!(columnName.equals("enableChat") || columnName.equals("firebaseSettings")))
				namesList.add(columnName);
		}
		cursor.close();
		return namesList.toString().replaceAll("[\\[\\]]", "");
	}

	private void upgradeVersion48(SQLiteDatabase db) {
		// IF EXISTS lets the step succeed whether or not each table is present.
		db.execSQL("DROP TABLE IF EXISTS WarningMessage");
		db.execSQL("DROP TABLE IF EXISTS WarningMessageDataResponse");
		db.execSQL("DROP TABLE IF EXISTS WarningMessageDataRequest");
	}

	private void upgradeVersion49(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Customer ADD COLUMN additionalFields BLOB DEFAULT null");
	}

	private void upgradeVersion50(SQLiteDatabase db) {
		// Existing resources get jsonFormat 0, so ResourceDAO.retrieveAllWithoutJsonFormat returns
		// them.
		db.execSQL("ALTER TABLE Resource ADD COLUMN jsonFormat TINYINT DEFAULT 0");
	}
}
