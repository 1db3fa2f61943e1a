/*
 * Forwards text to the browser: if the connection state reports connected, the text is emitted on
 * dataFlow; otherwise it is kept as the single pending message and the browser application is
 * opened in the background. sendPendingMessages later takes that message out and passes it back
 * through sendToBrowser, so it is emitted if connected or stored again if not.
 */
package org.nortador.desktopapp.http.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService

class BrowserSenderImpl(
    private val browserOpener: BrowserApplicationService,
    private val browserConnectionState: BrowserConnectionState,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : BrowserSender {
    /**
     * With no replay or buffer, emit suspends until every current subscriber takes the value, and
     * a value emitted while nobody collects is dropped.
     */
    private val _dataFlow = MutableSharedFlow<String>()

    override val dataFlow: SharedFlow<String> = _dataFlow
    private val lastOperation = MutableStateFlow<String?>(null)

    override suspend fun sendToBrowser(content: String) {
        if (browserConnectionState.connectionState.value) {
            _dataFlow.emit(content)
            return
        }
        // Only the latest content is kept, so an earlier unsent message is overwritten.
        lastOperation.update { content }
        scope.launch { browserOpener.openBrowserApplication() }
    }

    override suspend fun sendPendingMessages() {
        val pendingMessage = lastOperation.value
        if (pendingMessage.isNullOrBlank()) return
        // Clearing by compare-and-set lets only one concurrent caller claim and resend a given
        // pending message.
        if (!lastOperation.compareAndSet(pendingMessage, null)) return
        sendToBrowser(pendingMessage)
    }
}
