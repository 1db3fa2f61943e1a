/*
 * Keeps one persisted record, through a Xodus-DNQ singleton entity type, holding two nullable Long
 * values that are both set to null when the record is first created.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdNullableLongProp

class FtueDataEntity(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<FtueDataEntity>() {
        override fun FtueDataEntity.initSingleton() {
            completedOn = null
            remindOn = null
        }
    }

    var completedOn by xdNullableLongProp()
    var remindOn by xdNullableLongProp()
}
