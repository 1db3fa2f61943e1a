/*
 * Creates BrowserSetForegroundServiceImpl for Koin from the host OS, the BrowserApplications
 * collection and the BrowserApplicationService, so both of those types need Koin definitions.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl

private object BrowserSetForegroundServiceFactory : Function2<Scope, ParametersHolder, BrowserSetForegroundServiceImpl> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BrowserSetForegroundServiceImpl {
        // The host OS comes first here, whereas BrowserLookupImpl takes it last.
        return BrowserSetForegroundServiceImpl(
            HostOS.hostOs,
            scope.get<BrowserApplications>(),
            scope.get<BrowserApplicationService>()
        )
    }
}
