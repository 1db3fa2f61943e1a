/*
 * Lazy provider of UserInputEventStream: each invoke resolves it from the captured Koin scope with
 * the stored qualifier and optional parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.UserInputEventStream

internal class InjectUserInputEventStream(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> UserInputEventStream {
  override fun invoke(): UserInputEventStream = scope.get(UserInputEventStream::class, qualifier, parameters)
}
