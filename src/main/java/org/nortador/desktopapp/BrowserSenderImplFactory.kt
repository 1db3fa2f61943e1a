/*
 * Builds a BrowserSenderImpl for Koin by resolving the browser application service and the
 * connection state from the scope it is invoked with.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.service.browser.BrowserApplicationService

/**
 * As a Function2 of scope and parameters, the object fits the shape Koin uses for definition
 * lambdas.
 */
internal object BrowserSenderImplFactory : Function2<Scope, ParametersHolder, BrowserSenderImpl> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BrowserSenderImpl {
        // The sender gets the browser service and the connection state. BrowserAgentFactory also
        // resolves BrowserConnectionState from its scope.
        val service = scope.get<BrowserApplicationService>()
        // Each get fails if the scope has no definition for that type, so both must be registered
        // before this factory runs.
        val browserConnectionState = scope.get<BrowserConnectionState>()
        return BrowserSenderImpl(
            browserApplicationService = service,
            browserConnectionState = browserConnectionState,
        )
    }
}
