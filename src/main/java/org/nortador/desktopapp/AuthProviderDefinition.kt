/*
 * Creates an AuthProviderImpl with no dependencies and returns it as the concrete type; the scope
 * and parameters go unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl

internal object AuthProviderDefinition : (Scope, ParametersHolder) -> AuthProviderImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AuthProviderImpl {
        return AuthProviderImpl()
    }
}
