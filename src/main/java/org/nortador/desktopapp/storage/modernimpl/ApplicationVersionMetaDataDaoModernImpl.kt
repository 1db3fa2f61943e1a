/*
 * Reads and writes the stored application version metadata through PreferencesFileStorage and
 * fills in a default on first read. When nothing is stored, get saves
 * DefaultEntities.defaultApplicationVersionMetaData and returns it. update runs an operation on
 * the current value and saves the result.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class ApplicationVersionMetaDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : ApplicationVersionMetaDataDao {

    override fun update(applicationVersionMetaData: ApplicationVersionMetaData): ApplicationVersionMetaData {
        return update { applicationVersionMetaData }
    }

    override fun get(): ApplicationVersionMetaData {
        return preferencesFileStorage.applicationVersionMetaData
            ?: DefaultEntities.defaultApplicationVersionMetaData.also{
                preferencesFileStorage.applicationVersionMetaData = it
            }
    }

    private fun update(operation: (ApplicationVersionMetaData) -> ApplicationVersionMetaData): ApplicationVersionMetaData {
        // Calling get first means the default is saved even when the operation ignores its input,
        // as the public update does.
        val applicationVersionMetaData = operation(get())
        preferencesFileStorage.applicationVersionMetaData = applicationVersionMetaData
        return applicationVersionMetaData
    }
}
