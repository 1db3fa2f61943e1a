/*
 * Creates the browser lookup from the browser list bound in the Koin scope and from the host OS.
 * BrowserApplications must therefore be resolvable here.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl

internal object BrowserLookupFactory : (Scope, ParametersHolder) -> BrowserLookupImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserLookupImpl =
        BrowserLookupImpl(
            scope.get<BrowserApplications>(),
            HostOS.hostOs,
        )
}
