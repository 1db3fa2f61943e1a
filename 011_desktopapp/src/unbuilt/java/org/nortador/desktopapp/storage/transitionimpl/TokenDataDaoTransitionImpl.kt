/*
 * Sends token reads, writes and clearing either to the credentials-store implementation or to the
 * entity-store one, chosen by useModernPreferences at construction. Every method, including the
 * observable getTokenData flow, reaches that same backend.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.impl.TokenDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl

internal class TokenDataDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    tokenCredentialsStore: TokenCredentialsStore
) : TokenDataDao {
    /**
     * Here the modern branch uses tokenCredentialsStore rather than the preferences file used by
     * most sibling classes.
     */
    private val tokenDaoImpl: TokenDataDao =
        if (useModernPreferences) {
            TokenDataDaoModernImpl(tokenCredentialsStore)
        } else {
            TokenDataDaoImpl(store)
        }

    override fun getTokenData(): StateFlow<TokenData> = tokenDaoImpl.getTokenData()

    /**
     * refreshToken may be null here while accessToken may not. The Boolean result comes from the
     * backend and is passed back unchanged.
     */
    override fun updateTokens(
        accessToken: String,
        refreshToken: String?
    ): Boolean = tokenDaoImpl.updateTokens(accessToken, refreshToken)

    /**
     * Clears tokens only in the chosen backend.
     */
    override fun clear(): Boolean = tokenDaoImpl.clear()

    override fun get(): TokenData = tokenDaoImpl.get()
}
