/*
 * Contract for one stored set of tokens per store; each write or clear reports success as a
 * Boolean.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenSecureData

interface TokenCredentialsStore {
    fun get(): TokenSecureData?
    fun set(accessToken: String, refreshToken: String?, idToken: String?): Boolean
    fun clear(): Boolean
    fun clearAccessToken(): Boolean
}
