package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

internal object BrowserWebSocketConnectionStateFactory :
    (Scope, ParametersHolder) -> BrowserWebSocketConnectionState {

    /**
     * The flow is taken from the scope rather than built here, so this shares whatever flow
     * instance the container hands out. All six dependencies must resolve, in constructor order.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserWebSocketConnectionState {
        return BrowserWebSocketConnectionState(
            scope.get<BrowserWebSocketConnectionStateFlow>(),
            scope.get<ObserveLoginStateUseCase>(),
            scope.get<ProductTypeHandler>(),
            scope.get<InternalBrowserAgent>(),
            scope.get<BrowserApplicationService>(),
            scope.get<BrowserSender>(),
        )
    }
}
