/*
 * Supplies fresh default instances of the storage entities for when nothing is stored yet, as
 * ChatSettingsDaoModernImpl does with chat settings. Every field is null, false, UNDEFINED or a
 * shared constant. The exception is device data, which computes ids and reads a system property.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.core.model.generateAlternateId
import org.nortador.core.model.generateDeviceId
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.desktopapp.storage.ChatSettingsData
import org.nortador.desktopapp.storage.DEFAULT_PRODUCT_TYPE
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FtueData
import org.nortador.desktopapp.storage.PersistentConfig

internal object DefaultEntities {
    /**
     * This is the name of the system property that getDefaultDeviceData reads for the browser
     * version, not a version value.
     */
    const val DEFAULT_BROWSER_AGENT_VERSION = "browser.agent.version"

    /**
     * systemCheckPassed starts false, so the default metadata does not report a passed check.
     */
    fun getDefaultApplicationVersionMetaData(): ApplicationVersionMetaData {
        return ApplicationVersionMetaData(
            appVersion = null,
            systemCheckPassed = false,
            minAppVersion = null,
            maxAppVersion = null,
            minFwVersions = null,
        )
    }

    /**
     * systemCheckPassed and both MAC info flags start false, and every version field starts null.
     */
    fun getDefaultFirmwareVersionMetaData(): FirmwareVersionMetaData {
        return FirmwareVersionMetaData(
            fwVersion = null,
            minFwVersion = null,
            upgradablePrimaryFwDiscoveryFailed = null,
            primaryFwVersion = null,
            minPrimaryFwVersion = null,
            maxPrimaryFwVersion = null,
            mandatoryPrimary = null,
            upgradablePrimaryFwAvailable = null,
            systemCheckPassed = false,
            wifiMacInfoAvailable = false,
            btMacInfoAvailable = false
        )
    }

    fun getDefaultBrowserApplicationConfig(): BrowserApplicationConfig {
        return BrowserApplicationConfig(
            browserType = BrowserType.UNDEFINED,
            chromeVersion = null,
        )
    }

    fun getDefaultChatSettings(): ChatSettingsData {
        return ChatSettingsData(
            muted = false
        )
    }

    /**
     * Each call runs generateDeviceId again and derives the alternate id from that result;
     * browserVersion falls back to 1.0.0 when the browser.agent.version property is unset.
     */
    fun getDefaultDeviceData(): DeviceData {
        val deviceId = generateDeviceId()
        val alternateId = generateAlternateId(deviceId)
        return DeviceData(
            deviceId = deviceId,
            alternateId = alternateId,
            browserVersion = System.getProperty(DEFAULT_BROWSER_AGENT_VERSION) ?: "1.0.0"
        )
    }

    fun getDefaultFtueData(): FtueData {
        return FtueData(
            mediaLoadingInProgress = null,
            ftueType = null,
        )
    }

    fun getDefaultPersistentConfig(): PersistentConfig {
        return PersistentConfig(
            productType = DEFAULT_PRODUCT_TYPE,
        )
    }
}
