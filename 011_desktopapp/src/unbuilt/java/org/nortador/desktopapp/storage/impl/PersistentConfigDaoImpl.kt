/*
 * Reads and updates the single persistent configuration entity in a lazily opened Xodus store.
 * Each change goes through update, which loads the entity, applies the caller's change and
 * converts it with toUnbounded, all in one writable transaction.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.model.PersistentConfigEntity

internal class PersistentConfigDaoImpl(
    private val store: Lazy<TransientEntityStore>
) : PersistentConfigDao {

    override fun updateProductType(type: ProductType): PersistentConfig =
        update { it.productType = type.name }

    override fun get(): PersistentConfig = store.value.transactional(readonly = true) {
        PersistentConfigEntity.get().toUnbounded()
    }

    private fun update(specificUpdate: (PersistentConfigEntity) -> Unit): PersistentConfig =
        store.value.transactional {
            val toUpdate = PersistentConfigEntity.get()
            specificUpdate(toUpdate)
            toUpdate.toUnbounded()
        }
}
