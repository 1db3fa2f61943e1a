package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl

/**
 * Wires FeatureFlagsServiceImpl to the REST client; resolution fails if no
 * NortadorRestServicesClient is defined in the scope.
 */
internal object FeatureFlagsServiceSingle : (Scope, ParametersHolder) -> FeatureFlagsServiceImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): FeatureFlagsServiceImpl {
        return FeatureFlagsServiceImpl(
            scope.get<NortadorRestServicesClient>()
        )
    }
}
