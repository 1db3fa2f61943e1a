/*
 * Wraps the lookup of ObserveTranscriptionRenderUseCase as a Function0, so callers can hold it and
 * resolve later; each invoke queries the captured scope afresh with the stored qualifier and
 * parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase

private class ObserveTranscriptionRenderUseCaseInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveTranscriptionRenderUseCase> {
    override fun invoke(): ObserveTranscriptionRenderUseCase =
        scope.get(ObserveTranscriptionRenderUseCase::class, qualifier, parameters)
}
