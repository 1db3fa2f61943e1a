/*
 * Koin definition that returns an anonymous ObserveCoreRenderRequestsUseCase exposing the render
 * stream of ClientCore.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase

internal object ObserveCoreRenderRequestsDefinition : Function2<Scope, ParametersHolder, ObserveCoreRenderRequestsUseCase> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): ObserveCoreRenderRequestsUseCase = object : ObserveCoreRenderRequestsUseCase {
        // The getter resolves ClientCore from the scope on every read instead of capturing it, so
        // each read uses whatever ClientCore the scope returns then.
        override val coreRenderRequests get() = scope.get<ClientCore>().renderStream
    }
}
