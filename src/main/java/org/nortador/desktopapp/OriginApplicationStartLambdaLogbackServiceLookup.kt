/*
 * Resolves the Logback service from Koin per call, the same way as the non-lambda Logback lookup
 * in this package.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogbackService

class OriginApplicationStartLambdaLogbackServiceLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> LogbackService {
  /**
   * The choice between the component's scope and the root scope depends only on whether it
   * implements the scoped interface.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<LogbackService>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<LogbackService>(qualifier = qualifier, parameters = parameters)
}
