/*
 * Koin definition for PersistentConfigDaoTransitionImpl. It resolves the modern_preferences flag
 * and the file storage from the scope, and wraps the provider lookup in a lazy that is evaluated
 * on first use.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.PersistentConfigDaoTransitionImpl

internal object PersistentConfigDaoTransitionImplDefinition : (Scope, ParametersHolder) -> PersistentConfigDaoTransitionImpl {
  override fun invoke(single: Scope, it: ParametersHolder): PersistentConfigDaoTransitionImpl {
    return PersistentConfigDaoTransitionImpl(
      modernPreferencesManagerTransitionPeriodEnabled = single.get( named( "modern_preferences") ),
      exodusPreferencesProvider = lazy( LazyThreadSafetyMode.SYNCHRONIZED ) {
      // If no matching definition exists, Koin fails here on first access rather than at
      // construction.
      single.get()
    },
      preferencesFileStorage = single.get(),
    )
  }
}
