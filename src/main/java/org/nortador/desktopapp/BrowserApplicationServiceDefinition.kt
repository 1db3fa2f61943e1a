/*
 * Koin definition that builds the browser application service from three dependencies resolved
 * from the same scope it is invoked with.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao

internal object BrowserApplicationServiceDefinition: (Scope, ParametersHolder) -> BrowserApplicationServiceImpl {
    override fun invoke(scope: Scope, holder: ParametersHolder): BrowserApplicationServiceImpl {
        // The config DAO, the browser application list and the browser lookup are passed by
        // position, so this call has to change in step with any reordering of the constructor.
        return BrowserApplicationServiceImpl(
            scope.get<BrowserApplicationConfigDao>(),
            scope.get<BrowserApplications>(),
            scope.get<BrowserLookup>(),
        )
    }
}
