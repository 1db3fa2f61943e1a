/*
 * Defers fetching ObserveTranscriptionRenderUseCase from a Koin scope until invoked, as a
 * zero-argument function holding the scope together with the optional qualifier and parameters.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase

internal class ObserveTranscriptionRenderUseCaseGet(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?,
) : Lambda<ObserveTranscriptionRenderUseCase>(0), Function0<ObserveTranscriptionRenderUseCase> {
    /**
     * Lookup happens on every call; whether the same instance comes back depends on how the
     * definition was registered.
     */
    override operator fun invoke(): ObserveTranscriptionRenderUseCase = scope.get<ObserveTranscriptionRenderUseCase>(
		 this.qualifier,  this.parameters
	)
}
