/*
 * Supplies ObserveFeedbackUseCase on demand: each invoke asks the captured Koin scope, so
 * constructing this object resolves nothing.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

class ObserveFeedbackUseCaseLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ObserveFeedbackUseCase> {
    override fun invoke(): ObserveFeedbackUseCase {
        // Whether calls share one instance depends on how the scope defines the type.
        return scope.get<ObserveFeedbackUseCase>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
