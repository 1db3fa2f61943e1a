/*
 * Creates BrowserLookupImpl for Koin from the scope's BrowserApplications and the host OS.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl

private object BrowserLookupFactory : Function2<Scope, ParametersHolder, BrowserLookupImpl> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BrowserLookupImpl {
        // The host OS is read from HostOS directly, so no Koin definition can replace it.
        return BrowserLookupImpl(
            scope.get<BrowserApplications>(),
            HostOS.hostOs
        )
    }
}
