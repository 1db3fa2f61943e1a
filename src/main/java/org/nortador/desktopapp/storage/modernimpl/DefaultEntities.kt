/*
 * Builds the fallback records that the DAO classes store when their storage slot is empty. Every
 * property is a getter, so each access constructs a new object rather than sharing one instance.
 * Callers that need a stable value, such as the device ids, must persist the result.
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
import org.nortador.desktopapp.storage.TokenCachedData

object DefaultEntities {
    val defaultApplicationVersionMetaData
        get() = ApplicationVersionMetaData(
            currentVersion = null,
            userNotified = false
        )
    /**
     * Called without arguments, so all field values come from FirmwareVersionMetaData itself.
     */
    val defaultFirmwareVersionMetaData
        get() = FirmwareVersionMetaData()

    val defaultBrowserApplicationConfig
        get() = BrowserApplicationConfig(
            browserType = BrowserType.UNDEFINED,
            browserProfile = null
        )

    val defaultChatSettings
        get() = ChatSettingsData(
            muted = false
        )

    // A fresh device id is generated on every access.
    val defaultDeviceData
        get() = run {
            // Key of the JVM system property holding the browser agent version; when it is unset,
            // getProperty returns null and the version falls back to "1.0.0".
            val DEFAULT_BROWSER_AGENT_VERSION = "browser.agent.version"
            val deviceId = generateDeviceId()
            // The alternate id is derived from the deviceId generated just above, so the two ids
            // in one default record match.
            DeviceData(
                deviceId = deviceId,
                alternateId = deviceId.generateAlternateId(),
                browserAgentVersion = System.getProperty(DEFAULT_BROWSER_AGENT_VERSION) ?: "1.0.0"
            )
        }

    val defaultFtueData
        get() = FtueData(
            completedOn = null,
            remindOn = null
        )

    val defaultPersistentConfig
        get() = PersistentConfig(
            productType = DEFAULT_PRODUCT_TYPE
        )

    val defaultTokenCached
        get() = TokenCachedData(hasValidLicenseCached = false)
}
