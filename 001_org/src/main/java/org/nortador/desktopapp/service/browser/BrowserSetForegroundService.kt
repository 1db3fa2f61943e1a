package org.nortador.desktopapp.service.browser

interface BrowserSetForegroundService {
    /**
     * Brings the browser window with the title to the front; the answer goes back to the caller.
     */
    suspend fun setForeground(params: SetForegroundParams): String
}
