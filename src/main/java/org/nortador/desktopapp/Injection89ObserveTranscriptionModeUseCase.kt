/*
 * Supplies ObserveTranscriptionModeUseCase lazily: construction only stores the scope, qualifier
 * and parameter supplier, and the Koin lookup happens inside invoke.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

internal class Injection89ObserveTranscriptionModeUseCase(
    private val `$this_inject`: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Lambda<ObserveTranscriptionModeUseCase>(0), Function0<ObserveTranscriptionModeUseCase> {
    /**
     * When a parameter supplier is present, it is handed to Koin rather than called here.
     */
    override fun invoke(): ObserveTranscriptionModeUseCase =
        `$this_inject`.get(ObserveTranscriptionModeUseCase::class, qualifier, parameters)
}
