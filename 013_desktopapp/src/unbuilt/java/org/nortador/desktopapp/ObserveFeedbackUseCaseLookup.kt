/*
 * Turns a Koin scope, an optional qualifier and an optional parameter factory into a no-argument
 * function that returns an ObserveFeedbackUseCase.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

/**
 * Koin lookup helper for [ObserveFeedbackUseCase].
 */
class ObserveFeedbackUseCaseLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ObserveFeedbackUseCase {
    /**
     * Each call asks the scope again, so whether callers share one instance depends on how Koin
     * defines it.
     */
    override fun invoke(): ObserveFeedbackUseCase = scope.get(qualifier, parameters)
}
