/*
 * Koin definition that creates a new DefaultDispatcherProvider on every call to invoke, using
 * neither the scope nor the parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.coroutines.DefaultDispatcherProvider

internal class DefaultDispatcherProviderDefinition : (Scope, ParametersHolder) -> DefaultDispatcherProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DefaultDispatcherProvider {
        return DefaultDispatcherProvider()
    }
}
