/*
 * Lazy provider of ClientCore: each invoke resolves it from the captured Koin scope using the
 * stored qualifier and parameter factory, either of which may be null.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

internal class InjectClientCore(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> ClientCore {
  override fun invoke(): ClientCore = scope.get(ClientCore::class, qualifier, parameters)
}
