/*
 * Stores the three tokens in the Windows Credential Manager, one credential per token, each with a
 * target name prefixed by appName and a user name naming the token kind. No exception is caught
 * here; failures come back as Boolean results of add and delete. set and clear chain their steps
 * with && so they stop at the first failing step. get returns null only when all three credentials
 * are missing.
 */
package org.nortador.desktopapp.storage.credentials.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore

import mu.KotlinLogging

import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class WindowsTokenCredentialsStore(
    appName: String
) : TokenCredentialsStore {
    private val keyAccessToken = "${appName}_accessToken"
    private val keyRefreshToken = "${appName}_refreshToken"
    private val keyIdToken = "${appName}_idToken"

    private val userAccessToken = "accessToken"
    private val userRefreshToken = "refreshToken"
    private val userIdToken = "idToken"

    private val credentialStore = CredManagerBackedCredentialStore()

    private val logger = KotlinLogging.logger { }

    override fun get(): TokenData? {
        val accessToken = credentialStore[keyAccessToken]?.Password
        val refreshToken = credentialStore[keyRefreshToken]?.Password
        val idToken = credentialStore[keyIdToken]?.Password
        return if (accessToken != null || refreshToken != null || idToken != null) {
            TokenData(accessToken = accessToken, refreshToken = refreshToken, idToken = idToken)
        } else null
    }

    /**
     * If storing the access token fails, the refresh and id steps are skipped, and earlier
     * successful writes are not undone.
     */
    override fun set(
        accessToken: String,
        refreshToken: String?,
        idToken: String?
    ): Boolean = setProperty(keyAccessToken, userAccessToken, accessToken)
        && setNullableProperty(keyRefreshToken, userRefreshToken, refreshToken)
        && setNullableProperty(keyIdToken, userIdToken, idToken)

    private fun setNullableProperty(
        credentialKey: String,
        secretKey: String,
        password: String?
    ) = if (password != null) {
        setProperty(credentialKey, secretKey, password)
    } else {
        // For a null value a stored entry is deleted; a failed delete becomes the result of this step, and so of set.
        deleteIfPresent(credentialKey)
    }

    /**
     * Returns true when the entry is already absent, so clearing an empty store succeeds;
     * otherwise the result of delete decides.
     */
    private fun deleteIfPresent(credentialKey: String): Boolean =
        credentialStore[credentialKey] == null || credentialStore.delete(credentialKey)

    private fun setProperty(
        credentialKey: String,
        secretKey: String,
        password: String
    ): Boolean {
        if (!credentialStore.add(credentialKey, Credential(secretKey, password))) {
            logger.error { "Error storing key: $credentialKey and secret: $secretKey in the keychain (reason should be in the previous log)"}
            return false
        }
        return true
    }

    /**
     * Example: if deleting the refresh token fails, the id token is not attempted, and clear logs
     * and returns false.
     */
    override fun clear(): Boolean {
        val result = deleteIfPresent(keyAccessToken)
            && deleteIfPresent(keyRefreshToken)
            && deleteIfPresent(keyIdToken)
        if (!result) {
            logger.error { "Error clearing access, refresh and id tokens from the keychain (reason should be in the previous log)"}
        }
        return result
    }
}
