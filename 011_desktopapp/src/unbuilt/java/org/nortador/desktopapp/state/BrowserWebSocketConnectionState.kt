/*
 * Tracks the browser WebSocket link: connect and disconnect events set a shared connection flag,
 * and a connect also re-syncs the browser by sending a login or logout action for the current
 * product type, flushing queued messages, then starting a background config refresh.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService

class BrowserWebSocketConnectionState(
    private val state: BrowserWebSocketConnectionStateFlow,
    private val uiState: UIState,
    private val productTypeHandler: ProductTypeHandler,
    private val browserAgent: InternalBrowserAgent,
    private val browserApplicationService: BrowserApplicationService,
    private val browserSender: BrowserSender,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : BrowserConnectionStateUpdater {

    override suspend fun onConnect() {
        state.update(true)
        val productType = productTypeHandler.productState.value
        // A logged-in UI yields a login action for the stored product type and otherwise a logout
        // action, so the browser side matches the app's login state.
        val action = if (uiState.userLoggedIn.value) {
            buildLoginAction(productType)
        } else {
            buildLogoutAction(productType)
        }
        browserAgent.handleInternalAction(action)
        browserSender.sendPendingMessages()
        // This is launched rather than awaited, so onConnect returns without waiting for the
        // config update.
        scope.launch {
            browserApplicationService.updateBrowserApplicationConfig()
        }
    }

    override fun onDisconnect() {
        state.update(false)
    }
}
