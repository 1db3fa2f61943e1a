package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.http.BrowserConnectionState

/**
 * Whether the browser extension is connected, as last updated by the websocket's connection state.
 */
class BrowserWebSocketConnectionStateFlow : BrowserConnectionState {
    private val state = MutableStateFlow(false)
    override val connectionState: StateFlow<Boolean> = state.asStateFlow()

    fun update(connected: Boolean) {
        state.value = connected
    }
}
