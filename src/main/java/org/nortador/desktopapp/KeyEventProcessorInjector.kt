/*
 * Resolves KeyEventProcessor from a Koin scope each time invoke runs, forwarding the stored
 * qualifier and optional parameter supplier; nothing is looked up when the object is constructed.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

public class KeyEventProcessorInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(KeyEventProcessor::class, qualifier, parameters)
}
