package org.nortador.desktopapp.http

import kotlinx.coroutines.flow.StateFlow

/**
 * True while the browser extension is connected to the websocket.
 */
interface BrowserConnectionState {
    val connectionState: StateFlow<Boolean>
}
