package org.nortador.desktopapp.service.browser

interface BrowserSetForegroundService {
    /**
     * Brings the browser window with the title to the front; the result goes back to the caller.
     */
    fun setForeground(params: SetForegroundParams): SetForegroundResult
}
