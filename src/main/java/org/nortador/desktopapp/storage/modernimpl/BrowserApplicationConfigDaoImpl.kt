/*
 * Keeps the browser choice in PreferencesFileStorage, saving a default config the first time
 * nothing is stored. updateBrowserType reads the current config through get, copies it with the
 * new fields and writes it back through the private update helper.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

internal class BrowserApplicationConfigDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : BrowserApplicationConfigDao {
    /**
     * Only browserType and browserProfile change, and copy keeps every other stored field. A null
     * profile is stored as null rather than keeping the previous one.
     */
    override fun updateBrowserType(type: BrowserType, profile: String?) =
        update { it.copy(browserType = type, browserProfile = profile) }

    /**
     * A null stored value means nothing has been saved yet; the default is persisted so later
     * reads find it instead of falling back again.
     */
    override fun get(): BrowserApplicationConfig {
        val browserApplicationConfig = preferencesFileStorage.browserApplicationConfig
        if (browserApplicationConfig == null) {
            val defaultBrowserApplicationConfig = DefaultEntities.defaultBrowserApplicationConfig
            preferencesFileStorage.browserApplicationConfig = defaultBrowserApplicationConfig
            return defaultBrowserApplicationConfig
        }
        return browserApplicationConfig
    }

    private fun update(operation: (BrowserApplicationConfig) -> BrowserApplicationConfig): BrowserApplicationConfig {
        val browserApplicationConfig = operation(get())
        preferencesFileStorage.browserApplicationConfig = browserApplicationConfig
        return browserApplicationConfig
    }
}
