/*
 * Passes each call straight to the DAO, with no caching or thread switch, so the caller decides
 * which thread Room runs on.
 */
package com.alteren.chat.repository

import com.alteren.chat.model.FirebaseSettingsResponse
import com.alteren.chat.persistence.FirebaseSettingsResponseDao

class FirebaseSettingsRepository(private val firebaseSettingsResponseDao: FirebaseSettingsResponseDao) {

    /**
     * Null until settings have been received.
     */
    fun getFirebaseSettings(): FirebaseSettingsResponse? {
        return firebaseSettingsResponseDao.getFirebaseSettings()
    }

    fun insert(firebaseSettingsResponse: FirebaseSettingsResponse) {
        firebaseSettingsResponseDao.insert(firebaseSettingsResponse)
    }
}
