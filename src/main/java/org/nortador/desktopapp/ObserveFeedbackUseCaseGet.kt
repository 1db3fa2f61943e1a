/*
 * Turns a Koin lookup of ObserveFeedbackUseCase into a zero-argument function, so the caller can
 * obtain it later from the captured scope.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

internal class ObserveFeedbackUseCaseGet(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?,
) : Lambda<ObserveFeedbackUseCase>(0), Function0<ObserveFeedbackUseCase> {
    /**
     * A null qualifier or null parameters are forwarded as they are to the lookup.
     */
    override operator fun invoke(): ObserveFeedbackUseCase = scope.get<ObserveFeedbackUseCase>(
		 this.qualifier,  this.parameters
	)
}
