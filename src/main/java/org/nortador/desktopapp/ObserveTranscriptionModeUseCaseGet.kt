/*
 * Supplies ObserveTranscriptionModeUseCase on demand from a Koin scope, through a zero-argument
 * function whose scope, qualifier and parameter definition are set once at construction.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

internal class ObserveTranscriptionModeUseCaseGet(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?,
) : Lambda<ObserveTranscriptionModeUseCase>(0), Function0<ObserveTranscriptionModeUseCase> {
    /**
     * Every call repeats the lookup, and Koin throws if the scope has no matching definition.
     */
    override operator fun invoke(): ObserveTranscriptionModeUseCase = scope.get<ObserveTranscriptionModeUseCase>(
		 this.qualifier,  this.parameters
	)
}
