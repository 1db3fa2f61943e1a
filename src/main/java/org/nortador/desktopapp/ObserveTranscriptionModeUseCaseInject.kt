/*
 * Supplies ObserveTranscriptionModeUseCase on demand: invoke resolves it from the captured scope
 * by type and qualifier, and repeats the lookup on each call rather than holding the result.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

private class ObserveTranscriptionModeUseCaseInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveTranscriptionModeUseCase> {
    override fun invoke(): ObserveTranscriptionModeUseCase =
        scope.get(ObserveTranscriptionModeUseCase::class, qualifier, parameters)
}
