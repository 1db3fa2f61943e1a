package org.nortador.desktopapp.service.browser

import org.nortador.desktopapp.storage.BrowserApplicationConfig

interface BrowserApplicationService {
    /**
     * Opens the user's browser, so that its extension connects.
     */
    suspend fun openBrowserApplication()

    /**
     * Opens the user's browser with its stored profile, at the url when one is given.
     */
    suspend fun openBrowserApplication(url: String?)

    /**
     * Stores the browser (and its profile) whose extension is connected.
     */
    suspend fun updateBrowserApplicationConfig()

    fun getBrowserApplicationConfig(): BrowserApplicationConfig
}
