/*
 * Keeps up to three tokens for one application in the Windows Credential Manager, one entry per
 * token under a target name prefixed with appName. Success is judged from the boolean results of
 * the store's add and delete. set and clear chain their steps with &&, so the first failing step
 * stops the rest and the method returns false. Reads build a TokenData, which is null only when no
 * entry exists.
 */
package org.nortador.desktopapp.storage.credentials.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

/**
 * Uses Windows Credential Store to store access and refresh tokens.
 * Internally, access and refresh tokens are stored as two separate credential entries.
 */
internal class WindowsTokenCredentialsStore(
    appName: String
) : TokenCredentialsStore {

    /**
     * Target names carry the appName prefix, e.g. appName "app" gives "app_accessToken", while the
     * user names below are fixed and go in as the first Credential argument.
     */
    private val keyAccessToken = "${appName}_accessToken"
    private val keyRefreshToken = "${appName}_refreshToken"
    private val keyIdToken = "${appName}_idToken"
    private val userAccessToken = "accessToken"
    private val userRefreshToken = "refreshToken"
    private val userIdToken = "idToken"

    private val credentialStore = CredManagerBackedCredentialStore()

    private val logger: KLogger = KotlinLogging.logger {}

    override fun get(): TokenData? {
        // A missing entry gives null through the nullable cast, so each token is read
        // independently of the others.
        val accessToken = (credentialStore.get(keyAccessToken) as Credential?)?.Password
        val refreshToken = (credentialStore.get(keyRefreshToken) as Credential?)?.Password
        val idToken = (credentialStore.get(keyIdToken) as Credential?)?.Password
        return when {
            accessToken == null && refreshToken == null && idToken == null -> null
            else -> TokenData(accessToken, refreshToken, idToken)
        }
    }

    /**
     * Because of short-circuiting, a failed access-token write skips the refresh and id steps, and
     * earlier writes are not undone.
     */
    override fun set(accessToken: String, refreshToken: String?, idToken: String?): Boolean {
        return setProperty(keyAccessToken, userAccessToken, accessToken)
                && setNullableProperty(keyRefreshToken, userRefreshToken, refreshToken)
                && setNullableProperty(keyIdToken, userIdToken, idToken)
    }

    /**
     * A null value deletes the entry; the token counts as stored when no entry remains afterwards.
     */
    private fun setNullableProperty(credentialKey: String, secretKey: String, password: String?): Boolean {
        return if (password != null) {
            setProperty(credentialKey, secretKey, password)
        } else {
            deleteEntry(credentialKey)
        }
    }

    private fun deleteEntry(credentialKey: String): Boolean {
        // Counts as success when delete reports true or when no entry is found afterwards, so
        // deleting an entry that was never stored returns true.
        return credentialStore.delete(credentialKey) || (credentialStore.get(credentialKey) as Credential?) == null
    }

    private fun setProperty(credentialKey: String, secretKey: String, password: String): Boolean {
        // The same add call serves both a new and an existing target, with no lookup first; a
        // false result is only logged here.
        val result = credentialStore.add(credentialKey, Credential(secretKey, password))
        if (!result) {
            logger.error { "Error storing key: $credentialKey and secret: $secretKey in the keychain (reason should be in the previous log)" }
        }
        return result
    }

    override fun clear(): Boolean {
        // The chain stops at the first entry that cannot be removed, so the tokens after it are
        // left in place.
        val result = deleteEntry(keyAccessToken)
                && deleteEntry(keyRefreshToken)
                && deleteEntry(keyIdToken)
        if (result.not()) {
            logger.error { "Error clearing access, refresh and id tokens from the keychain (reason should be in the previous log)" }
        }
        return result
    }
}
