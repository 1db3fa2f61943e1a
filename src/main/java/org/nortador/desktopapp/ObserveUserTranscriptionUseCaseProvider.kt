/*
 * Returns an ObserveUserTranscriptionUseCase each time it is invoked. It resolves the use case
 * from the captured Koin scope using the stored qualifier and the optional lazily called parameter
 * factory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

class ObserveUserTranscriptionUseCaseProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> ObserveUserTranscriptionUseCase {
    override fun invoke(): ObserveUserTranscriptionUseCase {
        return scope.get(qualifier, parameters)
    }
}
