package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenData

/**
 * In-memory store for hosts that are neither Windows nor macOS; tokens are lost when the process
 * exits.
 */
class MockTokenCredentialsStore : TokenCredentialsStore {
    var credentialsData: TokenData? = null

    override fun get(): TokenData? {
        return credentialsData
    }

    /**
     * Never fails, so callers always see true.
     */
    override fun set(accessToken: String, refreshToken: String?): Boolean {
        credentialsData = TokenData(accessToken, refreshToken)
        return true
    }

    override fun clear(): Boolean {
        credentialsData = null
        return true
    }
}
