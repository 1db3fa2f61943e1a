/*
 * Keeps a single PersistentConfig in preferences file storage and creates a default on first read.
 * Writes go through update, which reads the current value, applies a copy-based change and stores
 * the result.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType

class PersistentConfigDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : PersistentConfigDao {

    override fun updateProductType(type: ProductType): PersistentConfig {
        return update {
            it.copy(
                productType = type
            )
        }
    }

    override fun get(): PersistentConfig {
        return preferencesFileStorage.persistentConfig.let {
            if (it == null) {
                val defaultPersistentConfig = DefaultEntities.defaultPersistentConfig

                // Storing the default means later reads return the stored object instead of
                // rebuilding it, and update always has a value to copy.
                preferencesFileStorage.persistentConfig = defaultPersistentConfig

                defaultPersistentConfig
            } else {
                it
            }
        }
    }

    private fun update(operation: (PersistentConfig) -> PersistentConfig): PersistentConfig {
        return operation(get()).also {
            preferencesFileStorage.persistentConfig = it
        }
    }
}
