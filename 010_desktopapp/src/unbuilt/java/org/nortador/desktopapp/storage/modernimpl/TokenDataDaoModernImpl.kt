/*
 * Keeps the tokens in a StateFlow that mirrors a TokenCredentialsStore, seeded once at
 * construction from the store or with all-null tokens. updateTokens and clear write the store
 * first and then publish the new value to observers.
 */
package org.nortador.desktopapp.storage.modernimpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class TokenDataDaoModernImpl(
    private val tokenCredentialsStore: TokenCredentialsStore
) : TokenDataDao {
    /**
     * An empty store yields an all-null TokenData, so tokenData itself is never null.
     */
    private val _tokenData = MutableStateFlow(
        tokenCredentialsStore.get() ?: TokenData(
            accessToken = null, refreshToken = null, idToken = null
        )
    )

    override val tokenData: StateFlow<TokenData> = _tokenData.asStateFlow()

    override fun updateTokens(
        accessToken: String,
        refreshToken: String?,
        idToken: String?
    ): Boolean {
        val result = tokenCredentialsStore.set(
            accessToken = accessToken,
            refreshToken = refreshToken,
            idToken = idToken,
        )
        // The flow is updated even when set returned false, so observers see the new tokens while
        // the return value reports the store failure.
        _tokenData.value = TokenData(
            accessToken = accessToken,
            refreshToken = refreshToken,
            idToken = idToken,
        )
        return result
    }

    override fun clear(): Boolean {
        val result = tokenCredentialsStore.clear()
        _tokenData.value = TokenData(
            accessToken = null,
            refreshToken = null,
            idToken = null,
        )
        return result
    }

    override fun get(): TokenData = _tokenData.value
}
