/*
 * Deferred lookup for RefreshTokenProvider. It resolves the provider from the stored Koin scope
 * with the given qualifier and parameters on every invocation.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.RefreshTokenProvider

class RefreshTokenGetter(val scope : Scope, val qualifier : Qualifier?, val parameters : ParametersDefinition?) : () -> RefreshTokenProvider {

    override fun invoke(): RefreshTokenProvider {

        return scope.get(RefreshTokenProvider::class, qualifier, parameters)

    }

}
