/*
 * Mirrors stored tokens in a StateFlow: the store seeds it at construction, and each update or
 * clear writes the store first, then publishes the new pair.
 */
package org.nortador.desktopapp.storage.modernimpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class TokenDataDaoModernImpl(private val tokenCredentialsStore: TokenCredentialsStore) :
    TokenDataDao {

    /**
     * Falls back to an empty pair when the store holds nothing, so collectors never see null.
     */
    private val _tokenData = MutableStateFlow(tokenCredentialsStore.get() ?: TokenData(null, null))
    override val tokenData: StateFlow<TokenData> = _tokenData.asStateFlow()

    override fun updateTokens(accessToken: String, refreshToken: String?): Boolean {
        return tokenCredentialsStore.set(accessToken, refreshToken).also {
            _tokenData.value = TokenData(accessToken, refreshToken)
        }
    }

    override fun clear() = tokenCredentialsStore.clear().also {
        _tokenData.value = TokenData(null, null)
    }

    /**
     * Reads the cached flow value instead of querying the store again.
     */
    override fun get() = _tokenData.value
}
