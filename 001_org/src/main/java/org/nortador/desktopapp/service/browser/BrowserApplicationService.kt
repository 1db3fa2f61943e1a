package org.nortador.desktopapp.service.browser

interface BrowserApplicationService {
    /**
     * Opens the user's browser, so that its extension connects.
     */
    suspend fun openBrowserApplication()
}
