/*
 * Exposes a zero-argument function that resolves ObserveUserTranscriptionUseCase from the held
 * Koin scope each time it is called.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

internal class ObserveUserTranscriptionUseCaseGet(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?,
) : Lambda<ObserveUserTranscriptionUseCase>(0), Function0<ObserveUserTranscriptionUseCase> {
    /**
     * The stored qualifier selects among same-typed definitions, and the parameter definition is
     * handed to that definition when it builds its instance.
     */
    override operator fun invoke(): ObserveUserTranscriptionUseCase = scope.get<ObserveUserTranscriptionUseCase>(
		 this.qualifier,  this.parameters
	)
}
