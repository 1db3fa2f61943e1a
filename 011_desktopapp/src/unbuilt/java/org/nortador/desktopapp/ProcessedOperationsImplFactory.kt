/*
 * Creates ProcessedOperationsImpl backed by a new MutableSharedFlow. The flow uses default
 * arguments, so it has no replay and no extra buffer, and each call makes its own flow.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl

internal object ProcessedOperationsImplFactory : Function2<Scope, ParametersHolder, ProcessedOperationsImpl> {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): ProcessedOperationsImpl {
        return ProcessedOperationsImpl(MutableSharedFlow())
    }
}
