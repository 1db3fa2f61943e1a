/*
 * Constructs LoggingEventDaoTransitionImpl for Koin. It receives the same qualified flag and
 * lazily resolved provider as the other DAOs, but takes a SQLite database instead of file storage.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.LoggingEventDaoTransitionImpl

internal object LoggingEventDaoTransitionImplDefinition : (Scope, ParametersHolder) -> LoggingEventDaoTransitionImpl {
  override fun invoke(single: Scope, it: ParametersHolder): LoggingEventDaoTransitionImpl {
    return LoggingEventDaoTransitionImpl(
      modernPreferencesManagerTransitionPeriodEnabled = single.get( named( "modern_preferences") ),
      exodusPreferencesProvider = lazy( LazyThreadSafetyMode.SYNCHRONIZED ) {
      // Synchronized lazy: the provider is resolved once, on first access.
      single.get()
    },
      sqliteDatabase = single.get(),
    )
  }
}
