/*
 * Resolves the persistent config data access object from Koin on every invocation rather than once
 * at construction.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.storage.PersistentConfigDao

class OriginApplicationStartPersistentConfigDaoLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> PersistentConfigDao {
  /**
   * Scoped components look it up in their own scope, others in the root scope; a null qualifier
   * means the unnamed definition.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<PersistentConfigDao>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<PersistentConfigDao>(qualifier = qualifier, parameters = parameters)
}
