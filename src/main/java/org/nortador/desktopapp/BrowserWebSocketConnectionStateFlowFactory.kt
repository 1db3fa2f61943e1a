package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow

internal object BrowserWebSocketConnectionStateFlowFactory :
    (Scope, ParametersHolder) -> BrowserWebSocketConnectionStateFlow {

    /**
     * Needs nothing from the scope, and each invocation constructs a fresh flow instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserWebSocketConnectionStateFlow {
        return BrowserWebSocketConnectionStateFlow()
    }
}
