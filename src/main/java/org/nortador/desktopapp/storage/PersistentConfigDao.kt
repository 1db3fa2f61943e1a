package org.nortador.desktopapp.storage

interface PersistentConfigDao {
    fun updateProductType(type: ProductType): PersistentConfig
    fun get(): PersistentConfig
}
