/*
 * Asks the captured scope for ObserveUserTranscriptionUseCase on every invoke, keyed by type and
 * the stored qualifier, and hands the parameters lambda to Koin uncalled.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

private class ObserveUserTranscriptionUseCaseSecondInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveUserTranscriptionUseCase> {
    override fun invoke(): ObserveUserTranscriptionUseCase =
        scope.get(ObserveUserTranscriptionUseCase::class, qualifier, parameters)
}
