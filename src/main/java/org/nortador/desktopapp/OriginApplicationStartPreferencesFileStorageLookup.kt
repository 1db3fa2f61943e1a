/*
 * Fetches the preferences file storage from Koin lazily, doing the lookup anew each time the
 * function is invoked.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

class OriginApplicationStartPreferencesFileStorageLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> PreferencesFileStorage {
  /**
   * The component's own scope is used when it is scoped, else the root scope; qualifier and
   * parameter function pass through unchanged.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<PreferencesFileStorage>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<PreferencesFileStorage>(qualifier = qualifier, parameters = parameters)
}
