/*
 * Keeps tokens in a public mutable field in memory; set and clear always return true, and get
 * returns exactly the last value written.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenData

class MockTokenCredentialsStore : TokenCredentialsStore {
    var credentialsData: TokenData? = null

    override fun get(): TokenData? = credentialsData

    override fun set(
        accessToken: String,
        refreshToken: String?,
        idToken: String?
    ): Boolean {
        credentialsData = TokenData(accessToken, refreshToken, idToken)
        return true
    }

    override fun clear(): Boolean {
        credentialsData = null
        return true
    }
}
