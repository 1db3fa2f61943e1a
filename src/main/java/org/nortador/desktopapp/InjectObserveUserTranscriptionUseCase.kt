/*
 * Lazy provider of ObserveUserTranscriptionUseCase: each invoke resolves it from the captured Koin
 * scope with the stored qualifier and optional parameter factory, rather than holding an instance.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

internal class InjectObserveUserTranscriptionUseCase(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> ObserveUserTranscriptionUseCase {
  override fun invoke(): ObserveUserTranscriptionUseCase = scope.get(ObserveUserTranscriptionUseCase::class, qualifier, parameters)
}
