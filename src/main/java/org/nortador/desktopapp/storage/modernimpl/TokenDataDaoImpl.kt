/*
 * Keeps access, refresh and id tokens in a credentials store and a cached license flag in
 * preferences, and mirrors both in a StateFlow. The flow is seeded from the store at construction.
 * Every mutator writes the backing stores first, then publishes the new value, and returns only
 * the credentials store's result.
 */
package org.nortador.desktopapp.storage.modernimpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.storage.TokenCachedData
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.TokenSecureData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class TokenDataDaoImpl(
    private val tokenCredentialsStore: TokenCredentialsStore,
    private val preferencesFileStorage: PreferencesFileStorage,
) : TokenDataDao {

    private fun toTokenData(tokenSecureData: TokenSecureData): TokenData {
        return TokenData(
            tokenSecureData.accessToken,
            tokenSecureData.refreshToken,
            tokenSecureData.idToken,
            (preferencesFileStorage.tokenCachedData ?: DefaultEntities.defaultTokenCached).hasValidLicenseCached
        )
    }

    /**
     * Declared before _tokenData because property initializers run top to bottom and the flow's
     * initializer reads this value.
     */
    private val uninitializedTokenData = TokenData(null, null, null, false)

    private val _tokenData = MutableStateFlow(
        tokenCredentialsStore.get()?.let { toTokenData(it) } ?: uninitializedTokenData
    )

    override val tokenData: StateFlow<TokenData> = _tokenData.asStateFlow()

    override fun updateTokens(
        accessToken: String,
        refreshToken: String?,
        idToken: String?,
        hasValidLicenseCached: Boolean
    ): Boolean {
        val wasSaved = tokenCredentialsStore.set(accessToken, refreshToken, idToken)
        preferencesFileStorage.tokenCachedData = TokenCachedData(hasValidLicenseCached)
        // The flow is updated even when the credentials write reports false.
        _tokenData.value = TokenData(accessToken, refreshToken, idToken, hasValidLicenseCached)

        return wasSaved
    }

    override fun clearAccessToken(): Boolean {
        val wasSaved = tokenCredentialsStore.clearAccessToken()
        // Only the access token is dropped; the refresh, id and license values stay in the flow.
        _tokenData.value = _tokenData.value.copy(accessToken = null)

        return wasSaved
    }

    override fun clear(): Boolean {
        val wasSaved = tokenCredentialsStore.clear()
        preferencesFileStorage.tokenCachedData = TokenCachedData(false)
        _tokenData.value = uninitializedTokenData

        return wasSaved
    }

    override fun get(): TokenData {
        // This reads the in-memory value and does not query the credentials store again.
        return _tokenData.value
    }
}
