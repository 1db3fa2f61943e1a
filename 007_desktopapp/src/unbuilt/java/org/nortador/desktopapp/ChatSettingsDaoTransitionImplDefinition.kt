/*
 * Constructs ChatSettingsDaoTransitionImpl for Koin. It resolves the flag qualified as
 * modern_preferences and the file storage immediately, and defers the preferences provider behind
 * a synchronized lazy.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.ChatSettingsDaoTransitionImpl

internal object ChatSettingsDaoTransitionImplDefinition : (Scope, ParametersHolder) -> ChatSettingsDaoTransitionImpl {
  override fun invoke(single: Scope, it: ParametersHolder): ChatSettingsDaoTransitionImpl {
    return ChatSettingsDaoTransitionImpl(
      modernPreferencesManagerTransitionPeriodEnabled = single.get( named( "modern_preferences") ),
      exodusPreferencesProvider = lazy( LazyThreadSafetyMode.SYNCHRONIZED ) {
      // The requested type is inferred from the constructor's Lazy parameter type.
      single.get()
    },
      preferencesFileStorage = single.get(),
    )
  }
}
