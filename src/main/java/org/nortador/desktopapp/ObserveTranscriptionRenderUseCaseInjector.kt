/*
 * Resolves ObserveTranscriptionRenderUseCase from a Koin scope each time invoke runs, forwarding
 * the stored qualifier and optional parameter supplier; nothing is resolved at construction, and
 * the definition decides instance sharing.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase

public class ObserveTranscriptionRenderUseCaseInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ObserveTranscriptionRenderUseCase::class,
      qualifier, parameters)
}
