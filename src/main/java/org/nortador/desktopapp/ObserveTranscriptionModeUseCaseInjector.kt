/*
 * Resolves ObserveTranscriptionModeUseCase from a Koin scope whenever invoke is called, passing
 * the stored qualifier and optional parameter supplier; the lookup is deferred, and its result
 * depends on the scope's definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

public class ObserveTranscriptionModeUseCaseInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ObserveTranscriptionModeUseCase::class, qualifier,
      parameters)
}
