/*
 * Abstracts where access, refresh and id tokens are kept: get reads them back, while set and clear
 * report success as a Boolean.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenData

interface TokenCredentialsStore {
    fun get(): TokenData?

    fun set(
        accessToken: String,
        refreshToken: String?,
        idToken: String?
    ): Boolean

    fun clear(): Boolean
}
