/*
 * Persists the application version record through a preferences storage property and seeds a
 * default record on the first read when none is stored. Writes go through a private
 * read-modify-write helper, so update replaces currentVersion and userNotified and keeps any other
 * fields of the stored record.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class ApplicationVersionMetaDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : ApplicationVersionMetaDataDao {
    override fun update(
        currentVersion: String?,
        userNotified: Boolean
    ): ApplicationVersionMetaData {
        return update {
            it.copy(
                currentVersion = currentVersion,
                userNotified = userNotified
            )
        }
    }

    override fun get(): ApplicationVersionMetaData {
        return preferencesFileStorage.applicationVersionMetaData ?: DefaultEntities.defaultApplicationVersionMetaData
            .also {
                preferencesFileStorage.applicationVersionMetaData = it
            }
    }

    private fun update(operation: (ApplicationVersionMetaData) -> ApplicationVersionMetaData): ApplicationVersionMetaData {
        // Calling get() first means a missing record is stored as the default before the change is
        // applied.
        val newValue = operation(get())
        preferencesFileStorage.applicationVersionMetaData = newValue
        return newValue
    }
}
