package org.nortador.desktopapp.http

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the browser extension is connected to the program's websocket.
 */
interface BrowserConnectionState {
    val connectionState: StateFlow<Boolean>
}
