package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.impl.SearchServiceImpl

internal object SearchServiceDefinition : (Scope, ParametersHolder) -> SearchServiceImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SearchServiceImpl {
        // The service's only dependency is the NortadorRestServicesClient resolved from the scope.
        return SearchServiceImpl(scope.get<NortadorRestServicesClient>())
    }
}
