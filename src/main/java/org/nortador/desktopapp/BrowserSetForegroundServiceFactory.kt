/*
 * Creates the service that brings a browser to the foreground. It wires in the host OS, the
 * browser list and the browser application service from the Koin scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl

internal object BrowserSetForegroundServiceFactory : (Scope, ParametersHolder) -> BrowserSetForegroundServiceImpl {
    /**
     * The host OS is the first argument here, while BrowserLookupImpl takes it last.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserSetForegroundServiceImpl =
        BrowserSetForegroundServiceImpl(
            HostOS.hostOs,
            scope.get<BrowserApplications>(),
            scope.get<BrowserApplicationService>(),
        )
}
