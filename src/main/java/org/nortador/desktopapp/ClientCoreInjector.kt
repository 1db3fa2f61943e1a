/*
 * Resolves ClientCore from a Koin scope whenever invoke is called, passing the stored qualifier
 * and optional parameter supplier, so the lookup happens at call time rather than at construction.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

public class ClientCoreInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ClientCore::class, qualifier, parameters)
}
