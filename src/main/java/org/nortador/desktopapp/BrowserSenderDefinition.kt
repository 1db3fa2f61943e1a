/*
 * Koin factory that resolves the BrowserApplicationService and the BrowserConnectionState binding,
 * which BrowserAgentDefinition also requests, and combines them into a BrowserSenderImpl.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.service.browser.BrowserApplicationService

internal object BrowserSenderDefinition : (Scope, ParametersHolder) -> BrowserSenderImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserSenderImpl {
        val browserApplicationService = scope.get<BrowserApplicationService>()
        val browserConnectionState = scope.get<BrowserConnectionState>()
        return BrowserSenderImpl(
            browserApplicationService, browserConnectionState)
    }
}
