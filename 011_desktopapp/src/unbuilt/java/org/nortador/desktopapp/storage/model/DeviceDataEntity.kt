/*
 * Keeps device identifiers and the browser agent version in one persisted singleton entity; values
 * set on first creation are reused afterwards and returned as DeviceData.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdRequiredStringProp

import org.nortador.core.model.generateAlternateId
import org.nortador.core.model.generateDeviceId
import org.nortador.desktopapp.storage.DeviceData

class DeviceDataEntity(entity: Entity): XdEntity(entity) {
    var deviceId : String by xdRequiredStringProp()
    var alternateId : String by xdRequiredStringProp()
    var browserAgentVersion : String by xdRequiredStringProp()

    companion object: XdSingletonEntityType<DeviceDataEntity>() {
        const val DEFAULT_BROWSER_AGENT_VERSION = "browser.agent.version"
        override fun DeviceDataEntity.initSingleton() {
            deviceId = generateDeviceId()
            // The alternate id is derived from the device id, so deviceId must be assigned first.
            alternateId = generateAlternateId(deviceId)
            // Uses the system property when it is set, otherwise stores "1.0.0".
            browserAgentVersion = System.getProperty(DEFAULT_BROWSER_AGENT_VERSION) ?: "1.0.0"
        }
    }

    fun toUnbounded() = DeviceData(deviceId, alternateId, browserAgentVersion)
}
