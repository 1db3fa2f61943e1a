/*
 * Creates a ProcessedOperationsImpl backed by a new MutableSharedFlow with default settings: no
 * replay and no extra buffer, so values emitted while nothing is collecting are not kept.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl

internal object ProcessedOperationsDefinition : (Scope, ParametersHolder) -> ProcessedOperationsImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProcessedOperationsImpl {
        return ProcessedOperationsImpl(MutableSharedFlow())
    }
}
