/*
 * Token storage contract: read TokenData via the StateFlow or get(); each mutator returns a
 * Boolean.
 */
package org.nortador.desktopapp.storage

import kotlinx.coroutines.flow.StateFlow

interface TokenDataDao {
    val tokenData: StateFlow<TokenData>

    /**
     * Unlike TokenData, accessToken cannot be null here.
     */
    fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean): Boolean

    fun clearAccessToken(): Boolean

    fun clear(): Boolean

    fun get(): TokenData
}
