/*
 * Keeps the browser choice and profile in a lazily opened Xodus entity store. get() reads in a
 * read-only transaction, and updateBrowserType goes through a private helper that fetches the
 * record, changes it and converts it within one write transaction.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.desktopapp.storage.model.BrowserApplicationConfigEntity

internal class BrowserApplicationConfigDaoImpl constructor(
    private val store: Lazy<TransientEntityStore>
) : BrowserApplicationConfigDao {

    override fun updateBrowserType(type: BrowserType, profile: String?): BrowserApplicationConfig =
        update {
            // The enum is saved as its name string, so renaming a BrowserType constant changes the
            // value that gets stored.
            it.browserType = type.name
            it.browserProfile = profile
        }

    override fun get(): BrowserApplicationConfig =
        store.value.transactional(readonly = true) {
            BrowserApplicationConfigEntity.get().toUnbounded()
        }

    private fun update(
        specificUpdate: (BrowserApplicationConfigEntity) -> Unit,
    ): BrowserApplicationConfig =
        store.value.transactional {
            val toUpdate = BrowserApplicationConfigEntity.get()
            specificUpdate(toUpdate)
            toUpdate.toUnbounded()
        }
}
