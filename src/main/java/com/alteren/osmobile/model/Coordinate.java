/*
 * Represents one location fix: coordinates, precisions and status text are kept as strings, timing
 * and identifiers as longs, and an Lbs attachment is optional. It is built either through the
 * constructors or from an Android Location via createCoordinate, which also produces a placeholder
 * fix when no location is given. The same object is persisted as a database entity, where id is
 * the auto-increment key and lbs is not a column. serialize writes it as a binary record. Equality
 * and hashing depend only on id.
 */
package com.alteren.osmobile.model;

import android.location.Location;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.alteren.osmobile.communication.OSSerializable;
import com.alteren.osmobile.util.PersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Coordinate implements EntitiePersistable, OSSerializable {

    private static final long serialVersionUID = 1365464478733905905L;
    @PrimaryKey(autoIncrement = true)
    private Long id = null;

    private String latitude = null;
    private String longitude = null;
    private String altitude = null;
    private String verticalPrecision = null;
    private String horizontalPrecision = null;
    /**
     * Defaults to "MTE_SATELLITE", and createCoordinate never changes it.
     */
    private String type = "MTE_SATELLITE";
    private String user = null;
    private String message = null;
    /**
     * Transient and marked IgnoreColumn, so it is neither a stored column nor part of Java
     * serialization; it only leaves the object when serialize appends its bytes.
     */
    @IgnoreColumn
    private transient Lbs lbs = null;
    /**
     * gpsTime and systemDate hold millisecond timestamps, taken from Location.getTime or
     * System.currentTimeMillis.
     */
    private long gpsTime = 0;
    private long systemDate = 0;
    private long locationId = 0;
    /**
     * Stays 0 unless the full constructor or the setter assigns it.
     */
    private long authenticationCode = 0;
    private boolean valid = false;
    private float bearing = 0;
    private float speed = 0;

    public Coordinate() {

    }

    /**
     * Delegates to the full constructor with lbs null.
     */
    public Coordinate(String latitude, String longitude, String altitude,
                      String verticalPrecision, String horizontalPrecision, String type,
                      String user, String message, long gpsTime, long systemDate, long locationId, boolean valid) {
        this(latitude, longitude, altitude, verticalPrecision, horizontalPrecision,
                type, user, message, gpsTime, systemDate, locationId, valid, null);
    }

    /**
     * The only constructor that assigns authenticationCode, through PersistenceUtil; bearing and
     * speed stay 0.
     */
    public Coordinate(String latitude, String longitude, String altitude,
                      String verticalPrecision, String horizontalPrecision, String type,
                      String user, String message, long gpsTime, long systemDate, long locationId, boolean valid, Lbs lbs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.verticalPrecision = verticalPrecision;
        this.horizontalPrecision = horizontalPrecision;
        this.type = type;
        this.user = user;
        this.message = message;
        this.gpsTime = gpsTime;
        this.systemDate = systemDate;
        this.locationId = locationId;
        this.authenticationCode = PersistenceUtil.createAuthenticationCode();
        this.valid = valid;
        this.lbs = lbs;
    }

    /**
     * Given a Location, it copies altitude, latitude and longitude as decimal strings, uses the
     * single accuracy value for both precisions, and stamps systemDate with the device clock.
     * bearing, user and authenticationCode are not set. Given null, it returns an invalid fix with
     * "--" in every text field, speed 0 and message TIME_OUT. In that case gpsTime holds the
     * current time rather than a fix time.
     */
    public static Coordinate createCoordinate(Location location) {
        Coordinate coordinate = new Coordinate();
        if (location != null) {
            coordinate.setAltitude(String.valueOf(location.getAltitude()));
            coordinate.setGpsTime(location.getTime());
            coordinate.setLatitude(String.valueOf(location.getLatitude()));
            coordinate.setLongitude(String.valueOf(location.getLongitude()));
            coordinate.setHorizontalPrecision(String.valueOf(location.getAccuracy()));
            coordinate.setVerticalPrecision(String.valueOf(location.getAccuracy()));
            coordinate.setLbs(null);
            coordinate.setValid(true);
            coordinate.setMessage("OK");
            coordinate.setSystemDate(System.currentTimeMillis());
            coordinate.setSpeed(location.getSpeed());
        } else {
            coordinate.setAltitude("--");
            coordinate.setGpsTime(System.currentTimeMillis());
            coordinate.setLatitude("--");
            coordinate.setLongitude("--");
            coordinate.setHorizontalPrecision("--");
            coordinate.setVerticalPrecision("--");
            coordinate.setLbs(null);
            coordinate.setValid(false);
            coordinate.setMessage("TIME_OUT");
            coordinate.setSystemDate(System.currentTimeMillis());
            coordinate.setSpeed(0);
        }
        return coordinate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public long getAuthenticationCode() {
        return authenticationCode;
    }

    public void setAuthenticationCode(long authenticationCode) {
        this.authenticationCode = authenticationCode;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getHorizontalPrecision() {
        return horizontalPrecision;
    }

    public void setHorizontalPrecision(String horizontalPrecision) {
        this.horizontalPrecision = horizontalPrecision;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public Lbs getLbs() {
        return lbs;
    }

    public void setLbs(Lbs lbs) {
        this.lbs = lbs;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getSystemDate() {
        return systemDate;
    }

    public void setSystemDate(long systemDate) {
        this.systemDate = systemDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getVerticalPrecision() {
        return verticalPrecision;
    }

    public void setVerticalPrecision(String verticalPrecision) {
        this.verticalPrecision = verticalPrecision;
    }

    /**
     * Decides both the flag written by serialize and whether the Lbs bytes follow it.
     */
    public boolean hasLbs() {
        return this.lbs != null;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Multiplies the current time by the class hash, letting the product wrap as long arithmetic
     * does, then takes its absolute value.
     */
    public static long createAuthenticationCode() {
        return Math.abs(System.currentTimeMillis() * Coordinate.class.hashCode());
    }

    @Override
    public String toString() {
        return "[lt:" + latitude + " lg:" + longitude + "]";
    }

    /**
     * Writes a fixed-order record: eight strings with writeUTF, then id, gpsTime, systemDate,
     * locationId and authenticationCode as longs, then valid and the lbs flag as booleans. bearing
     * and speed follow, widened to doubles, and the Lbs bytes come last only when the flag is
     * true. A reader must consume fields in the same order. Every string and id must be non-null,
     * since writeUTF and unboxing getId throw on null; a coordinate from createCoordinate
     * therefore needs user and id set first.
     */
    @Override
    public byte[] serialize() throws IOException {
        byte[] byteArray;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeUTF(this.getLatitude());
                dataOutputStream.writeUTF(this.getLongitude());
                dataOutputStream.writeUTF(this.getAltitude());
                dataOutputStream.writeUTF(this.getVerticalPrecision());
                dataOutputStream.writeUTF(this.getHorizontalPrecision());
                dataOutputStream.writeUTF(this.getType());
                dataOutputStream.writeUTF(this.getUser());
                dataOutputStream.writeUTF(this.getMessage());
                dataOutputStream.writeLong(this.getId());
                dataOutputStream.writeLong(this.getGpsTime());
                dataOutputStream.writeLong(this.getSystemDate());
                dataOutputStream.writeLong(this.getLocationId());
                dataOutputStream.writeLong(this.getAuthenticationCode());
                dataOutputStream.writeBoolean(this.isValid());
                dataOutputStream.writeBoolean(this.hasLbs());
                dataOutputStream.writeDouble(this.getBearing());
                dataOutputStream.writeDouble(this.getSpeed());
                if (this.hasLbs()) {
                    dataOutputStream.write(this.getLbs().serialize());
                }
                // Taken before the streams close; DataOutputStream has no buffer of its own, so
                // every written byte is already in the array.
                byteArray = byteArrayOutputStream.toByteArray();
            } finally {
                dataOutputStream.close();
            }
        } finally {
            byteArrayOutputStream.close();
        }
        return byteArray;
    }

    /**
     * Uses only id, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two coordinates are equal when their ids match. Every unsaved coordinate has a null id, so
     * any two unsaved ones compare equal whatever their positions.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Coordinate other = (Coordinate) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

}
