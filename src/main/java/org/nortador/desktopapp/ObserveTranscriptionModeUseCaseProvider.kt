/*
 * Returns an ObserveTranscriptionModeUseCase each time it is invoked. It resolves the use case
 * from the captured Koin scope using the optional qualifier and parameter factory stored when the
 * provider was built.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

class ObserveTranscriptionModeUseCaseProvider (
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> ObserveTranscriptionModeUseCase {
    override fun invoke(): ObserveTranscriptionModeUseCase {
        return scope.get(qualifier, parameters)
    }
}
