/*
 * Deferred lookup for ObserveFeedbackUseCase. Each invocation asks the stored scope for the use
 * case, and a null qualifier selects the unqualified definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

class ObserveFeedbackUseCaseGetter(val scope : Scope, val qualifier : Qualifier?, val parameters : ParametersDefinition?) : () -> ObserveFeedbackUseCase {

    override fun invoke(): ObserveFeedbackUseCase {

        return scope.get(ObserveFeedbackUseCase::class, qualifier, parameters)

    }

}
