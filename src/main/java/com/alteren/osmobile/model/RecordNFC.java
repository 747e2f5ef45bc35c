/*
 * Carries one NFC tag reading, its value, timestamp text and tag id, across Android component
 * boundaries as a Parcelable, with equality and hashing resting on the tag id alone.
 */
package com.alteren.osmobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Record of an NFC tag reading
 */
public class RecordNFC implements Parcelable {

    private String value;
    private String dateTime;
    private String tagId;

    public RecordNFC() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them, value, dateTime, tagId;
     * changing one order without the other swaps fields.
     */
    private RecordNFC(Parcel parcel) {
        value = parcel.readString();
        dateTime = parcel.readString();
        tagId = parcel.readString();
    }

    public RecordNFC(String value, String dateTime, String tagId) {
        this.value = value;
        this.dateTime = dateTime;
        this.tagId = tagId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(dateTime);
        dest.writeString(tagId);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on tagId alone. An argument that is not a RecordNFC is never equal;
        // tagId must be non-null, or the call throws.
        if (!(o instanceof RecordNFC)) {
            return false;
        }
        RecordNFC other =  (RecordNFC) o;
        return tagId.equals(other.getTagId());
    }

    @Override
    public int hashCode() {
        // Hashes on tagId only, matching equals, and maps a null tag id to 0.
        return tagId == null ? 0 : tagId.hashCode();
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a parcel; newArray returns an
     * array of the requested size filled with nulls.
     */
    public static final Creator<RecordNFC> CREATOR = new Creator<RecordNFC>() {
        @Override
        public RecordNFC createFromParcel(Parcel parcel) {
            return new RecordNFC(parcel);
        }

        @Override
        public RecordNFC[] newArray(int i) {
            return new RecordNFC[i];
        }
    };
}
