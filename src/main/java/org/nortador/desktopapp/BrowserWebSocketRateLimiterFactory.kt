/*
 * Builds a BrowserWebSocketRateLimiter as a Koin definition function: Koin passes a scope and
 * parameters, and the limiter's two constructor dependencies are resolved from that scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal object BrowserWebSocketRateLimiterFactory :
    (Scope, ParametersHolder) -> BrowserWebSocketRateLimiter {

    /**
     * Depends only on BrowserConnectionState, and resolution fails here if that type has no
     * definition.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserWebSocketRateLimiter {
        // Any arguments in parameters are ignored; BrowserConnectionState and
        // StatusDiagnosticEvents are both looked up in the given scope, in constructor order.
        return BrowserWebSocketRateLimiter(scope.get<BrowserConnectionState>(), scope.get<StatusDiagnosticEvents>())
    }
}
