/*
 * Gives out a RefreshTokenProvider on invocation by resolving it from the captured Koin scope with
 * the stored optional qualifier and parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.RefreshTokenProvider

class RefreshTokenProviderInjection(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> RefreshTokenProvider {
    override operator fun invoke(): RefreshTokenProvider {
        return scope.get(qualifier, parameters)
    }
}
