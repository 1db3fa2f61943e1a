/*
 * Picks the preferences-file or entity-store implementation of PersistentConfigDao from
 * useModernPreferences at construction and forwards updateProductType and get to it. A product
 * type written here is therefore read back from the same backend.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.impl.PersistentConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal class PersistentConfigDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    preferencesFileStorage: PreferencesFileStorage
) : PersistentConfigDao {
    /**
     * Fixed for the life of the instance, and the unselected dependency is not passed to any
     * backend.
     */
    private val persistentConfigDaoImpl: PersistentConfigDao =
        if (useModernPreferences) {
            PersistentConfigDaoModernImpl(preferencesFileStorage)
        } else {
            PersistentConfigDaoImpl(store)
        }

    /**
     * The returned PersistentConfig is whatever the chosen backend produces after the write.
     */
    override fun updateProductType(type: ProductType): PersistentConfig =
        persistentConfigDaoImpl.updateProductType(type)

    override fun get(): PersistentConfig = persistentConfigDaoImpl.get()
}
