package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenData

/**
 * get returns null when nothing is stored; set with a null refresh token removes any stored one;
 * false means the platform store failed.
 */
interface TokenCredentialsStore {
    fun get(): TokenData?
    fun set(accessToken: String, refreshToken: String?): Boolean
    fun clear(): Boolean
}
