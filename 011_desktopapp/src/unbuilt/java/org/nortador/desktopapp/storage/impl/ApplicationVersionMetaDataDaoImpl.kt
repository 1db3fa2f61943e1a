/*
 * Stores application version metadata in a lazily opened Xodus entity store. Reads run in a
 * read-only transaction, and writes go through a private helper that fetches the record, applies a
 * caller's lambda and converts the result, all within one transaction.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao
import org.nortador.desktopapp.storage.model.ApplicationVersionMetaEntity

internal class ApplicationVersionMetaDataDaoImpl constructor(
    private val store: Lazy<TransientEntityStore>,
) : ApplicationVersionMetaDataDao {

    override fun update(
        currentVersion: String?,
        userNotified: Boolean,
    ): ApplicationVersionMetaData =
        update {
            // Both fields are set in the same transaction, so a null currentVersion is written
            // together with the flag.
            it.currentVersion = currentVersion
            it.userNotified = userNotified
        }

    override fun get(): ApplicationVersionMetaData =
        store.value.transactional(readonly = true) {
            ApplicationVersionMetaEntity.get().toUnbounded()
        }

    private fun update(
        specificUpdate: (ApplicationVersionMetaEntity) -> Unit,
    ): ApplicationVersionMetaData =
        store.value.transactional {
            val toUpdate = ApplicationVersionMetaEntity.get()
            specificUpdate(toUpdate)
            toUpdate.toUnbounded()
        }

}
