/*
 * Returns a new DefaultDispatcherProvider on every call and ignores both arguments, so how it is
 * registered decides whether one provider is shared.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.coroutines.DefaultDispatcherProvider

class DefaultDispatcherProviderSingle : (Scope, ParametersHolder) -> DefaultDispatcherProvider {
  override fun invoke(scope: Scope, parameters: ParametersHolder): DefaultDispatcherProvider {
    return DefaultDispatcherProvider()
  }
}
