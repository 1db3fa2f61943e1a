package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow

internal object BrowserWebSocketConnectionStateFlowDefinition :
    (Scope, ParametersHolder) -> BrowserWebSocketConnectionStateFlow {
    override fun invoke(p1: Scope, p2: ParametersHolder): BrowserWebSocketConnectionStateFlow {
        return BrowserWebSocketConnectionStateFlow()
    }
}
