/*
 * Defers resolving ObserveTranscriptionRenderUseCase from the captured Koin scope until invoke
 * runs, so callers such as lazy can obtain it on first use.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase

/**
 * The arity of 0 given to Lambda matches the Function0 interface.
 */
internal class Injection75ObserveTranscriptionRenderUseCase(
    private val `$this_inject`: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Lambda<ObserveTranscriptionRenderUseCase>(0), Function0<ObserveTranscriptionRenderUseCase> {
    override fun invoke(): ObserveTranscriptionRenderUseCase =
        `$this_inject`.get(ObserveTranscriptionRenderUseCase::class, qualifier, parameters)
}
