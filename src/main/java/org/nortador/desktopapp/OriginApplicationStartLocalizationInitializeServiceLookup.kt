/*
 * Resolves the localization initialization service from Koin only when invoked, letting startup
 * code hold the function and call it at the point localization must be set up.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.service.localization.LocalizationInitializeService

class OriginApplicationStartLocalizationInitializeServiceLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> LocalizationInitializeService {
  /**
   * A component with its own scope resolves there; otherwise the root scope is used, with the
   * qualifier and parameter function passed through.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<LocalizationInitializeService>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<LocalizationInitializeService>(qualifier = qualifier, parameters = parameters)
}
