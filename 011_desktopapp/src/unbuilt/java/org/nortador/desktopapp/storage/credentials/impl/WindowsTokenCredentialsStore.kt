package org.nortador.desktopapp.storage.credentials.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore

import mu.KotlinLogging

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class WindowsTokenCredentialsStore(config: StageConfig) : TokenCredentialsStore {
    /**
     * Each token has its own target name, prefixed with appName so different app configurations do
     * not share entries.
     */
    private val keyAccessToken = config.applicationConfig.appName + "_accessToken"
    private val keyRefreshToken = config.applicationConfig.appName + "_refreshToken"
    private val userAccessToken = "accessToken"
    private val userRefreshToken = "refreshToken"

    private val credentialStore = CredManagerBackedCredentialStore()
    private val logger = KotlinLogging.logger {  }

    override fun get(): TokenData? {
        val accessToken = (credentialStore.get(keyAccessToken) as? Credential)?.Password
        val refreshToken = (credentialStore.get(keyRefreshToken) as? Credential)?.Password

        return if (accessToken != null || refreshToken != null) {
            TokenData(accessToken, refreshToken)
        }
        else null
    }

    override fun set(accessToken: String, refreshToken: String?): Boolean {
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
            // The delete result is ignored, so set still returns true if removing an old refresh
            // token fails.
            credentialStore.delete(keyRefreshToken)
        }
        return true
    }

    override fun clear(): Boolean {
        // && stops at the first false, so the refresh token is only deleted when deleting the
        // access token succeeded.
        val status = credentialStore.delete(keyAccessToken) && credentialStore.delete(keyRefreshToken)
        if (!status) logger.error { "Error clearing access and refresh tokens from the keychain (reason should be in the previous log)" }
        return status
    }
}
