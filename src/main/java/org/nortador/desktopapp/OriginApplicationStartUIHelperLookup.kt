/*
 * Resolves the shared UI helper from Koin whenever called, so the helper is fetched at call time
 * rather than stored.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.sharedui.utils.UIHelper

class OriginApplicationStartUIHelperLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> UIHelper {
  /**
   * A scoped component resolves in its scope and other components in the root scope, forwarding
   * the qualifier and the parameter function.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<UIHelper>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<UIHelper>(qualifier = qualifier, parameters = parameters)
}
