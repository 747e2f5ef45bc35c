/*
 * Persists Coordinate location fixes and answers queries over them: a capped read of stored rows,
 * a total count, a count of valid locations, and whether a fix already exists near a given system
 * time. The field-to-column mapping is written by hand in generateContentValues and
 * cursorToEntitie, which must use the same column names; the other reads go through BaseDAOOS
 * helpers. One shared instance is created on the first getInstance call.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lvc.database.ReflectionException;
import com.alteren.osmobile.model.Coordinate;

import java.util.List;

public class CoordinateDAO extends BaseDAOOS<Coordinate> implements CoordinateRepository{

    /**
     * It is kept as a string because retrieveAll hands it to getElements as its limit argument.
     */
    public static final String COORDINAGE_LIMIT = "50";
    private static volatile CoordinateDAO instance = null;

    @Override
    public Class<Coordinate> getEntityClass() {
        return Coordinate.class;
    }

    private CoordinateDAO(Context context) {
        super(context);
    }

    /**
     * The first call creates the instance; later calls return it and do not use their context
     * argument.
     */
    public static CoordinateDAO getInstance(Context context) {
        if(instance == null){
            instance = new CoordinateDAO(context);
        }
        return instance;
    }

    @Override
    public List<Coordinate> retrieveAll() {
        // COORDINAGE_LIMIT is passed as the limit argument, so the size of this list is not a
        // count of all stored coordinates. Use retrieveNumberOfCoordinates for that count.
        return getElements(null, null, null, COORDINAGE_LIMIT);
    }

    @Override
    public int retrieveNumberOfCoordinates() {
        // Counts every row, including those whose message is TIME_OUT.
        return count();
    }

    @Override
    public int countOfValidLocations() {
        // Rows whose message equals TIME_OUT are excluded. Under SQL comparison rules, rows with a
        // NULL message are excluded too, because NULL != value is not true.
        return count("message != ?", new String[] {"TIME_OUT"});
    }

    @Override
    public ContentValues generateContentValues(Coordinate entitie, boolean inst) throws ReflectionException {
        ContentValues values = new ContentValues();
        if (!inst) {
            values.put("id", entitie.getId());
        }
        values.put("latitude",entitie.getLatitude());
        values.put("longitude",entitie.getLongitude());
        values.put("altitude",entitie.getAltitude());
        values.put("verticalPrecision",entitie.getVerticalPrecision());
        values.put("horizontalPrecision",entitie.getHorizontalPrecision());
        values.put("type",entitie.getType());
        values.put("user",entitie.getUser());
        values.put("message",entitie.getMessage());
        values.put("gpsTime",entitie.getGpsTime());
        values.put("systemDate",entitie.getSystemDate());
        values.put("locationId",entitie.getLocationId());
        values.put("authenticationCode",entitie.getAuthenticationCode());
        // Written as a boolean and read back in cursorToEntitie as an integer, where any value
        // above zero counts as valid.
        values.put("valid",entitie.isValid());
        values.put("bearing",entitie.getBearing());
        values.put("speed",entitie.getSpeed());
        return values;
    }

    @Override
    public Coordinate cursorToEntitie(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {
        int id = cursor.getColumnIndex("id");
        int latitude = cursor.getColumnIndex("latitude");
        int longitude = cursor.getColumnIndex("longitude");
        int altitude = cursor.getColumnIndex("altitude");
        int verticalPrecision = cursor.getColumnIndex("verticalPrecision");
        int horizontalPrecision = cursor.getColumnIndex("horizontalPrecision");
        int type = cursor.getColumnIndex("type");
        int user = cursor.getColumnIndex("user");
        int message = cursor.getColumnIndex("message");
        int gpsTime = cursor.getColumnIndex("gpsTime");
        int systemDate = cursor.getColumnIndex("systemDate");
        int locationId = cursor.getColumnIndex("locationId");
        int authenticationCode = cursor.getColumnIndex("authenticationCode");
        int validLocation = cursor.getColumnIndex("valid");
        int bearing = cursor.getColumnIndex("bearing");
        int speed = cursor.getColumnIndex("speed");


        Long value1 = cursor.getLong(id);
        String value2 = cursor.getString(latitude);
        String value3 = cursor.getString(longitude);
        String value4 = cursor.getString(altitude);
        String value5 = cursor.getString(verticalPrecision);
        String value6 = cursor.getString(horizontalPrecision);
        String value7 = cursor.getString(type);
        String value8 = cursor.getString(user);
        String value9 = cursor.getString(message);
        long value10 = cursor.getLong(gpsTime);
        long value11 = cursor.getLong(systemDate);
        long value12 = cursor.getLong(locationId);
        long value13 = cursor.getLong(authenticationCode);
        boolean valid = cursor.getInt(validLocation) > 0;
        float value14 = cursor.getFloat(bearing);
        float value15 = cursor.getFloat(speed);

        Coordinate coordinate = new Coordinate();
        coordinate.setId(value1);
        coordinate.setLatitude(value2);
        coordinate.setLongitude(value3);
        coordinate.setAltitude(value4);
        coordinate.setVerticalPrecision(value5);
        coordinate.setHorizontalPrecision(value6);
        coordinate.setType(value7);
        coordinate.setUser(value8);
        coordinate.setMessage(value9);
        coordinate.setGpsTime(value10);
        coordinate.setSystemDate(value11);
        coordinate.setLocationId(value12);
        coordinate.setAuthenticationCode(value13);
        coordinate.setValid(valid);
        coordinate.setBearing(value14);
        coordinate.setSpeed(value15);
        return coordinate;
    }

    @Override
    public Boolean hasCoordinateSameDate(long systemDate) {
        Boolean contains = false;
        // Sets a 50 000 ms window on each side with both ends excluded. For a systemDate of 1000000
        // the clause is systemDate > 950000 AND systemDate < 1050000.
        final int intervalInMilliSeconds = 50000;
        String whereClause = "systemDate > "+
                (systemDate-intervalInMilliSeconds) +
                " AND systemDate < "+
                (systemDate+intervalInMilliSeconds);
        // systemDate is a long, so the text concatenated into the clause is only digits and an
        // optional minus sign.
        List<Coordinate> coordinates = getElementsByWhereClause(whereClause);
        if(!coordinates.isEmpty()){
            contains = true;
        }
        return contains;
    }

}
