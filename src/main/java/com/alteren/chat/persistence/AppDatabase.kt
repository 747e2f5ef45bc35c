/*
 * The Room database of the one firebase_settings table. It is built once per process as the file
 * chat_database and shared through getDatabase.
 */
package com.alteren.chat.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alteren.chat.model.FirebaseSettingsResponse

@Database(entities = [FirebaseSettingsResponse::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun firebaseSettingsDao(): FirebaseSettingsResponseDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile read skips the lock once the database exists. The second check inside
            // the lock keeps two threads that both saw null from building two databases.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "chat_database")
                        .build()
                        .also { instance = it }
            }
        }
    }
}
