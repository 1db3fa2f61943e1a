/*
 * Lazy provider of ClientCore that performs the same scope lookup as InjectClientCore, resolving
 * it from the captured scope on each invoke.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

internal class InjectClientCoreAlt(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> ClientCore {
  override fun invoke(): ClientCore = scope.get(ClientCore::class, qualifier, parameters)
}
