/*
 * Turns a Koin scope, optional qualifier and optional parameter supplier into a function that
 * yields ObserveTranscriptionModeUseCase when called.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

class ObserveTranscriptionModeUseCaseLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveTranscriptionModeUseCase> {
    override fun invoke(): ObserveTranscriptionModeUseCase {
        // A null parameters supplier resolves without injected parameters; a missing definition
        // makes Koin throw.
        return scope.get<ObserveTranscriptionModeUseCase>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
