/*
 * Koin definition lambda that returns an anonymous ObserveCoreRenderRequestsUseCase exposing the
 * ClientCore's render stream.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase

val ObserveCoreRenderRequestsUseCaseDefinition : Scope.(ParametersHolder) -> ObserveCoreRenderRequestsUseCase = provide@ {
    // The getter looks up ClientCore on every read rather than once at creation, so the lookup
    // happens when the property is accessed.
    object : ObserveCoreRenderRequestsUseCase { override val coreRenderRequests get() = get<ClientCore>().renderStream }
}
