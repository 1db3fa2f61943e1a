/*
 * Keeps each token as a separate Windows Credential Manager entry whose target is appName plus a
 * token suffix. For example, appName "app" gives the target "app_accessToken". get reads back only
 * each credential's password. set returns false when the access or refresh write fails, and
 * ignores the results of the ID-token write and of the deletes. clear removes all three entries
 * through deleteEntry, while clearAccessToken returns the raw result of one delete.
 */
package org.nortador.desktopapp.storage.credentials.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore

import mu.KotlinLogging

import org.nortador.desktopapp.storage.TokenSecureData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class WindowsTokenCredentialsStore(appName: String) : TokenCredentialsStore {
    private val keyAccessToken = appName + "_accessToken"
    private val keyRefreshToken = appName + "_refreshToken"
    private val keyIdToken = appName + "_idToken"
    /**
     * User names stored with the credentials; get never reads them.
     */
    private val userAccessToken = "accessToken"
    private val userRefreshToken = "refreshToken"

    private val credentialStore = CredManagerBackedCredentialStore()
    private val logger = KotlinLogging.logger {  }

    override fun get(): TokenSecureData? {
        val accessToken = credentialStore.get(keyAccessToken)?.Password
        val refreshToken = credentialStore.get(keyRefreshToken)?.Password
        val idToken = credentialStore.get(keyIdToken)?.Password

        // As in the macOS store, an ID token alone gives null; an access or refresh token must be
        // present.
        return if (accessToken != null || refreshToken != null) {
            TokenSecureData(accessToken, refreshToken, idToken)
        }
        else null
    }

    override fun set(accessToken: String, refreshToken: String?, idToken: String?): Boolean {
        // The access token goes first. If it fails, the method returns before the refresh and ID
        // entries are touched, so they keep their old values.
        if (!credentialStore.add(keyAccessToken, Credential(userAccessToken, accessToken))) {
            logger.error { "Error storing access and refresh tokens in the keychain (reason should be in the previous log)" }
            return false
        }
        if (refreshToken != null) {
            if (!credentialStore.add(keyRefreshToken, Credential(userRefreshToken, refreshToken))) {
                logger.error { "Error storing access and refresh tokens in the keychain (reason should be in the previous log)" }
                return false
            }
        }
        else {
            // A set without a refresh token removes the earlier one, so get cannot return a stale
            // refresh token next to the new access token.
            credentialStore.delete(keyRefreshToken)
        }
        // The result of this add or delete is ignored, so a failed ID-token write still returns
        // true.
        if (idToken != null) credentialStore.add(keyIdToken, Credential("idToken", idToken)) else credentialStore.delete(keyIdToken)
        return true
    }

    /**
     * Returns delete's result as is, without the lookup that deleteEntry uses in clear.
     */
    override fun clearAccessToken(): Boolean = credentialStore.delete(keyAccessToken)

    override fun clear(): Boolean {
        // `and` evaluates every delete, so each token is removed even when deleting another one
        // fails. A token that is not stored counts as removed.
        val status = deleteEntry(keyAccessToken) and deleteEntry(keyRefreshToken) and deleteEntry(keyIdToken)
        if (!status) logger.error { "Error clearing access and refresh tokens from the keychain (reason should be in the previous log)" }
        return status
    }

    /**
     * The || short-circuits, so get runs only when delete returns false.
     */
    private fun deleteEntry(key: String): Boolean = credentialStore.delete(key) || credentialStore.get(key) == null
}
