package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl

/**
 * Requires a NortadorRestServicesClient binding in this scope, otherwise resolution throws.
 */
val FeedbackServiceImplFactory: (Scope, ParametersHolder) -> FeedbackServiceImpl = { scope, _ ->
    FeedbackServiceImpl(scope.get<NortadorRestServicesClient>())
}
