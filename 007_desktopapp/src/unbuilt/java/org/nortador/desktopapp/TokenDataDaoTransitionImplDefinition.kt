/*
 * Constructs TokenDataDaoTransitionImpl for Koin. It pairs the modern_preferences flag with a
 * credentials store instead of file storage, and resolves the provider lazily.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.TokenDataDaoTransitionImpl

internal object TokenDataDaoTransitionImplDefinition : (Scope, ParametersHolder) -> TokenDataDaoTransitionImpl {
  override fun invoke(single: Scope, it: ParametersHolder): TokenDataDaoTransitionImpl {
    return TokenDataDaoTransitionImpl(
      modernPreferencesManagerTransitionPeriodEnabled = single.get( named( "modern_preferences") ),
      exodusPreferencesProvider = lazy( LazyThreadSafetyMode.SYNCHRONIZED ) {
      // Synchronized lazy: the provider is looked up once, on first access, even across threads.
      single.get()
    },
      credentialsStore = single.get(),
    )
  }
}
