/*
 * Keeps each token as a separate generic password in the macOS keychain, with appName as the
 * service and a fixed account name per token. set writes the access token, then writes or removes
 * the refresh and ID tokens, so a later set without one of them does not leave an older value
 * behind. updateOrCreate and safeDelete check for an entry before writing or deleting it. Keychain
 * exceptions are logged and turned into a false result.
 */
package org.nortador.desktopapp.storage.credentials.impl

import kotlin.jvm.optionals.getOrNull

import mu.KotlinLogging

import org.nortador.desktopapp.storage.TokenSecureData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

import pt.davidafsilva.apple.OSXKeychain
import pt.davidafsilva.apple.OSXKeychainException

class MacTokenCredentialsStore(private val appName: String) : TokenCredentialsStore {
    private val keyAccessToken = "accessToken"
    private val keyRefreshToken = "refreshToken"
    private val keyIdToken = "idToken"

    private val keychain = OSXKeychain.getInstance()
    private val logger = KotlinLogging.logger {  }

    override fun get(): TokenSecureData? {
        val accessToken = keychain.findGenericPassword(appName, keyAccessToken).getOrNull()
        val refreshToken = keychain.findGenericPassword(appName, keyRefreshToken).getOrNull()
        val idToken = keychain.findGenericPassword(appName, keyIdToken).getOrNull()
        // An ID token alone yields null: for example, only idToken stored and the other two absent
        // returns null.
        return if (accessToken != null || refreshToken != null) {
            TokenSecureData(accessToken, refreshToken, idToken)
        }
        else null
    }

    override fun set(accessToken: String, refreshToken: String?, idToken: String?): Boolean {
        try {
            updateOrCreate(keyAccessToken, accessToken)
            if (refreshToken != null)
                updateOrCreate(keyRefreshToken, refreshToken)
            else
                safeDelete(keyRefreshToken)
            if (idToken != null) updateOrCreate(keyIdToken, idToken) else safeDelete(keyIdToken)
            return true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error storing access and refresh tokens in the keychain" }
            return false
        }
    }

    /**
     * A missing entry is added and an existing one is modified, so repeated set calls overwrite
     * the stored value.
     */
    private fun updateOrCreate(account: String, password: String) {
        if (keychain.findGenericPassword(appName, account).isEmpty) {
            keychain.addGenericPassword(appName, account, password)
        } else {
            keychain.modifyGenericPassword(appName, account, password)
        }
    }

    /**
     * The delete runs only when the entry exists, so clearing a token that was never stored makes
     * no delete call.
     */
    private fun safeDelete(account: String) {
        if (keychain.findGenericPassword(appName, account).isPresent) {
            keychain.deleteGenericPassword(appName, account)
        }
    }

    /**
     * runCatching catches any exception, not only OSXKeychainException, and returns false without
     * logging it.
     */
    override fun clearAccessToken(): Boolean =
        runCatching { safeDelete(keyAccessToken) }.isSuccess

    override fun clear(): Boolean {
        try {
            // An exception skips the deletes that follow it, so after a false result some tokens
            // may still be stored.
            safeDelete(keyAccessToken)
            safeDelete(keyRefreshToken)
            safeDelete(keyIdToken)
            return true
        }
        catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error clearing access and refresh tokens from the keychain" }
            return false
        }
    }
}
