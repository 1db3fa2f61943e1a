/*
 * Lazy provider of CurrentScreenState: each invoke resolves it from the captured Koin scope with
 * the stored qualifier and optional parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

internal class InjectCurrentScreenState(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> CurrentScreenState {
  override fun invoke(): CurrentScreenState = scope.get(CurrentScreenState::class, qualifier, parameters)
}
