/*
 * Emits each message on a shared flow when the connection state reports the browser as connected.
 * Otherwise it keeps only the latest message and launches a request to open the browser
 * application. Calling sendPendingMessages once connected takes that held message and runs it back
 * through sendToBrowser. If the browser is still disconnected, the message is stored again and
 * another open is launched.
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
    private val browserApplicationService: BrowserApplicationService,
    private val browserConnectionState: BrowserConnectionState,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : BrowserSender {
    /**
     * No replay or extra buffer is configured, so emit suspends until current subscribers receive
     * the value, and a value emitted with no subscribers is lost.
     */
    private val _dataFlow = MutableSharedFlow<String>()
    override val dataFlow: SharedFlow<String> = _dataFlow
    /**
     * Holds at most one undelivered message; a newer one overwrites the older.
     */
    private val lastOperation = MutableStateFlow<String?>(null)

    override suspend fun sendToBrowser(content: String) {
        if (browserConnectionState.connectionState.value) {
            _dataFlow.emit(content)
        } else {
            // Keep the message until the browser connects, then open the browser application
            lastOperation.update { content }
            // Fire-and-forget on the injected scope, so the caller does not wait for the
            // application to open.
            scope.launch { browserApplicationService.openBrowserApplication() }
        }
    }

    override suspend fun sendPendingMessages() {
        val lastMessage = lastOperation.value
        if (lastMessage.isNullOrBlank()) return
        // Clears only if the value is unchanged, so two concurrent callers cannot both send the
        // same message and a newer message stored meanwhile stays.
        if (!lastOperation.compareAndSet(lastMessage, null)) return
        sendToBrowser(lastMessage)
    }
}
