/*
 * Retrieves the Logback service from Koin each time it is called, so the resolution happens at
 * call time.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogbackService

class OriginApplicationStartLogbackServiceLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> LogbackService {
  /**
   * The type check on the component decides the scope: its own for a scoped component, the root
   * scope for any other.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<LogbackService>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<LogbackService>(qualifier = qualifier, parameters = parameters)
}
