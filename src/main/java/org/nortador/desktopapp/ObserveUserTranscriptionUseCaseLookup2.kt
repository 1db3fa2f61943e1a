/*
 * Wraps a lookup of ObserveUserTranscriptionUseCase in a Koin scope as a no-argument function, so
 * the dependency is fetched at call time.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

class ObserveUserTranscriptionUseCaseLookup2(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveUserTranscriptionUseCase> {
    override fun invoke(): ObserveUserTranscriptionUseCase {
        // Koin throws here if the scope has no matching definition.
        return scope.get<ObserveUserTranscriptionUseCase>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
