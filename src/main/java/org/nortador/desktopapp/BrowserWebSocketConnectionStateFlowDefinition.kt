/*
 * Koin definition that constructs a BrowserWebSocketConnectionStateFlow with no dependencies; the
 * connection state definition resolves this type from the scope as its first argument.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow

internal object BrowserWebSocketConnectionStateFlowDefinition :
    (Scope, ParametersHolder) -> BrowserWebSocketConnectionStateFlow {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserWebSocketConnectionStateFlow {
        return BrowserWebSocketConnectionStateFlow()
    }
}
