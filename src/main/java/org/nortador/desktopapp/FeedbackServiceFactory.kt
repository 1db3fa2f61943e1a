package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl

internal object FeedbackServiceFactory : (Scope, ParametersHolder) -> FeedbackServiceImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): FeedbackServiceImpl {
        // The service depends only on the NortadorRestServicesClient, which must be resolvable from
        // this scope.
        return FeedbackServiceImpl(scope.get<NortadorRestServicesClient>())
    }
}
