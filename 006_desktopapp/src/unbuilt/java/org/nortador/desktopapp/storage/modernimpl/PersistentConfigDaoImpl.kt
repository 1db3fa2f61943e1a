/*
 * Keeps a single PersistentConfig in PreferencesFileStorage, writing the default on first read
 * when none is stored. Changes copy the current config with a new field and store the copy back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType

class PersistentConfigDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : PersistentConfigDao {

    /**
     * Changes only productType; all other fields keep their current stored values.
     */
    override fun updateProductType(type: ProductType) = update { it.copy(productType = type) }

    override fun get(): PersistentConfig {
        return preferencesFileStorage.persistentConfig
            ?: DefaultEntities.defaultPersistentConfig
                .also { preferencesFileStorage.persistentConfig = it }
    }

    private fun update(operation: (PersistentConfig) -> PersistentConfig): PersistentConfig {
        return operation(get())
            .also { preferencesFileStorage.persistentConfig = it }
    }
}
