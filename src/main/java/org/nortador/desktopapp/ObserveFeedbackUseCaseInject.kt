/*
 * Defers resolving ObserveFeedbackUseCase until invoke; every call asks the captured scope again
 * with the stored qualifier, and forwards the parameters lambda for Koin to use if it builds an
 * instance.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

private class ObserveFeedbackUseCaseInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveFeedbackUseCase> {
    override fun invoke(): ObserveFeedbackUseCase =
        scope.get(ObserveFeedbackUseCase::class, qualifier, parameters)
}
