/*
 * Supplies default values for the storage records: version metadata with nulls and false flags, a
 * browser config of undefined type, empty first-run data and a newly generated device identity.
 * Each call builds a new object, so repeated getDefaultDeviceData calls give different device ids.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.core.model.generateAlternateId
import org.nortador.core.model.generateDeviceId
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.desktopapp.storage.DEFAULT_PRODUCT_TYPE
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FtueData
import org.nortador.desktopapp.storage.PersistentConfig

object DefaultEntities {
    /**
     * System property key holding the browser agent version
     */
    const val DEFAULT_BROWSER_AGENT_VERSION = "browser.agent.version"

    fun getDefaultApplicationVersionMetaData() = ApplicationVersionMetaData(null, false, null, null, null)

    fun getDefaultFirmwareVersionMetaData() =
        FirmwareVersionMetaData(null, null, null, null, null, null, null, null, false, false, false)

    fun getDefaultBrowserApplicationConfig() = BrowserApplicationConfig(BrowserType.UNDEFINED, null)

    fun getDefaultDeviceData(): DeviceData {
        // The auth key is derived from this id, so both must come from this one call. The agent
        // version falls back to 1.0.0 when the system property is unset.
        val deviceId = generateDeviceId()
        return DeviceData(
            deviceId = deviceId,
            authKey = generateAlternateId(deviceId),
            agentVersion = System.getProperty(DEFAULT_BROWSER_AGENT_VERSION) ?: "1.0.0"
        )
    }

    fun getDefaultFtueData() = FtueData(null, null)

    fun getDefaultPersistentConfig() = PersistentConfig(productType = DEFAULT_PRODUCT_TYPE)
}
