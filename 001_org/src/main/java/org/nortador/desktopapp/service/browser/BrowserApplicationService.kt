package org.nortador.desktopapp.service.browser

interface BrowserApplicationService {
    suspend fun openBrowserApplication()
}
