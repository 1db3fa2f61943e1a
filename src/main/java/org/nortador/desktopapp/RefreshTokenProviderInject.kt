/*
 * Resolves RefreshTokenProvider from the captured scope only when invoked, and repeats the lookup
 * on every call with the stored qualifier and parameters lambda.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.RefreshTokenProvider

private class RefreshTokenProviderInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<RefreshTokenProvider> {
    override fun invoke(): RefreshTokenProvider = scope.get(RefreshTokenProvider::class, qualifier, parameters)
}
