/*
 * Holds one persisted chat muted flag as a Xodus-DNQ singleton, which starts unmuted when first
 * created, and exposes it as ChatSettingsData through toUnbounded.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp

import org.nortador.desktopapp.storage.ChatSettingsData

class ChatSettingsEntity(entity: Entity) : XdEntity(entity) {
    var muted: Boolean by xdBooleanProp()

    fun toUnbounded() = ChatSettingsData(muted)

    companion object: XdSingletonEntityType<ChatSettingsEntity>() {
        override fun ChatSettingsEntity.initSingleton() {
            muted = false
        }
    }
}
