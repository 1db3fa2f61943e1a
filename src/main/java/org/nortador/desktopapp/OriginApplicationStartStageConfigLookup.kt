/*
 * Looks up the stage configuration from Koin each time it is invoked, deferring resolution to the
 * caller's chosen moment.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.config.StageConfig

class OriginApplicationStartStageConfigLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> StageConfig {
  /**
   * Resolution uses the component's own scope when it implements the scoped interface, and the
   * root scope in every other case.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<StageConfig>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<StageConfig>(qualifier = qualifier, parameters = parameters)
}
