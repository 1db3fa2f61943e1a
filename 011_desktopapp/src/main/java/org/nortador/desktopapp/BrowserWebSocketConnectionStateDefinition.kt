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

internal object BrowserWebSocketConnectionStateDefinition :
    (Scope, ParametersHolder) -> BrowserWebSocketConnectionState {
    override fun invoke(p1: Scope, p2: ParametersHolder): BrowserWebSocketConnectionState {
        return BrowserWebSocketConnectionState(
            p1.get<BrowserWebSocketConnectionStateFlow>(),
            p1.get<ObserveLoginStateUseCase>(),
            p1.get<ProductTypeHandler>(),
            p1.get<InternalBrowserAgent>(),
            p1.get<BrowserApplicationService>(),
            p1.get<BrowserSender>(),
        )
    }
}
