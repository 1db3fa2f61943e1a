/*
 * Builds an ApplicationVersionMetaDataDaoTransitionImpl for Koin from the given scope. The flag
 * and the file storage are fetched at once, while the entity store is wrapped in a synchronized
 * lazy.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.ApplicationVersionMetaDataDaoTransitionImpl

internal object ApplicationVersionMetaDataDaoTransitionImplDefinition : (Scope, ParametersHolder) -> ApplicationVersionMetaDataDaoTransitionImpl {
  override fun invoke(single: Scope, it: ParametersHolder): ApplicationVersionMetaDataDaoTransitionImpl {
    return ApplicationVersionMetaDataDaoTransitionImpl(
      modernPreferencesManagerTransitionPeriodEnabled = single.get( named( "modern_preferences") ),
      exodusPreferencesProvider = lazy( LazyThreadSafetyMode.SYNCHRONIZED ) {
      // Runs at most once, on the DAO's first read of the Lazy, even when several threads ask for
      // it at the same time.
      single.get<TransientEntityStore>()
    },
      preferencesFileStorage = single.get(),
    )
  }
}
