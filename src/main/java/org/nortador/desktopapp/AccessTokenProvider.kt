/*
 * Supplies the access token on demand, resolving TokenDataDao from the scope on each call and
 * throwing IllegalStateException when no token is stored.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.TokenDataDao

internal class AccessTokenProvider(
    private val scope: Scope
) : () -> String {
    override fun invoke(): String {
        val tokenDataDao = scope.get<TokenDataDao>()
        return tokenDataDao.get().accessToken ?: error("Token not available")
    }
}
