/*
 * Stores Resource rows matched by serverCode, optionally with a companion file named after that
 * code in app-private storage. save looks up an existing row by serverCode and reuses its id. The
 * list and JSON-file variants run that save inside a transaction, while saveResourceVersion skips
 * the lookup. generateContentValues and cursorToEntitie map the same nine columns by hand, with
 * editableContent serialized through DataSerializerByte, so the two must change together.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lvc.database.ReflectionException;
import com.lvc.database.util.DataSerializerByte;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResourceDAO extends BaseDAOOS<Resource> implements ResourceRepository {

	private static volatile ResourceDAO instance;

	public ResourceDAO(Context context) {
		super(context);
	}

	public static ResourceDAO getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceDAO(context);
		}
		return instance;
	}

	@Override
	public Class<Resource> getEntityClass() {
		return Resource.class;
	}

	@Override
	public long save(Resource entitie) {
		// An invalid resource is rejected before the lookup. A matching serverCode makes the
		// entity take that row's id; with no match the id is left as the caller set it.
		if (!entitie.isValid()) throw new IllegalArgumentException();
		Resource resource = findResourceByServerCode(entitie.getServerCode());

		if (resource != null) {
			entitie.setId(resource.getId());
		}

		return super.save(entitie);
	}

	@Override
	public long saveResourceVersion(Resource resource) {
		// Skips both the validity check and the serverCode lookup, saving with whatever id the
		// resource already carries.
		return super.save(resource);
	}

	@Override
	public void save(List<Resource> resources) {
		if (resources == null || resources.isEmpty()) {
			return;
		}

		// All saves share one transaction. An invalid resource throws IllegalArgumentException out
		// of the loop, setTransactionSuccessful is skipped, and endTransaction rolls back every
		// row saved so far.
		dataBase.beginTransaction();
		try {
			for (Resource resource : resources) {
				save(resource);
			}
			dataBase.setTransactionSuccessful();
		} finally {
			dataBase.endTransaction();
		}
	}

	@Override
	public long saveWithJsonFile(final Resource resource, final DataInputStream data) {
		long id = 0;

		// The row save and the file write share one transaction. On IOException the method returns
		// 0 without reaching setTransactionSuccessful, and endTransaction in finally still runs
		// first.
		beginTransaction();
		try {
			id = save(resource);
			saveJsonFile(resource.getServerCode(), data);
			setTransactionSuccessful();
		} catch (IOException ignored) {
			return 0;
		} finally {
			endTransaction();
		}

		return id;
	}

	private void saveJsonFile(final String serverCode, final DataInputStream data) throws IOException {
		// The stream must hold a 4-byte big-endian length followed by that many bytes; a negative
		// length is rejected before any file is opened.
		int length = data.readInt();
		if (length < 0) {
			throw new IOException("Invalid content length: " + length);
		}
		// MODE_PRIVATE replaces any existing file of the same name.
		FileOutputStream outputStream = ApplicationContext
				.getAppContext()
				.openFileOutput(serverCode + ".json", Context.MODE_PRIVATE);
		try {
			// Copies in chunks of at most 8192 bytes. E.g. length 20000 gives chunks 8192, 8192
			// and 3616, while length 0 leaves an empty file. readFully throws EOFException if the
			// stream ends early.
			byte[] buffer = new byte[Math.min(length, 8192)];
			int remaining = length;
			while (remaining > 0) {
				int chunk = Math.min(remaining, buffer.length);
				data.readFully(buffer, 0, chunk);
				outputStream.write(buffer, 0, chunk);
				remaining -= chunk;
			}
		} finally {
			outputStream.close();
		}
	}

	@Override
	public void deleteResourceByServerCodes(String[] serverCodes) {
		// Issues one delete per code; a null array throws before anything is deleted.
		for (String code :
				serverCodes) {
			delete("serverCode = ?", new String[]{code});
		}
	}

	@Override
	public void deleteResourceJsonByServerCodes(String[] serverCodes) {
		// Deletes each row, then its JSON file; any exception is reported and ends the loop, so
		// codes after the failing one are left as they were.
		try {
			for (String code :
					serverCodes) {
				delete("serverCode = ?", new String[]{code});
				removeResourceJsonFile(code);
			}
		} catch (Exception e) {
			FirebaseCrashlyticsUtils.saveException(e);
		}
	}

	private void removeResourceJsonFile(final String serverCode) {
		ApplicationContext
				.getAppContext()
				.deleteFile(serverCode + ".json");
	}

	@Override
	public List<Resource> retrieveAll() {
		return getAllElements();
	}

	@Override
	public List<Resource> retrieveAllWithoutJsonFormat() {
		// jsonFormat holds 1 or 0 from the boolean written in generateContentValues; rows older
		// than the column default to 0.
		return getElements("jsonFormat = ?", new String[]{"0"});
	}

	@Override
	public List<Resource> retrieveAllWithJsonFormat() {
		return getElements("jsonFormat = ?", new String[]{"1"});
	}

	@Override
	public Resource findResourceByServerCode(String serverCode) {
		List<Resource> elements = getElements("serverCode = ?", new String[]{serverCode});

		// First match, or null when no row has this serverCode.
		return !elements.isEmpty() ? elements.get(0) : null;
	}

	@Override
	public ContentValues generateContentValues(Resource entitie, boolean ignorePrimaryKey) throws ReflectionException {
		ContentValues values = new ContentValues();

		if (!ignorePrimaryKey) {
			values.put("id", entitie.getId());
		}
		values.put("serverCode", entitie.getServerCode());
		values.put("version", entitie.getVersion());
		values.put("type", entitie.getType());
		values.put("byteContent", entitie.getByteContent());
		// The list is stored as a serialized blob, which cursorToEntitie turns back into a list
		// with DataSerializerByte.toObject.
		values.put("editableContent", DataSerializerByte.toByte(entitie.getEditableContent()));
		values.put("editable", entitie.isEditable());
		values.put("depletable", entitie.isDepletable());
		values.put("jsonFormat", entitie.isJsonFormat());

		return values;
	}

	@Override
	public Resource cursorToEntitie(Cursor cursor) throws InstantiationException,
		IllegalAccessException, ReflectionException {
		// getColumnIndex returns -1 for a missing column, so the query must include every column
		// written by generateContentValues.
		int idIndex = cursor.getColumnIndex("id");
		int serverCodeIndex = cursor.getColumnIndex("serverCode");
		int versionIndex = cursor.getColumnIndex("version");
		int typeIndex = cursor.getColumnIndex("type");
		int byteContentIndex = cursor.getColumnIndex("byteContent");
		int editableContentIndex = cursor.getColumnIndex("editableContent");
		int editableIndex = cursor.getColumnIndex("editable");
		int depletableIndex = cursor.getColumnIndex("depletable");
		int jsonFormatIndex = cursor.getColumnIndex("jsonFormat");

		Long id = cursor.getLong(idIndex);
		String serverCode = cursor.getString(serverCodeIndex);
		int version = cursor.getInt(versionIndex);
		// Narrowing keeps the low 8 bits, so a stored 200 reads back as -56.
		byte type = (byte) cursor.getInt(typeIndex);
		byte[] byteContent = cursor.getBlob(byteContentIndex);
		ArrayList<String> editableContent = (ArrayList<String>) DataSerializerByte.toObject(cursor.getBlob(editableContentIndex));
		// Any positive stored integer reads as true.
		boolean editable = cursor.getInt(editableIndex) > 0;
		boolean depletable = cursor.getInt(depletableIndex) > 0;
		boolean jsonFormat = cursor.getInt(jsonFormatIndex) > 0;

		Resource resource = new Resource();
		resource.setId(id);
		resource.setServerCode(serverCode);
		resource.setVersion(version);
		resource.setType(type);
		resource.setByteContent(byteContent);
		resource.setEditableContent(editableContent);
		resource.setEditable(editable);
		resource.setDepletable(depletable);
		resource.setJsonFormat(jsonFormat);

		return resource;
	}

}
