/*
 * Reads and writes PersistentConfig in PreferencesFileStorage, saving the default config on the
 * first read that finds none. update applies a transformation to the current value from get and
 * stores the result. As a result, updateProductType changes only productType and keeps every other
 * field.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType

/**
 * Modern implementation of [PersistentConfigDao]. Responsible to persist and load from file storage
 */
class PersistentConfigDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : PersistentConfigDao {

    override fun updateProductType(type: ProductType): PersistentConfig =
        update { persistentConfig ->
            persistentConfig.copy(productType = type)
        }

    override fun get(): PersistentConfig =
        preferencesFileStorage.persistentConfig ?: run {
            val persistentConfig = DefaultEntities.defaultPersistentConfig
            preferencesFileStorage.persistentConfig = persistentConfig
            persistentConfig
        }

    private fun update(operation: (PersistentConfig) -> PersistentConfig): PersistentConfig =
        operation(get()).also {
            preferencesFileStorage.persistentConfig = it
        }
}
