/*
 * Keeps tokens only in memory in one field, so nothing outlives the process and every call returns
 * true; the factory hands it to hosts other than Windows and macOS.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenSecureData

class MockTokenCredentialsStore : TokenCredentialsStore {
    var credentialsData: TokenSecureData? = null

    override fun get(): TokenSecureData? {
        return credentialsData
    }

    override fun set(accessToken: String, refreshToken: String?, idToken: String?): Boolean {
        credentialsData = TokenSecureData(accessToken, refreshToken, idToken)
        return true
    }

    override fun clearAccessToken(): Boolean {
        // Drops only the access token and keeps the other two; with nothing stored it stays null.
        credentialsData = credentialsData?.copy(accessToken = null)
        return true
    }

    override fun clear(): Boolean {
        credentialsData = null
        return true
    }
}
