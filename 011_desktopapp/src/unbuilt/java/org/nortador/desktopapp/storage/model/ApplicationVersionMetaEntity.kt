/*
 * Persists version metadata as one Xodus-DNQ singleton entity and copies its two fields into an
 * ApplicationVersionMetaData value through toUnbounded.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

import org.nortador.desktopapp.storage.ApplicationVersionMetaData

class ApplicationVersionMetaEntity(entity: Entity) : XdEntity(entity) {
    var currentVersion : String? by xdStringProp()
    var userNotified : Boolean by xdBooleanProp()

    fun toUnbounded() = ApplicationVersionMetaData(currentVersion, userNotified)

    companion object : XdSingletonEntityType<ApplicationVersionMetaEntity>() {
        // Runs when the singleton is first created: no version is recorded yet and the user is not
        // yet notified.
        override fun ApplicationVersionMetaEntity.initSingleton() {
            currentVersion = null
            userNotified = false
        }
    }
}
