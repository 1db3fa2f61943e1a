/*
 * Reads and writes the stored application version metadata through PreferencesFileStorage, and
 * saves a default entry the first time nothing is found. Updates go through a private helper that
 * fetches the current value via get, applies a transform and writes the result back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

internal class ApplicationVersionMetaDataDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : ApplicationVersionMetaDataDao {
    /**
     * The transform ignores the current value and replaces it outright, but get still runs first,
     * so a missing entry is saved as the default just before being overwritten.
     */
    override fun update(applicationVersionMetaData: ApplicationVersionMetaData) =
        update { applicationVersionMetaData }

    override fun get(): ApplicationVersionMetaData {
        val applicationVersionMetaData = preferencesFileStorage.applicationVersionMetaData
        if (applicationVersionMetaData == null) {
            val defaultApplicationVersionMetaData = DefaultEntities.defaultApplicationVersionMetaData
            preferencesFileStorage.applicationVersionMetaData = defaultApplicationVersionMetaData
            return defaultApplicationVersionMetaData
        }
        return applicationVersionMetaData
    }

    /**
     * Returns the value it wrote, so callers can see the stored state without a second read.
     */
    private fun update(operation: (ApplicationVersionMetaData) -> ApplicationVersionMetaData): ApplicationVersionMetaData {
        val applicationVersionMetaData = operation(get())
        preferencesFileStorage.applicationVersionMetaData = applicationVersionMetaData
        return applicationVersionMetaData
    }
}
