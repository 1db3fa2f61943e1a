package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal object BrowserWebSocketRateLimiterDefinition :
    (Scope, ParametersHolder) -> BrowserWebSocketRateLimiter {
    override fun invoke(p1: Scope, p2: ParametersHolder): BrowserWebSocketRateLimiter {
        return BrowserWebSocketRateLimiter(
            p1.get<BrowserConnectionState>(),
            p1.get<StatusDiagnosticEvents>(),
        )
    }
}
