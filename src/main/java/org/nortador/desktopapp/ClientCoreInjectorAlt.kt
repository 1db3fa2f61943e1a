/*
 * Resolves ClientCore from the held Koin scope on every invoke, using the stored qualifier and
 * optional parameter supplier, so resolution is deferred until the function is called.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

public class ClientCoreInjectorAlt(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ClientCore::class, qualifier, parameters)
}
