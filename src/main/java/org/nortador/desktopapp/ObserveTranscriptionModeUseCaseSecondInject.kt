/*
 * Resolves ObserveTranscriptionModeUseCase from the captured scope when invoked; a null qualifier
 * picks the unqualified definition, and the parameters lambda goes to Koin without being called
 * here.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

private class ObserveTranscriptionModeUseCaseSecondInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveTranscriptionModeUseCase> {
    override fun invoke(): ObserveTranscriptionModeUseCase =
        scope.get(ObserveTranscriptionModeUseCase::class, qualifier, parameters)
}
