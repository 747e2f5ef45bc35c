/*
 * A Room row that can also travel in an Intent or Bundle as a Parcelable. The Parcel constructor
 * must read the fields in the order writeToParcel writes them: id, then useChat.
 */
package com.alteren.chat.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Chat settings of the company, as answered by the settings service ({"useChat":bool}).
 * One row is kept: every insert replaces row 0.
 */
@Entity(tableName = "firebase_settings")
class FirebaseSettingsResponse(
        @PrimaryKey var id: Int = 0,
        var useChat: Boolean? = null
) : Parcelable {

    @Ignore
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readValue(Boolean::class.java.classLoader) as Boolean?)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        // writeValue keeps null apart from false, which a plain boolean could not.
        parcel.writeValue(useChat)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FirebaseSettingsResponse> {
        override fun createFromParcel(parcel: Parcel): FirebaseSettingsResponse {
            return FirebaseSettingsResponse(parcel)
        }

        override fun newArray(size: Int): Array<FirebaseSettingsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
