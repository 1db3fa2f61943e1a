/*
 * Resolves ObserveUserTranscriptionUseCase lazily from the captured scope; nothing is cached, so
 * whether repeated invokes share one instance depends on how Koin declares the type.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

private class ObserveUserTranscriptionUseCaseInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveUserTranscriptionUseCase> {
    override fun invoke(): ObserveUserTranscriptionUseCase =
        scope.get(ObserveUserTranscriptionUseCase::class, qualifier, parameters)
}
