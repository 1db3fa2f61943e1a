/*
 * Resolves the app configuration from Koin on each call, using the qualifier given at construction
 * to pick a definition.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.config.AppConfig

class OriginApplicationStartQualifiedAppConfigLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> AppConfig {
  /**
   * A scoped component resolves through its scope; any other goes to the root scope with the same
   * qualifier and parameters.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<AppConfig>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<AppConfig>(qualifier = qualifier, parameters = parameters)
}
