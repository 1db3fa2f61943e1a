/*
 * Resolves ObserveFeedbackUseCase from the held Koin scope each time invoke runs, forwarding the
 * stored qualifier and optional parameter supplier; whether a new or shared instance comes back
 * depends on the scope's definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

public class ObserveFeedbackUseCaseInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ObserveFeedbackUseCase::class, qualifier,
      parameters)
}
