/*
 * Keeps a single BrowserApplicationConfig in PreferencesFileStorage, writing the default on first
 * read when none is stored. Each change reads the current config through get, copies it with new
 * fields and stores the copy back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationConfigDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : BrowserApplicationConfigDao {

    /**
     * Type and profile are always set together: a null profile stores null rather than keeping the
     * previous profile.
     */
    override fun updateBrowserType(type: BrowserType, profile: String?) = update { it.copy(activeBrowserType = type, activeBrowserProfile = profile) }

    override fun get(): BrowserApplicationConfig {
        return preferencesFileStorage.browserApplicationConfig
                ?: DefaultEntities.defaultBrowserApplicationConfig
                    .also { preferencesFileStorage.browserApplicationConfig = it }
    }

    private fun update(operation: (BrowserApplicationConfig) -> BrowserApplicationConfig): BrowserApplicationConfig {
        return operation(get())
            .also { preferencesFileStorage.browserApplicationConfig = it }
    }
}
