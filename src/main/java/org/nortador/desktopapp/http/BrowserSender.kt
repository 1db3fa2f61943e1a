package org.nortador.desktopapp.http

import kotlinx.coroutines.flow.SharedFlow

/**
 * Messages for the browser extension; the websocket route sends each one collected from [dataFlow].
 */
interface BrowserSender {
    val dataFlow: SharedFlow<String>
    suspend fun sendToBrowser(content: String)
    suspend fun sendPendingMessages()
}
