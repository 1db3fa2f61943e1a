/*
 * Keeps proxy credentials in the Windows credential manager as one credential per proxy, holding
 * both user and password. The key is built from the app name and the sanitized proxy address. set
 * stores the pair only when both parts are given and otherwise deletes the entry. clear deletes
 * the entry and logs when the store reports failure.
 */
package org.nortador.desktopapp.storage.credentials.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore

import mu.KLogger
import mu.KotlinLogging

import org.nortador.desktopapp.storage.ProxyCredentialsData
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore

class WindowsProxyCredentialsStore(private val appName: String) : ProxyCredentialsStore {
    private val credentialStore = CredManagerBackedCredentialStore()
    private val logger: KLogger = KotlinLogging.logger {}

    override fun get(proxyAddress: String): ProxyCredentialsData? {
        val credential = credentialStore.get(getKey(proxyAddress))
        // Inside let the credential is non-null, and its Username and Password are passed on
        // unchanged.
        return credential?.let { ProxyCredentialsData(credential.Username, credential.Password) }
    }

    private fun getKey(proxyAddress: String): String {
        // Uses the same key scheme as the macOS store: "App" with "a b:1" gives "App_a_b_1".
        val safeProxyAddress = proxyAddress.map { if (it.isLetterOrDigit() || it == '_' || it == '-' || it == '.') it else '_' }.joinToString("")
        return "${appName}_$safeProxyAddress"
    }

    override fun set(proxyAddress: String, proxyUser: String?, proxyPassword: String?): Boolean {
        return setNullableProperty(getKey(proxyAddress), proxyUser, proxyPassword)
    }

    private fun setNullableProperty(credentialKey: String, user: String?, password: String?): Boolean {
        // A missing user or password removes the whole credential instead of storing half of it,
        // and the result of the delete becomes the return value of set.
        return if (user != null && password != null) {
            setProperty(credentialKey, user, password)
        } else {
            credentialStore.delete(credentialKey)
        }
    }

    private fun setProperty(credentialKey: String, user: String, password: String): Boolean {
        // A false from add is logged here with the key and user, but not the password, and is
        // returned to the caller.
        if (!credentialStore.add(credentialKey, Credential(user, password))) {
            logger.error { "Error storing key: $credentialKey and user and password for: $user in the keychain (reason should be in the previous log)" }
            return false
        }
        return true
    }

    override fun clear(proxyAddress: String): Boolean {
        val result = credentialStore.delete(getKey(proxyAddress))

        if (!result) {
            logger.error { "Error clearing user and password for $proxyAddress from the keychain (reason should be in the previous log)" }
        }

        return result
    }
}
