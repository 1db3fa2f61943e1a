/*
 * Keeps a shared connection flag in step with a browser WebSocket and resyncs the web engine on
 * each connect. onConnect sets the flag, sends a login or logout action for the current product
 * type through the agent, flushes the sender's pending messages, then starts a background config
 * update. onDisconnect only clears the flag.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class BrowserWebSocketConnectionState(
    private val state: BrowserWebSocketConnectionStateFlow,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val productTypeHandler: ProductTypeHandler,
    private val browserAgent: InternalBrowserAgent,
    private val browserApplicationService: BrowserApplicationService,
    private val browserSender: BrowserSender,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),

    ) : BrowserConnectionStateUpdater {
    /**
     * Called when the WebSocket connection is established.
     */
    override suspend fun onConnect() {
        // Marked connected before any action or pending message goes out over the new link.
        state.update(true)


        // Read once and reused by whichever action is built below.
        val productType = productTypeHandler.productState.value
        // Forward login state to web engine
        if (observeLoginStateUseCase.isLoggedIn()) {
            val action = buildLoginAction(productType)
            browserAgent.handleInternalAction(action)
        } else {
            val action = buildLogoutAction(productType)
            browserAgent.handleInternalAction(action)
        }

        // Runs after the login-state action, so that action reaches the engine ahead of the
        // pending messages.
        browserSender.sendPendingMessages()

        // Launched on the injected scope, so onConnect returns without waiting for the config
        // update.
        scope.launch {
            browserApplicationService.updateBrowserApplicationConfig()
        }

    }

    /**
     * Called when the WebSocket connection is lost.
     */
    override fun onDisconnect() {
        // Only the flag changes; no action is sent on disconnect.
        state.update(false)
    }
}
