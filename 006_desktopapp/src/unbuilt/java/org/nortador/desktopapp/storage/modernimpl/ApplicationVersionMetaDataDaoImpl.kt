/*
 * Keeps a single ApplicationVersionMetaData record in PreferencesFileStorage. get returns the
 * stored record or, when none exists, writes the default first and returns it. update runs an
 * operation on get's result and stores what it returns.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class ApplicationVersionMetaDataDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : ApplicationVersionMetaDataDao {

    /**
     * The lambda ignores the current record, so the given value replaces it whole, though get
     * still runs first and may write the default.
     */
    override fun update(applicationVersionMetaData: ApplicationVersionMetaData) = update { applicationVersionMetaData }

    override fun get(): ApplicationVersionMetaData {
        return preferencesFileStorage.applicationVersionMetaData
                ?: DefaultEntities.defaultApplicationVersionMetaData
                    .also { preferencesFileStorage.applicationVersionMetaData = it }
    }

    private fun update(operation: (ApplicationVersionMetaData) -> ApplicationVersionMetaData): ApplicationVersionMetaData {
        return operation(get())
            .also { preferencesFileStorage.applicationVersionMetaData = it }
    }
}
