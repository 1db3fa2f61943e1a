/*
 * Looks up the HTTP server from Koin whenever invoked, so holders of this function resolve it
 * lazily.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.http.HttpServer

class OriginApplicationStartHttpServerLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> HttpServer {
  /**
   * Scoped components resolve inside their scope; plain components fall back to the root scope
   * with the same qualifier and parameters.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<HttpServer>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<HttpServer>(qualifier = qualifier, parameters = parameters)
}
