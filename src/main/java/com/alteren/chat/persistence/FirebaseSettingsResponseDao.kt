/*
 * The Room access to the settings row. Both calls are synchronous, and the query gives null while
 * the table is empty.
 */
package com.alteren.chat.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alteren.chat.model.FirebaseSettingsResponse

@Dao
interface FirebaseSettingsResponseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(firebaseSettingsResponse: FirebaseSettingsResponse)

    @Query("SELECT * FROM firebase_settings LIMIT 1")
    fun getFirebaseSettings(): FirebaseSettingsResponse?
}
