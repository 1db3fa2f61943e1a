/*
 * Stores the chosen browser type and profile in the preferences storage, falling back to an
 * UNDEFINED type with no profile when nothing has been saved yet.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationConfigDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : BrowserApplicationConfigDao {
    override fun updateBrowserType(
        type: BrowserType,
        profile: String?
    ): BrowserApplicationConfig {
        // Both fields are always overwritten together, so passing a null profile clears a
        // previously stored one.
        return update {
            it.copy(
                browserType = type,
                browserProfile = profile
            )
        }
    }

    override fun get(): BrowserApplicationConfig {
        // The also block runs only on the fallback branch and writes the new default back so later
        // reads find a stored value.
        return preferencesFileStorage.browserApplicationConfig
            ?: DefaultEntities.defaultBrowserApplicationConfig
                .also {
                    preferencesFileStorage.browserApplicationConfig = it
                }
    }

    private fun update(operation: (BrowserApplicationConfig) -> BrowserApplicationConfig): BrowserApplicationConfig {
        val newValue = operation(get())
        preferencesFileStorage.browserApplicationConfig = newValue
        return newValue
    }
}
