package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao

internal object BrowserApplicationServiceImplFactory :
    (Scope, ParametersHolder) -> BrowserApplicationServiceImpl {

    /**
     * Parameters are ignored. All three dependencies come from the scope, and Koin's get throws if
     * any of them has no definition.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserApplicationServiceImpl {
        return BrowserApplicationServiceImpl(
            scope.get<BrowserApplicationConfigDao>(),
            scope.get<BrowserApplications>(),
            scope.get<BrowserLookup>(),
        )
    }
}
