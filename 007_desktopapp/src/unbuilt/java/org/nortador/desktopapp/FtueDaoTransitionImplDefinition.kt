/*
 * Constructs FtueDaoTransitionImpl for Koin. Each invoke performs the flag and file storage
 * lookups against the supplied scope, while the preferences provider is resolved later and only
 * once.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.FtueDaoTransitionImpl

internal object FtueDaoTransitionImplDefinition : (Scope, ParametersHolder) -> FtueDaoTransitionImpl {
  override fun invoke(single: Scope, it: ParametersHolder): FtueDaoTransitionImpl {
    return FtueDaoTransitionImpl(
      modernPreferencesManagerTransitionPeriodEnabled = single.get( named( "modern_preferences") ),
      exodusPreferencesProvider = lazy( LazyThreadSafetyMode.SYNCHRONIZED ) {
      // Because this lookup is deferred, building the DAO does not require the provider to be
      // resolvable yet.
      single.get()
    },
      preferencesFileStorage = single.get(),
    )
  }
}
