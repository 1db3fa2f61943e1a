/*
 * Keeps one persisted configuration record that stores the product type as a string and turns it
 * into a PersistentConfig on request. A newly created store starts it as "UNDEFINED".
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdRequiredStringProp
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.ProductType

class PersistentConfigEntity(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<PersistentConfigEntity>() {
        override fun PersistentConfigEntity.initSingleton() {
            productType = "UNDEFINED"
        }
    }

    var productType by xdRequiredStringProp()

    /**
     * ProductType.valueOf needs the stored string to match a constant name exactly, and throws
     * IllegalArgumentException otherwise.
     */
    fun toUnbounded() = PersistentConfig(
        productType = ProductType.valueOf(productType)
    )
}
