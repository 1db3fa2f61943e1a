/*
 * Defers getting ObserveWidgetState until invoke; the captured scope resolves it by type and
 * qualifier on each call, with the parameters lambda passed through.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState

private class ObserveWidgetStateInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveWidgetState> {
    override fun invoke(): ObserveWidgetState = scope.get(ObserveWidgetState::class, qualifier, parameters)
}
