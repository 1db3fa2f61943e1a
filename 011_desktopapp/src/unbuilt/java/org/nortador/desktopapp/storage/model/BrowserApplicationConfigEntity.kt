/*
 * Keeps the chosen browser type and an optional profile in one persisted singleton entity;
 * toUnbounded turns the stored type name back into a BrowserType constant.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationConfigEntity(entity: Entity) : XdEntity(entity) {
    var browserType: String by xdRequiredStringProp()
    var browserProfile: String? by xdStringProp()

    /**
     * BrowserType.valueOf throws IllegalArgumentException when the stored name matches no
     * constant, so browserType must hold an exact enum name.
     */
    fun toUnbounded(): BrowserApplicationConfig = BrowserApplicationConfig(BrowserType.valueOf(browserType), browserProfile)

    companion object : XdSingletonEntityType<BrowserApplicationConfigEntity>() {
        override fun BrowserApplicationConfigEntity.initSingleton() {
            browserType = "UNDEFINED"
            browserProfile = null
        }
    }
}
