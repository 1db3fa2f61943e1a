/*
 * Fetches the startup hook composite from Koin on each call, keeping the actual resolution
 * deferred until invoked.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.startup.HookComposite

class OriginApplicationStartHookCompositeLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> HookComposite {
  /**
   * The scope check picks the component's own scope when it has one, else the root scope; the
   * parameter function is forwarded unevaluated.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<HookComposite>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<HookComposite>(qualifier = qualifier, parameters = parameters)
}
