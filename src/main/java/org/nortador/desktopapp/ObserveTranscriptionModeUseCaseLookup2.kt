/*
 * Resolves ObserveTranscriptionModeUseCase through a captured Koin scope each time it is invoked,
 * deferring the lookup until a caller needs it.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

class ObserveTranscriptionModeUseCaseLookup2(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveTranscriptionModeUseCase> {
    override fun invoke(): ObserveTranscriptionModeUseCase {
        // Every call looks up again; Koin throws when no definition matches.
        return scope.get<ObserveTranscriptionModeUseCase>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
