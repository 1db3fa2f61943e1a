/*
 * Captures a Koin scope with an optional qualifier and parameter supplier, and returns
 * ObserveUserTranscriptionUseCase from that scope whenever invoked, which suits deferred injection
 * through lazy.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

internal class Injection89ObserveUserTranscriptionUseCase(
    private val `$this_inject`: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Lambda<ObserveUserTranscriptionUseCase>(0), Function0<ObserveUserTranscriptionUseCase> {
    /**
     * Each call performs a new lookup.
     */
    override fun invoke(): ObserveUserTranscriptionUseCase =
        `$this_inject`.get(ObserveUserTranscriptionUseCase::class, qualifier, parameters)
}
