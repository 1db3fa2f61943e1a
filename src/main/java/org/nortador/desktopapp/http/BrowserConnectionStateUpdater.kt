package org.nortador.desktopapp.http

/**
 * Told by the websocket route when the browser extension connects and disconnects.
 */
interface BrowserConnectionStateUpdater {
    suspend fun onConnect()
    fun onDisconnect()
}
