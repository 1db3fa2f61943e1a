package org.nortador.desktopapp.service.browser

import org.nortador.desktopapp.storage.BrowserType

/**
 * Finds the browser whose extension is connected to the app's server, and its last active profile.
 */
interface BrowserLookup {
    suspend fun lookupType(): BrowserType
    suspend fun lookupProfile(type: BrowserType): String?
}
